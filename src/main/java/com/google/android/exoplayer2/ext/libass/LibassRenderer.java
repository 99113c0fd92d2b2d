/*
 * Renders SSA subtitles through a native libass-backed library onto a Surface, with decoding on a
 * separate thread. render(), on the playback thread, draws the frame at the stream-relative
 * position in milliseconds and starts the decode thread if none is running. That thread loops in
 * decode(), waiting on lock once the stream has ended, then reads one format or sample and hands
 * sample bytes to the native context. lock guards inputFormat, the release flag and the reads, and
 * releaseDecoderThread stops the thread before the track is reset or the context is released. The
 * first format creates the native context; later formats reset the track.
 */
package com.google.android.exoplayer2.ext.libass;

import static androidx.media3.exoplayer.source.SampleStream.FLAG_REQUIRE_FORMAT;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream.ReadDataResult;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Renders images rendered by libass.
 */
public class LibassRenderer extends BaseRenderer implements VideoRendererEventListener {

    private static final String TAG = "LibassRenderer";
    /**
     * Monitor shared by the playback and decode threads; notify on it wakes a decode thread
     * waiting after end of stream.
     */
    private final Object lock;
    private final int fontSize;
    private final int foregroundColor;
    private final int backgroundColor;
    private final int edgeType;
    private final int screenWidth, screenHeight;
    /**
     * Source dimensions from onVideoSizeChanged, passed along with the surface; 0 until the first
     * size arrives.
     */
    private int srcWidth, srcHeight;
    @Nullable
    private Format inputFormat;
    private List<String> preferredMimeTypes;
    private final String defaultFontPath;

    private Surface surface;
    private long nativeContext;
    /**
     * Set when libassDecode returns non-zero; gates frame drawing in render and the native reset
     * in resetDecoder.
     */
    private boolean trackInitialized;
    @Nullable
    private Thread decodeThread;
    /**
     * Written under lock; once true, decode returns false and the thread's loop ends.
     */
    private boolean decodeThreadReleased;


    private final FormatHolder formatHolder;
    private final DecoderInputBuffer inputBuffer;

    private boolean inputStreamEnded;

    /**
     * Subtracted from positions and sample times so the native side sees stream-relative times.
     */
    private long streamOffsetUs;

    /**
     * @param defaultFontPath The path to the default font file.
     */
    public LibassRenderer(
            int screenWidth,
            int screenHeight,
            int captionSize,
            int captionForegroundColor,
            int captionBackgroundColor,
            int captionEdgeType,
            @Nullable String defaultFontPath,
            List<String> preferredMimeTypes) {
        super(C.TRACK_TYPE_TEXT);

        fontSize = captionSize;
        foregroundColor = captionForegroundColor;
        backgroundColor = captionBackgroundColor;
        edgeType = captionEdgeType;

        lock = new Object();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.preferredMimeTypes = preferredMimeTypes;
        this.defaultFontPath = defaultFontPath;

        formatHolder = new FormatHolder();
        inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public @Capabilities
    int supportsFormat(Format format) {
        String mimeType = format.sampleMimeType;
        if (!LibassLibrary.isAvailable()
                || !MimeTypes.isText(mimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        } else {
            // SSA is the only text type accepted.
            if (!MimeTypes.TEXT_SSA.equals(mimeType)) {
                return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
            } else if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
                return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
            } else {
                // Preferred types report a support level above FORMAT_HANDLED.
                return preferredMimeTypes.contains(format.sampleMimeType) ? RendererCapabilities.create(7) : RendererCapabilities.create(C.FORMAT_HANDLED);
            }
        }
    }

    @Override
    public boolean isEnded() {
        return inputStreamEnded;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        positionUs -= streamOffsetUs;
        // Drawing starts only after a decoded sample has produced output and a surface is set.
        if (trackInitialized && surface != null) {
            // Native calls take milliseconds, e.g. 1,234,567 us becomes 1234 ms.
            long posMs = Util.usToMs(positionUs);
            // A result of -1 makes the renderer send the surface and source size to the native
            // context again.
            if (LibassLibrary.libassRenderFrame(nativeContext, posMs) == -1) {
                onOutputChanged();
            }
        }

        // A new thread starts whenever none exists, including after releaseDecoderThread cleared
        // it. The release flag is reset first so the new thread does not stop at once.
        if (decodeThread == null) {
            decodeThreadReleased = false;
            decodeThread =
                    new Thread("ExoPlayer:LibassDecoder") {
                        @Override
                        public void run() {
                            LibassRenderer.this.run();
                        }
                    };
            decodeThread.start();
        }
    }

    private boolean decode() throws InterruptedException {
        synchronized (lock) {
            // The loop re-checks both conditions after every wake-up, so a notify while the stream
            // has still ended puts the thread back to waiting.
            while (!decodeThreadReleased && !canDecode()) {
                lock.wait();
            }
            if (decodeThreadReleased) {
                return false;
            }
        }
        decodeInternal();
        return true;
    }

    /* package */ void decodeInternal() {
        synchronized (lock) {
            // Reads happen only while the renderer is enabled or started, so a thread woken after
            // disabling reads nothing.
            if (getState() != STATE_ENABLED && getState() != STATE_STARTED) {
                return;
            }
            @ReadDataResult
            int result =
                    readSource(
                            formatHolder,
                            inputBuffer,
                            /* readFlags= */ inputFormat == null ? FLAG_REQUIRE_FORMAT : 0);
            switch (result) {
                case C.RESULT_FORMAT_READ:
                    // Runs on the decode thread still holding lock; the monitor is reentrant, so
                    // resetDecoder's synchronized block can enter.
                    onInputFormatChanged(formatHolder.format);
                    return;
                case C.RESULT_BUFFER_READ:
                    inputBuffer.timeUs -= streamOffsetUs;

                    if (inputBuffer.isEndOfStream()) {
                        inputStreamEnded = true;
                        return;
                    }
                    inputBuffer.flip();
                    break;
                case C.RESULT_NOTHING_READ:
                    return;
            }
        }

        // Native decoding happens outside lock, so playback-thread calls on lock are not held up
        // by it.
        if (inputBuffer.data != null && nativeContext != 0) {
            ByteBuffer rawBuffer = Util.castNonNull(inputBuffer.data);
            int size = rawBuffer.limit();
            if (size <= 0) {
                inputBuffer.clear();
                return;
            }

            long timeMs = Util.usToMs(inputBuffer.timeUs);

            long bitmap = LibassLibrary.libassDecode(nativeContext, rawBuffer, size, timeMs);
            // A zero result leaves trackInitialized unchanged; any other value sets it, so render
            // starts drawing frames.
            if (bitmap == 0) {
                inputBuffer.clear();
                return;
            }

            trackInitialized = true;
            inputBuffer.clear();
        }
    }

    private void run() {
        try {
            // Each loop pass decodes one step until decode returns false after a release.
            while (decode()) {
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends the thread with an IllegalStateException.
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "Decoding finished");
    }

    /**
     * Sets the release flag, wakes the waiting thread and joins it. If the join is interrupted,
     * the interrupt flag is restored and decodeThread keeps its reference. On the decode thread
     * itself, as when it reads a new format, the thread is left running.
     */
    public void releaseDecoderThread() {
        if (decodeThread == null || decodeThread == Thread.currentThread()) {
            return;
        }

        synchronized (lock) {
            decodeThreadReleased = true;
            lock.notify();
        }

        try {
            decodeThread.join();
            decodeThread = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected final void setOutputSurface(@Nullable Surface surface) {
        // A new non-null surface is pushed to the native context, the same non-null surface again
        // resets native output, and null only clears the field.
        if (this.surface != surface) {
            this.surface = surface;
            if (surface != null) {
                onOutputChanged();
            } else {
                onOutputRemoved();
            }
        } else if (surface != null) {
            onOutputReset();
        }
    }

    private void onOutputChanged() {
        if (nativeContext != 0 && surface != null) {
            // Source width and height go with the surface, so both are re-sent after a size
            // change.
            LibassLibrary.libassSetSurface(nativeContext, surface, srcWidth, srcHeight);
        }
    }

    private void onOutputRemoved() {

    }

    private void onOutputReset() {
        if (nativeContext != 0) {
            LibassLibrary.libassOutputReset(nativeContext);
        }
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // Drawn subtitles are cleared and reading is re-enabled; the notify wakes a decode thread
        // waiting after end of stream so it resumes from the new position.
        clearOutput();
        inputStreamEnded = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    protected void onStreamChanged(
            Format[] formats,
            long startPositionUs,
            long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId)
            throws ExoPlaybackException {
        clearOutput();
        // Set under lock because the decode thread reads inputFormat; null makes the next read
        // require a format.
        synchronized (lock) {
            inputFormat = null;
        }
        streamOffsetUs = offsetUs;
        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream)
            throws ExoPlaybackException {
        super.onEnabled(joining, mayRenderStartOfStream);
    }

    @Override
    protected void onDisabled() {
        // The decode thread is stopped, even before any format, and then the native context is
        // released.
        releaseDecoderThread();
        if (nativeContext != 0) {
            // The track is reset without extra data before the context is released.
            resetDecoder(null);
            LibassLibrary.libassRelease(nativeContext);
            nativeContext = 0;
        }
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message)
            throws ExoPlaybackException {
        switch (messageType) {
            case MSG_SET_VIDEO_OUTPUT:
                setOutputSurface((Surface) message);
                break;
            case 9998: // preferred mime types
                if (message != null) {
                    preferredMimeTypes = (List<String>) message;
                }
                break;
            default:
                super.handleMessage(messageType, message);
                break;
        }
    }

    private void clearOutput() {
        if (nativeContext != 0 && surface != null) {
            LibassLibrary.libassClearSurface(nativeContext);
        }
    }

    private void onInputFormatChanged(@Nullable Format format) {
        synchronized (lock) {
            inputFormat = format;
        }

        // Only the first format creates the native context. Later formats reset the track with the
        // new format's extra data.
        if (nativeContext == 0) {
            Assertions.checkNotNull(format.sampleMimeType);
            // inputFormat was just set to format, so the extra data comes from the new format.
            nativeContext = LibassLibrary.libassInitialize(getExtraData(inputFormat.sampleMimeType, inputFormat.initializationData),
                    screenWidth,
                    screenHeight,
                    defaultFontPath,
                    fontSize
            );

            // Applies a surface set before the context existed.
            onOutputChanged();
        } else {
            resetDecoder(format);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // The video size becomes the source dimensions, and the surface is re-sent with them.
        srcWidth = videoSize.width;
        srcHeight = videoSize.height;
        onOutputChanged();
    }

    private void resetDecoder(@Nullable Format format) {
        // Stops the decode thread first, unless this runs on that thread; render then starts a new
        // one.
        releaseDecoderThread();
        synchronized (lock) {
            // The track is reset only after a decode has produced output, using the new format's
            // extra data, or null when no format is given.
            if (nativeContext != 0 && trackInitialized) {
                byte[] extraData = null;
                if (format != null) {
                    Assertions.checkNotNull(format.sampleMimeType);
                    extraData = getExtraData(format.sampleMimeType, format.initializationData);
                }
                LibassLibrary.libassReset(nativeContext, extraData);
                trackInitialized = false;
                inputBuffer.clear();
            }
        }
    }

    private boolean canDecode() {
        // The decode thread waits only once the input stream has ended.
        return !inputStreamEnded;
    }

    private byte[] getExtraData(String mimeType, List<byte[]> initializationData) {
        switch (mimeType) {
            case MimeTypes.TEXT_SSA:
                // SSA uses the second initialization entry; an empty or single-entry list gives
                // null, as does any other type.
                return initializationData.size() > 1 ? initializationData.get(1) : null;
            default:
                return null;
        }
    }

}
