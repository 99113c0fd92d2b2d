/*
 * Sends the player's debug event log to the app's ILogger instead of the platform log, by
 * overriding logd and loge. It also replaces the track dump with one that shows, for each track,
 * whether hardware acceleration is supported and whether a fallback decoder is in use.
 * onTracksChanged reads mapped track info from the track selector, and the current selections and
 * renderer states from the player. It looks all three up by the same renderer index, so the
 * selector and player passed in must belong together. The helper methods turn integer constants
 * into labels, and they throw IllegalStateException on values they do not know.
 */
package com.zendenex.app.media.exoplayer;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.exoplayer.util.EventLogger;

import com.zendenex.app.model.logging.ILogger;

/**
 * EventLogger that writes the player's events to the app logger.
 */
public class ExoEventLogger extends EventLogger {
    /**
     * Every line written by this class and by the base EventLogger ends up here, through the logd
     * and loge overrides at the bottom.
     */
    private final ILogger logger;
    /**
     * Held as well as passed to super because onTracksChanged reads the mapped track info from it
     * directly.
     */
    private MappingTrackSelector trackSelector;
    private ExoPlayer player;

    public ExoEventLogger(MappingTrackSelector trackSelector, ExoPlayer player, ILogger logger) {
        super(trackSelector);
        this.trackSelector = trackSelector;
        this.player = player;
        this.logger = logger;
    }

    @Override
    public void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception e) {
        // Only the cause's message is logged, so an exception with no cause, or whose cause has no
        // message, produces no output. Super is not called, so this replaces the base handling of
        // the event.
        final Throwable cause = e.getCause();
        if (cause != null && cause.getLocalizedMessage() != null)
            logger.Error("AudioSinkError caused by: %s", cause.getLocalizedMessage());
    }

    @Override
    public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
        // A null selector gives null mapped info, and the dump then shrinks to the single line
        // "tracks []".
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;


        // The selection array is indexed by renderer index at the loop below, the same index used
        // for the mapped info and player.getRenderer.
        TrackSelectionArray trackSelections = player.getCurrentTrackSelections();
        if (mappedTrackInfo == null) {
            logd("tracks []");
            return;
        }
        // Opens the bracket that the final "]" at the end of the method closes.
        logd("tracks [" + getEventTimeString(eventTime));
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            // The state label comes from getRendererStateString, which throws on any state other
            // than disabled, enabled or started.
            int rendererState = player.getRenderer(rendererIndex).getState();
            TrackSelection trackSelection = trackSelections.get(rendererIndex);
            // A renderer with no track groups gets one self-closed line. Otherwise the bracket
            // stays open until "  ]" after its groups and metadata.
            if (rendererTrackGroups.length == 0) {
                logd(
                        "  "
                                + mappedTrackInfo.getRendererName(rendererIndex)
                                + " ["
                                + "state="
                                + getRendererStateString(rendererState)
                                + "]");
            } else {
                logd(
                        "  "
                                + mappedTrackInfo.getRendererName(rendererIndex)
                                + " ["
                                + ("state=" + getRendererStateString(rendererState)));
                for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                    TrackGroup trackGroup = rendererTrackGroups.get(groupIndex);
                    // The adaptive support is queried without allowing mixed MIME types. A group
                    // with fewer than two tracks always reads N/A.
                    String adaptiveSupport =
                            getAdaptiveSupportString(
                                    trackGroup.length,
                                    mappedTrackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false));
                    logd("    Group:" + trackGroup.id + ", " + "adaptive_supported=" + adaptiveSupport  + " [");

                    for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                        // Shows "[X]" only when this renderer's selection is on this same group
                        // and contains this track index.
                        String status = getTrackStatusString(trackSelection, trackGroup, trackIndex);
                        final int trackCapabilities = mappedTrackInfo.getCapabilities(rendererIndex, groupIndex, trackIndex);
                        String formatSupport = Util.getFormatSupportString(RendererCapabilities.getFormatSupport(trackCapabilities));

                        // The acceleration and fallback flags are appended only when set, giving
                        // for example "[X] Track:0, <format>, supported=YES, accelerated=YES".
                        String hwAccel = RendererCapabilities.getHardwareAccelerationSupport(trackCapabilities) == RendererCapabilities.HARDWARE_ACCELERATION_SUPPORTED ? ", accelerated=YES" : "";
                        String decodeFallback = RendererCapabilities.getDecoderSupport(trackCapabilities) == RendererCapabilities.DECODER_SUPPORT_FALLBACK ? ", fallback=YES" : "";

                        logd("      " + status + " Track:" + trackIndex + ", " + Format.toLogString(trackGroup.getFormat(trackIndex)) + ", supported=" + formatSupport + hwAccel + decodeFallback
                        );
                    }
                    logd("    ]");
                }
                // Log metadata for at most one of the tracks selected for the renderer.
                if (trackSelection != null) {
                    // Scans the selected formats in order and prints the first one that has
                    // metadata. The break stops after that one.
                    for (int selectionIndex = 0; selectionIndex < trackSelection.length(); selectionIndex++) {
                        Metadata metadata = trackSelection.getFormat(selectionIndex).metadata;
                        if (metadata != null) {
                            logd("    Metadata [");
                            printMetadata(metadata, "      ");
                            logd("    ]");
                            break;
                        }
                    }
                }
                logd("  ]");
            }
        }
        // Groups that no renderer can take are always shown as unselected with an unsupported-type
        // label. They are labelled by position, not by group id.
        TrackGroupArray unassociatedTrackGroups = mappedTrackInfo.getUnmappedTrackGroups();
        if (unassociatedTrackGroups.length > 0) {
            logd("  Unmapped [");
            for (int groupIndex = 0; groupIndex < unassociatedTrackGroups.length; groupIndex++) {
                logd("    Group:" + groupIndex + " [");
                TrackGroup trackGroup = unassociatedTrackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    String status = getTrackStatusString(false);
                    String formatSupport = Util.getFormatSupportString(C.FORMAT_UNSUPPORTED_TYPE);
                    logd("      " + status + " Track:" + trackIndex + ", " + Format.toLogString(trackGroup.getFormat(trackIndex))  +", supported=" + formatSupport);
                }
                logd("    ]");
            }
            logd("  ]");
        }
        logd("]");
    }

    /**
     * For realtimeMs 1500, a playback position of 2000 and window 0, this gives "eventTime=1500ms,
     * mediaPos=2000ms, window=0".
     */
    private static String getEventTimeString(AnalyticsListener.EventTime eventTime) {
        return "eventTime=" + eventTime.realtimeMs + "ms, mediaPos=" + eventTime.eventPlaybackPositionMs + "ms, window=" + eventTime.windowIndex;
    }

    /**
     * Writes each metadata entry on its own line, using the entry's toString after the indent
     * prefix.
     */
    private void printMetadata(Metadata metadata, String prefix) {
        for (int i = 0; i < metadata.length(); i++) {
            logd(prefix + metadata.get(i));
        }
    }

    /**
     * A track counts as selected only when the selection is non-null, its group equals this group,
     * and indexOf finds the track.
     */
    private static String getTrackStatusString(@Nullable TrackSelection selection, TrackGroup group, int trackIndex) {
        return getTrackStatusString(selection != null && selection.getTrackGroup().equals(group) && selection.indexOf(trackIndex) != C.INDEX_UNSET);
    }

    private static String getTrackStatusString(boolean enabled) {
        return enabled ? "[X]" : "[ ]";
    }

    /**
     * For example, trackCount 1 returns "N/A" whatever the support value, and trackCount 3 with
     * ADAPTIVE_SEAMLESS returns "YES". Any other support value throws.
     */
    private static String getAdaptiveSupportString(int trackCount, int adaptiveSupport) {
        if (trackCount < 2)
            return "N/A";
        switch (adaptiveSupport) {
            case RendererCapabilities.ADAPTIVE_SEAMLESS:
                return "YES";
            case RendererCapabilities.ADAPTIVE_NOT_SEAMLESS:
                return "YES_NOT_SEAMLESS";
            case RendererCapabilities.ADAPTIVE_NOT_SUPPORTED:
                return "NO";
            default:
                throw new IllegalStateException();
        }
    }

    private static String getRendererStateString(int state) {
        switch (state) {
            case Renderer.STATE_DISABLED:
                return "DISABLED";
            case Renderer.STATE_ENABLED:
                return "ENABLED";
            case Renderer.STATE_STARTED:
                return "STARTED";
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Base EventLogger debug output is written at Info level, not debug.
     */
    @Override
    protected void logd(String s) {
        logger.Info(s);
    }
    /**
     * Base EventLogger error output goes to the logger's Error level.
     */
    @Override
    protected void loge(String s) {
        logger.Error(s);
    }
}
