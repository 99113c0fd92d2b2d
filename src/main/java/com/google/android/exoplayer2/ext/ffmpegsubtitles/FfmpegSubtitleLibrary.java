package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import android.view.Surface;

import androidx.media3.common.MimeTypes;

import java.nio.ByteBuffer;

/**
 * JNI entry points of the native FFmpeg subtitle renderer. The native library is loaded on the
 * first isAvailable call; without it getVersion and getCodecName return null and supportsFormat
 * false, and the native methods may not be called.
 */
public final class FfmpegSubtitleLibrary {

    private static final String LIBRARY_NAME = "ffmpegsubtitlesJNI";

    private static Boolean available;

    private FfmpegSubtitleLibrary() {
    }

    /**
     * Tries to load the native library once and reports whether it is there.
     */
    public static synchronized boolean isAvailable() {
        if (available == null) {
            try {
                System.loadLibrary(LIBRARY_NAME);
                available = true;
            } catch (UnsatisfiedLinkError e) {
                available = false;
            }
        }
        return available;
    }

    public static String getVersion() {
        return isAvailable() ? ffmpegGetVersion() : null;
    }

    public static boolean supportsFormat(String mimeType) {
        return getCodecName(mimeType) != null;
    }

    /**
     * The name of the FFmpeg decoder for the subtitle type, or null when there is none.
     */
    public static String getCodecName(String mimeType) {
        if (!isAvailable() || mimeType == null) {
            return null;
        }
        switch (mimeType) {
            case MimeTypes.TEXT_SSA:
                return "ass";
            case MimeTypes.APPLICATION_SUBRIP:
                return "subrip";
            case MimeTypes.APPLICATION_VOBSUB:
                return "dvdsub";
            case MimeTypes.APPLICATION_DVBSUBS:
                return "dvbsub";
            case MimeTypes.APPLICATION_PGS:
                return "pgssub";
            default:
                return null;
        }
    }

    private static native String ffmpegGetVersion();

    /**
     * Returns the native context, or 0 on failure.
     */
    public static native long ffmpegInitialize(String codecName, byte[] extraData, int screenWidth, int screenHeight);

    public static native void ffmpegAddDefaultStyles(long context, int fontSize, int foregroundColor, int backgroundColor, int edgeType, String defaultFontPath, int positionBottom);

    /**
     * Returns false while the native side cannot take more input at this position.
     */
    public static native boolean ffmpegAcceptsPackets(long context, long positionUs);

    public static native void ffmpegDecodeStream(long context, ByteBuffer data, int size, long timeUs);

    public static native void ffmpegDecodeFile(long context, String url, long positionUs, long timeUs);

    /**
     * Returns -1 when the surface has to be set again.
     */
    public static native int ffmpegRenderFrame(long context, long positionUs);

    public static native void ffmpegSetSurface(long context, Surface surface);

    public static native void ffmpegClearSurface(long context);

    public static native void ffmpegOutputReset(long context);

    public static native void ffmpegReset(long context);

    public static native void ffmpegRelease(long context);
}
