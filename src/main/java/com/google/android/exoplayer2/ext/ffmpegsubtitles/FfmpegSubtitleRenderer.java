/*
 * Renders text-track subtitles through a native FFmpeg-backed library, which draws onto a Surface
 * supplied by a video-output message. Each render() call first asks the native context to draw the
 * frame at the stream-relative position. It then hands the native side either a whole external
 * file, when the format id is an http(s) URL or an existing path, or one sample read from the
 * stream. A native context is created on the first format, or recreated when the codec or
 * initialization data change, and it receives the current caption style and surface. Image-based
 * subtitle samples may be zlib-inflated before they are passed on.
 */
package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import static androidx.media3.exoplayer.source.SampleStream.FLAG_REQUIRE_FORMAT;

import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream.ReadDataResult;
import androidx.media3.ui.CaptionStyleCompat;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.Inflater;

public class FfmpegSubtitleRenderer extends BaseRenderer {

    private static final String TAG = "FfmpegSubtitleRenderer";
    private CaptionStyleCompat captionStyle;
    private int captionSize, captionPositionBottom;
    private List<String> preferredMimeTypes;
    private final int screenWidth, screenHeight;
    private Surface surface;
    /**
     * Handle to the native context; 0 means none exists, and onDisabled sets it back to 0 after
     * releasing it.
     */
    private long nativeContext;
    /**
     * Wraps the raw bytes of an image-based sample so maybeInflateData can scan and inflate them.
     */
    private final ParsableByteArray buffer;
    /**
     * Receives inflated output; it is reused across samples, and after inflation buffer points
     * into its array.
     */
    private final ParsableByteArray inflatedBuffer;
    /**
     * Created on the first compressed sample and reused for later ones.
     */
    private Inflater inflater;

    /**
     * First byte that makes maybeInflateData treat the remaining bytes as compressed.
     */
    private static final byte INFLATE_HEADER = 0x78;
    private final String defaultFontPath;

    private final FormatHolder formatHolder;
    private final DecoderInputBuffer inputBuffer;
    @Nullable
    private Format inputFormat;
    /** The format that the native context was created for. */
    private Format nativeFormat;

    private boolean inputStreamEnded;
    /**
     * Set once anything has been handed to the native decoder; it gates frame drawing in render
     * and the native reset in resetDecoder.
     */
    private boolean hasDecodedContent;

    /**
     * Subtracted from render positions and sample times so the native side sees stream-relative
     * times, e.g. offset 1,000,000 and position 1,500,000 give 500,000.
     */
    private long streamOffsetUs;

    /**
     * @param defaultFontPath The path to the default font file.
     */
    public FfmpegSubtitleRenderer(int screenWidth,
                                  int screenHeight,
                                  int captionSize,
                                  int captionForegroundColor,
                                  int captionBackgroundColor,
                                  int captionEdgeType,
                                  int positionBottom,
                                  @Nullable String defaultFontPath,
                                  List<String> preferredMimeTypes) {
        super(C.TRACK_TYPE_TEXT);

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Only foreground, background and edge type come from the caller; window colour, edge
        // colour and typeface come from CaptionStyleCompat.DEFAULT.
        captionStyle = new CaptionStyleCompat(captionForegroundColor,
                captionBackgroundColor,
                CaptionStyleCompat.DEFAULT.windowColor,
                captionEdgeType,
                CaptionStyleCompat.DEFAULT.edgeColor,
                CaptionStyleCompat.DEFAULT.typeface);
        this.captionSize = captionSize;
        captionPositionBottom = positionBottom;
        this.preferredMimeTypes = preferredMimeTypes;
        this.defaultFontPath = defaultFontPath;

        formatHolder = new FormatHolder();
        inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
        buffer = new ParsableByteArray();
        inflatedBuffer = new ParsableByteArray();

        Log.i(TAG, "FFmpeg version: " + FfmpegSubtitleLibrary.getVersion());
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public @Capabilities
    int supportsFormat(Format format) {
        // Checks run from broad to narrow: no library or non-text gives unsupported type, text the
        // library cannot decode gives unsupported subtype, and encrypted content gives unsupported
        // DRM.
        String mimeType = format.sampleMimeType;
        if (!FfmpegSubtitleLibrary.isAvailable()
                || !MimeTypes.isText(mimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        } else {
            if (!FfmpegSubtitleLibrary.supportsFormat(mimeType)) {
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
        // True after an end-of-stream buffer, or after the single buffer read for an external
        // file.
        return inputStreamEnded;
    }

    @Override
    public boolean isReady() {
        // Always ready, so playback never waits on subtitle decoding.
        return true;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        positionUs -= streamOffsetUs;
        // A result of -1 from the native frame draw makes the renderer hand the surface to the
        // native context again.
        if (hasDecodedContent && FfmpegSubtitleLibrary.ffmpegRenderFrame(nativeContext, positionUs) == -1) {
            onOutputChanged();
        }

        if (inputFormat != null) {
            // While the native side refuses packets at this position, nothing is read, so samples
            // stay in the stream until it catches up.
            if (!FfmpegSubtitleLibrary.ffmpegAcceptsPackets(nativeContext, positionUs)) {
                return;
            }
            // For an external file, the stream is read only for its first buffer. After that, each
            // call that passes the check above hands the file id to the native decoder again, with
            // the current position and that buffer's start time.
            if (isExternalFormat(inputFormat)) {
                if (!inputStreamEnded) {
                    if (readSource(formatHolder, inputBuffer, 0) != C.RESULT_BUFFER_READ) {
                        return;
                    }
                    inputStreamEnded = true;
                }

                // This path never shifts inputBuffer.timeUs itself, so the offset is subtracted
                // here.
                long timeUs = inputBuffer.timeUs - streamOffsetUs;

                FfmpegSubtitleLibrary.ffmpegDecodeFile(nativeContext, inputFormat.id, positionUs, timeUs);

                hasDecodedContent = true;
                return;
            }
        }

        if (!inputStreamEnded) {
            // FLAG_REQUIRE_FORMAT is set while no format is known, so the first read yields the
            // format before any sample.
            @ReadDataResult
            int result =
                    readSource(
                            formatHolder,
                            inputBuffer,
                            /* readFlags= */ inputFormat == null ? FLAG_REQUIRE_FORMAT : 0);

            switch (result) {
                case C.RESULT_FORMAT_READ:
                    // A format read uses up this call; the first sample is read on the next
                    // render.
                    onInputFormatChanged(formatHolder.format);
                    return;
                case C.RESULT_BUFFER_READ:
                    // Shifted here so the native decoder gets stream-relative times.
                    inputBuffer.timeUs -= streamOffsetUs;

                    if (inputBuffer.isEndOfStream()) {
                        inputStreamEnded = true;
                        return;
                    }
                    // Flipping sets the limit to the written byte count, so limit() below is the
                    // sample size.
                    inputBuffer.flip();
                    break;
                case C.RESULT_NOTHING_READ:
                    return;
            }

            if (inputBuffer.data != null && nativeContext != 0) {
                ByteBuffer rawBuffer = Util.castNonNull(inputBuffer.data);
                int size = rawBuffer.limit();
                // An empty sample is dropped without reaching the native decoder.
                if (size <= 0) {
                    inputBuffer.clear();
                    return;
                }

                // VobSub, DVB and PGS samples may be compressed. When inflation succeeds, the
                // inflated bytes replace the sample in inputBuffer.
                if (isImageBasedSub(inputFormat)) {
                    buffer.reset(rawBuffer.array(), size);
                    if (maybeInflateData(buffer)) {
                        inputBuffer.clear();
                        // ensureSpaceForWrite may swap in a larger ByteBuffer, which is why
                        // rawBuffer and size are read again afterwards.
                        inputBuffer.ensureSpaceForWrite(buffer.limit());

                        inputBuffer.data.put(buffer.getData(), 0, buffer.limit());
                        inputBuffer.flip();

                        rawBuffer = Util.castNonNull(inputBuffer.data);
                        size = rawBuffer.limit();
                    }
                }

                FfmpegSubtitleLibrary.ffmpegDecodeStream(nativeContext, rawBuffer, size, inputBuffer.timeUs);
                hasDecodedContent = true;
                inputBuffer.clear();
            }
        }
    }

    private boolean isImageBasedSub(Format format) {
        return MimeTypes.APPLICATION_VOBSUB.equals(format.sampleMimeType)
                || MimeTypes.APPLICATION_DVBSUBS.equals(format.sampleMimeType)
                || MimeTypes.APPLICATION_PGS.equals(format.sampleMimeType);
    }

    /**
     * Skips leading zero bytes, then inflates only if the next byte is INFLATE_HEADER; for
     * example, 00 00 followed by that byte skips two bytes and inflates the rest. On success
     * buffer is reset onto the inflated bytes and true is returned. Any other first byte, a failed
     * inflate, or running out of bytes returns false.
     */
    private boolean maybeInflateData(ParsableByteArray buffer) {
        while (buffer.bytesLeft() > 0) {
            int firstByte = buffer.peekUnsignedByte();
            if (firstByte == 0) {
                buffer.readUnsignedByte();
            } else if (firstByte == INFLATE_HEADER) {
                if (inflater == null) {
                    inflater = new Inflater();
                }
                if (Util.inflate(buffer, inflatedBuffer, inflater)) {
                    buffer.reset(inflatedBuffer.getData(), inflatedBuffer.limit());
                    return true;
                }
                break;
            } else {
                break;
            }
        }

        return false;
    }

    /**
     * A new non-null surface is pushed to the native context, the same non-null surface again
     * resets native output, and null only clears the field.
     */
    protected final void setOutputSurface(@Nullable Surface surface) {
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
        // Does nothing until both a context and a surface exist; onInputFormatChanged calls this
        // after creating a context, so a surface set earlier is applied then.
        if (nativeContext != 0 && surface != null) {
            FfmpegSubtitleLibrary.ffmpegSetSurface(nativeContext, surface);
        }
    }

    private void onOutputRemoved() {

    }

    private void onOutputReset() {
        if (nativeContext != 0) {
            FfmpegSubtitleLibrary.ffmpegOutputReset(nativeContext);
        }
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // After a seek, drawn subtitles are cleared, native decoded content is dropped and reading
        // resumes, so samples are fed again from the new position.
        clearOutput();
        resetDecoder(inputFormat);
        inputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(
            Format[] formats,
            long startPositionUs,
            long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId)
            throws ExoPlaybackException {
        clearOutput();
        // Clearing the format makes the next read require a format; the native context is kept,
        // and onInputFormatChanged decides whether it can be reused.
        inputFormat = null;
        inputStreamEnded = false;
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
        if (nativeContext != 0) {
            // Resets before releasing. Zeroing the handle makes the next format create a fresh
            // context.
            resetDecoder(null);
            FfmpegSubtitleLibrary.ffmpegRelease(nativeContext);
            nativeContext = 0;
        }
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message)
            throws ExoPlaybackException {
        switch (messageType) {
            case MSG_SET_VIDEO_OUTPUT:
                // A null message clears the surface.
                setOutputSurface((Surface) message);
                break;
            case 9998: // preferred mime types
                if (message != null) {
                    preferredMimeTypes = (List<String>) message;
                }
                break;
            case 9997: // caption style
                if (message != null) {
                    // The message holds the caption style, the font size and the bottom position.
                    Object[] values = (Object[]) message;
                    CaptionStyleCompat newCaptionStyle = (CaptionStyleCompat) values[0];
                    // Only foreground, background and edge type are taken from the new style; the
                    // rest comes from CaptionStyleCompat.DEFAULT.
                    captionStyle = new CaptionStyleCompat(newCaptionStyle.foregroundColor,
                            newCaptionStyle.backgroundColor,
                            CaptionStyleCompat.DEFAULT.windowColor,
                            newCaptionStyle.edgeType,
                            CaptionStyleCompat.DEFAULT.edgeColor,
                            CaptionStyleCompat.DEFAULT.typeface);
                    captionSize = (int) values[1];
                    captionPositionBottom = (int) values[2];

                    // With no context yet, the stored values are applied when the next context is
                    // created.
                    if (nativeContext != 0) {
                        FfmpegSubtitleLibrary.ffmpegAddDefaultStyles(nativeContext,
                                captionSize,
                                captionStyle.foregroundColor,
                                captionStyle.backgroundColor,
                                captionStyle.edgeType,
                                defaultFontPath,
                                captionPositionBottom);
                    }
                }
                break;
            default:
                super.handleMessage(messageType, message);
                break;
        }
    }

    private void clearOutput() {
        if (nativeContext != 0 && surface != null) {
            // Skipped while there is no context or surface to clear.
            FfmpegSubtitleLibrary.ffmpegClearSurface(nativeContext);
        }
    }

    private void onInputFormatChanged(@Nullable Format format) {
        this.inputFormat = format;

        // A format with another codec or extra data than the native context's gets a new context,
        // which applies the default styles and surface. Other formats reuse the context and only
        // reset decoded content.
        if (nativeContext != 0 && (!Util.areEqual(nativeFormat.sampleMimeType, format.sampleMimeType) || !nativeFormat.initializationDataEquals(format))) {
            // Releases the old context and zeroes nativeContext, so the branch below creates one
            // for the new format.
            onDisabled();
        }
        if (nativeContext == 0) {
            // Recorded for comparison against later formats.
            nativeFormat = format;
            Assertions.checkNotNull(format.sampleMimeType);

            // getCodecName must return a name for this MIME type; checkNotNull throws otherwise.
            nativeContext = FfmpegSubtitleLibrary.ffmpegInitialize(
                    Assertions.checkNotNull(FfmpegSubtitleLibrary.getCodecName(format.sampleMimeType)),
                    getExtraData(format.sampleMimeType, format.initializationData),
                    screenWidth,
                    screenHeight);

            FfmpegSubtitleLibrary.ffmpegAddDefaultStyles(nativeContext,
                    captionSize,
                    captionStyle.foregroundColor,
                    captionStyle.backgroundColor,
                    captionStyle.edgeType,
                    defaultFontPath,
                    captionPositionBottom);
            onOutputChanged();
        } else {
            resetDecoder(format);
        }
    }

    private boolean isExternalFormat(Format format) {
        // A null or empty id is never external. Otherwise an http or https URL counts, as does any
        // id naming an existing file, which is checked on the file system on every call.
        if (TextUtils.isEmpty(format.id)) {
            return false;
        } else if (format.id.startsWith("http://") || format.id.startsWith("https://")) {
            return true;
        } else {
            return new File(format.id).exists();
        }
    }

    private void resetDecoder(@Nullable Format format) {
        // Acts only when something was decoded; clearing inputBuffer also drops any pending
        // sample.
        if (nativeContext != 0 && hasDecodedContent) {
            FfmpegSubtitleLibrary.ffmpegReset(nativeContext);
            hasDecodedContent = false;
            inputBuffer.clear();
        }
    }

    private byte[] getExtraData(String mimeType, List<byte[]> initializationData) {
        // SSA takes its second initialization entry, the other listed types their first. An empty
        // list, a single-entry SSA list or an unlisted type gives null.
        if (initializationData.isEmpty()) {
            return null;
        }
        switch (mimeType) {
            case MimeTypes.TEXT_SSA:
                return initializationData.size() > 1 ? initializationData.get(1) : null;
            case MimeTypes.APPLICATION_SUBRIP:
            case MimeTypes.APPLICATION_VOBSUB:
            case "application/smil":
            case MimeTypes.APPLICATION_DVBSUBS:
            case MimeTypes.APPLICATION_PGS:
                return initializationData.get(0);
            default:
                return null;
        }
    }

}
