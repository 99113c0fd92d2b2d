/*
 * Stand-in for media3's FFmpeg decoder extension (media3-decoder-ffmpeg), which no registry serves
 * and whose native decoder is not part of this build. Written from this app's callers; not the
 * library's code.
 */
package androidx.media3.decoder.ffmpeg;

/**
 * Reports the FFmpeg decoders as absent: no native FFmpeg library is built into this app.
 */
public final class FfmpegLibrary {

    private FfmpegLibrary() {
    }

    public static boolean isAvailable() {
        return false;
    }

    /**
     * Without the native library no format can be decoded.
     */
    public static boolean supportsFormat(String mimeType) {
        return false;
    }
}
