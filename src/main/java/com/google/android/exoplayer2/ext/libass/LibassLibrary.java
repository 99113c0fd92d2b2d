package com.google.android.exoplayer2.ext.libass;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * JNI entry points of the native libass renderer. The native library is loaded on the first
 * isAvailable call; the other methods may only be called once that has returned true.
 */
public final class LibassLibrary {

    private static final String LIBRARY_NAME = "libassJNI";

    private static Boolean available;

    private LibassLibrary() {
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

    /**
     * Returns the native context, or 0 on failure.
     */
    public static native long libassInitialize(byte[] extraData, int screenWidth, int screenHeight, String defaultFontPath, int fontSize);

    /**
     * Returns 0 when the sample produced nothing.
     */
    public static native long libassDecode(long context, ByteBuffer data, int size, long timeMs);

    /**
     * Returns -1 when the surface has to be set again.
     */
    public static native int libassRenderFrame(long context, long timeMs);

    public static native void libassSetSurface(long context, Surface surface, int srcWidth, int srcHeight);

    public static native void libassClearSurface(long context);

    public static native void libassOutputReset(long context);

    public static native void libassReset(long context, byte[] extraData);

    public static native void libassRelease(long context);
}
