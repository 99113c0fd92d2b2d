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
import androidx.media3.ui.CaptionStyleCompat;

import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.media.Display.UhdHelper;
import com.zendenex.app.media.LocalPlaybackExoPlayer;
import com.zendenex.app.model.logging.ILogger;

import java.util.ArrayList;

public class ExtendedRenderersFactory extends DefaultRenderersFactory {

    private final ILogger logger;

    /**
     * The logger is obtained from the same context that the factory is built with.
     */
    public ExtendedRenderersFactory(Context context) {
        super(context);
        logger = AppLogger.getLogger(context);
    }


    /**
     * The viewport and caption style are set before calling super, so the text renderers built
     * there are created after these values are in place.
     */
    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode, ArrayList<Renderer> out) {        Display display = UhdHelper.getCurrentDisplay(context);
        Point displaySize = new Point();
        display.getSize(displaySize);
        logger.Info("ExtendedRenderersFactory subtitle display size %dx%d", displaySize.x, displaySize.y);
        // Max and min give landscape order whatever the rotation. A 1080x1920 portrait display
        // yields a 1920x1080 viewport.
        setViewportSize(Math.max(displaySize.x, displaySize.y), Math.min(displaySize.x, displaySize.y));
        CaptionStyleCompat userCaptionStyle = LocalPlaybackExoPlayer.getUserCaptionStyle(context);
        setCaptionStyle(userCaptionStyle.fontSize, userCaptionStyle.foregroundColor,
                userCaptionStyle.backgroundColor, userCaptionStyle.edgeType, userCaptionStyle.positionBottom);
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
    }

    // Custom queue order: libFLAC first, then the default audio renderers.

    @Override
    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        // Build into temporary list for reordering
        ArrayList<Renderer> defaultRenderers = new ArrayList<>();
        // Renderers are built into a temporary list first, so the reordering never touches
        // anything already in out.
        super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector,  enableDecoderFallback,  audioSink,  eventHandler,  eventListener,  defaultRenderers);
        int libflacAudioRendererIndex = -1;
        for ( int i = 0; i < defaultRenderers.size(); ++i) {
            if (defaultRenderers.get(i) instanceof LibflacAudioRenderer) {
                libflacAudioRendererIndex = i;
                break;
            }
        }
        // if flac exists, move it to the front of the list
        if (libflacAudioRendererIndex >= 0) {
            // remove returns the renderer, and add(0, ...) puts it first. The rest keep their
            // order, so [A, Flac, B] becomes [Flac, A, B]. Earlier renderers are preferred when
            // several can play a track. Only the first libFLAC renderer found is moved.
            defaultRenderers.add(0, defaultRenderers.remove(libflacAudioRendererIndex));
        }
        // The reordered renderers are appended after anything already in out.
        out.addAll(defaultRenderers);
    }
}
