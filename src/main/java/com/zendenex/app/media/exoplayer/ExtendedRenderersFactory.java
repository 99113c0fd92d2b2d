/*
 * Extends the stock renderer factory in two ways. It puts libass and FFmpeg subtitle renderers
 * ahead of the stock text renderer when their native libraries are available. It also moves the
 * libFLAC audio renderer to the front of the audio renderers. The subtitle renderers are built
 * with the current display size and the user's caption style, both read at build time. The
 * MIME-type list and font path are read when renderers are built, so their chained setters must be
 * called before that. The viewport and caption values are overwritten during buildTextRenderers,
 * so setting them beforehand does not change the renderers built there.
 */
package com.zendenex.app.media.exoplayer;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.media3.decoder.flac.LibflacAudioRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.ui.CaptionStyleCompat;

import com.google.android.exoplayer2.ext.ffmpegsubtitles.FfmpegSubtitleLibrary;
import com.google.android.exoplayer2.ext.ffmpegsubtitles.FfmpegSubtitleRenderer;
import com.google.android.exoplayer2.ext.libass.LibassLibrary;
import com.google.android.exoplayer2.ext.libass.LibassRenderer;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.media.Display.UhdHelper;
import com.zendenex.app.media.LocalPlaybackExoPlayer;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ExtendedRenderersFactory extends DefaultRenderersFactory {

    /**
     * Taken from AppLogger for the factory's context and used only to log the display size.
     */
    private final ILogger logger;
    /**
     * Filled in by buildTextRenderers, with width always the longer side of the display.
     */
    private int viewportWidth, viewportHeight;
    private int captionSize, captionForegroundColor, captionBackgroundColor, captionEdgeType, captionPositionBottom;
    private String defaultFontFilePath;
    /**
     * Passed as it stands to both extension subtitle renderers. It stays null if the setter is
     * never called.
     */
    private List<String> preferredExtensionRendererMimeTypes;

    public ExtendedRenderersFactory(Context context) {
        super(context);
        logger = AppLogger.getLogger(context);
    }

    /**
     * Returns this so the calls can be chained.
     */
    public ExtendedRenderersFactory setPreferredExtensionRendererMimeTypes(List<String> mimeTypes) {
        preferredExtensionRendererMimeTypes = mimeTypes;
        return this;
    }

    public ExtendedRenderersFactory setDefaultFontFilePath(String fontFilePath) {
        defaultFontFilePath = fontFilePath;
        return this;
    }

    /**
     * Public, but buildTextRenderers overwrites both values from the display before any subtitle
     * renderer is built.
     */
    public void setViewportSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCaptionStyle(int size, int foregroundColor, int backgroundColor, int edgeType, int positionBottom) {
        captionSize = size;
        captionForegroundColor = foregroundColor;
        captionBackgroundColor = backgroundColor;
        captionEdgeType = edgeType;
        captionPositionBottom = positionBottom;
    }

    /**
     * The viewport and caption style are set first, so the libass and FFmpeg subtitle renderers
     * built here are created with these values. They go before the stock text renderer built by
     * super, so they win for the formats both can handle.
     */
    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode, ArrayList<Renderer> out) {        Display display = UhdHelper.getCurrentDisplay(context);
        // Reads the current display's size to size the subtitle viewport.
        Point displaySize = new Point();
        display.getSize(displaySize);
        logger.Info("ExtendedRenderersFactory subtitle display size %dx%d", displaySize.x, displaySize.y);
        // Orientation is normalised, so a display reported as 1080x1920 gives a viewport of
        // 1920x1080.
        setViewportSize(Math.max(displaySize.x, displaySize.y), Math.min(displaySize.x, displaySize.y));
        CaptionStyleCompat userCaptionStyle = LocalPlaybackExoPlayer.getUserCaptionStyle(context);
        // Size, colours and edge type come from the user caption settings, and the bottom position
        // comes from AppSettings. Only the FFmpeg renderer receives the bottom position.
        setCaptionStyle(LocalPlaybackExoPlayer.getUserSubtitleTextSize(context), userCaptionStyle.foregroundColor,
                userCaptionStyle.backgroundColor, userCaptionStyle.edgeType, new AppSettings(context).getSubtitleStyles().getPositionBottom());
        // Each extension renderer is added only if its native library is available. If neither is,
        // only the stock text renderers remain.
        if (LibassLibrary.isAvailable()) {
            out.add(new LibassRenderer(viewportWidth, viewportHeight, captionSize, captionForegroundColor,
                    captionBackgroundColor, captionEdgeType, defaultFontFilePath, preferredExtensionRendererMimeTypes));
        }
        if (FfmpegSubtitleLibrary.isAvailable()) {
            out.add(new FfmpegSubtitleRenderer(viewportWidth, viewportHeight, captionSize, captionForegroundColor,
                    captionBackgroundColor, captionEdgeType, captionPositionBottom, defaultFontFilePath, preferredExtensionRendererMimeTypes));
        }
        // Super appends its renderers after the extension ones already in out, which gives them
        // their lower priority.
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
        // Text samples not parsed during extraction (the external subtitle sources) are decoded by
        // the stock text renderer only with legacy decoding on.
        for (Renderer renderer : out) {
            // Every TextRenderer in out gets legacy decoding, wherever it was added from.
            if (renderer instanceof TextRenderer) {
                ((TextRenderer) renderer).experimentalSetLegacyDecodingEnabled(true);
            }
        }
    }

    // Custom queue order: libFLAC first, then the default audio renderers.

    @Override
    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        // Build into temporary list for reordering
        ArrayList<Renderer> defaultRenderers = new ArrayList<>();
        // Super fills a separate list so the order can be changed before anything reaches out.
        super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector,  enableDecoderFallback,  audioSink,  eventHandler,  eventListener,  defaultRenderers);
        // Stays -1 if no libFLAC renderer was built. Only the first match is moved.
        int libflacAudioRendererIndex = -1;
        for ( int i = 0; i < defaultRenderers.size(); ++i) {
            if (defaultRenderers.get(i) instanceof LibflacAudioRenderer) {
                libflacAudioRendererIndex = i;
                break;
            }
        }
        // if flac exists, move it to the front of the list
        if (libflacAudioRendererIndex >= 0) {
            // For example, [A, B, F] with F at index 2 becomes [F, A, B]: remove returns F, and
            // add inserts it at 0, keeping the other renderers in their order.
            defaultRenderers.add(0, defaultRenderers.remove(libflacAudioRendererIndex));
        }
        // Appended after anything already in out.
        out.addAll(defaultRenderers);
    }
}
