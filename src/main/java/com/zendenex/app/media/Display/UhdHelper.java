package com.zendenex.app.media.Display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the modes and HDR capabilities of the default display, asks the window for a preferred
 * mode and reports mode switches.
 */
public class UhdHelper {

    private final Context context;
    private final DisplayManager displayManager;
    private final Map<UhdHelperListener, DisplayManager.DisplayListener> displayListeners = new HashMap<>();

    public UhdHelper(Context context) {
        this.context = context;
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public static android.view.Display getCurrentDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(android.view.Display.DEFAULT_DISPLAY);
    }

    /**
     * The HDR types of the current display, as the android.view.Display.HdrCapabilities constants
     * (1 Dolby Vision, 2 HDR10, 3 HLG, 4 HDR10+). Empty when the display reports none.
     */
    public List<Integer> getHDRSupport() {
        List<Integer> types = new ArrayList<>();
        android.view.Display.HdrCapabilities capabilities = getCurrentDisplay(context).getHdrCapabilities();
        if (capabilities != null) {
            for (int type : capabilities.getSupportedHdrTypes()) {
                types.add(type);
            }
        }
        return types;
    }

    public Display.Mode getMode() {
        android.view.Display.Mode mode = getCurrentDisplay(context).getMode();
        return mode == null ? null : new Display.Mode(mode);
    }

    public Display.Mode[] getSupportedModes() {
        android.view.Display.Mode[] modes = getCurrentDisplay(context).getSupportedModes();
        Display.Mode[] result = new Display.Mode[modes.length];
        for (int i = 0; i < modes.length; i++) {
            result[i] = new Display.Mode(modes[i]);
        }
        return result;
    }

    /**
     * Mode id 0 clears the window's preference, so the system picks the mode again. Any other id
     * must be one of the supported modes of the window's display, unless allowOverride is set.
     */
    public void setPreferredDisplayModeId(Window window, int modeId, boolean allowOverride) {
        if (modeId != 0 && !allowOverride && !isSupportedMode(window.getWindowManager().getDefaultDisplay(), modeId)) {
            throw new IllegalArgumentException("Display mode " + modeId + " is not supported by the display");
        }

        WindowManager.LayoutParams params = window.getAttributes();
        params.preferredDisplayModeId = modeId;
        window.setAttributes(params);
    }

    /**
     * The listener hears about switches of the current display's mode, on the main thread. A
     * registered listener is not added twice.
     */
    public void registerModeChangeListener(final UhdHelperListener listener) {
        if (displayListeners.containsKey(listener)) {
            return;
        }

        final android.view.Display display = getCurrentDisplay(context);
        final int displayId = display.getDisplayId();
        final int[] lastModeId = new int[] { display.getMode().getModeId() };

        DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int id) {
            }

            @Override
            public void onDisplayRemoved(int id) {
            }

            @Override
            public void onDisplayChanged(int id) {
                if (id != displayId) {
                    return;
                }
                android.view.Display changedDisplay = displayManager.getDisplay(id);
                if (changedDisplay == null) {
                    return;
                }
                android.view.Display.Mode mode = changedDisplay.getMode();
                // Other display changes (rotation, state, brightness) keep the mode id.
                if (mode.getModeId() != lastModeId[0]) {
                    lastModeId[0] = mode.getModeId();
                    listener.onModeChanged(new Display.Mode(mode));
                }
            }
        };

        displayListeners.put(listener, displayListener);
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    public void unregisterDisplayModeChangeListener(UhdHelperListener listener) {
        DisplayManager.DisplayListener displayListener = displayListeners.remove(listener);
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    private static boolean isSupportedMode(android.view.Display display, int modeId) {
        for (android.view.Display.Mode mode : display.getSupportedModes()) {
            if (mode.getModeId() == modeId) {
                return true;
            }
        }
        return false;
    }
}
