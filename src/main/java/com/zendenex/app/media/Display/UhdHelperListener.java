package com.zendenex.app.media.Display;

public interface UhdHelperListener {
    /**
     * Called on the main thread after the display has switched to another mode.
     */
    void onModeChanged(Display.Mode mode);
}
