/*
 * Chooses and applies a display mode (resolution and refresh rate) to suit a video stream, and
 * reports what the display offers. loadDisplayModes fetches the modes from UhdHelper, sorts them
 * and logs the supported HDR types. findBestDisplayMode then scans that sorted array from the top,
 * so the first mode that passes a test wins. setBestRefreshRate and buildCurrentDisplayOptions
 * both rely on it: one requests a switch through the window, the other lists every mode in a menu
 * and marks the best one.
 */
package com.zendenex.app.media.Display;

import android.content.Context;
import android.os.Build;
import android.view.Display.HdrCapabilities;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.model.entities.MediaStreamType;
import com.zendenex.app.model.logging.ILogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DisplayHelper {
    /**
     * Both matches on refresh rate under a width limit. Resolution keeps the current rate and
     * picks a width. Rate keeps within the current mode's width and picks a rate.
     */
    public enum SwitchMode {
        Resolution,
        Rate,
        Both
    }

    private final UhdHelper mHelper;
    /**
     * Starts empty, so building the menu before loadDisplayModes adds no items. After loading it
     * holds whatever UhdHelper returned, which may be null.
     */
    private Display.Mode[] mDisplayModes = new Display.Mode[0];
    private final ILogger logger;
    private final Context context;

    public DisplayHelper(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
        mHelper = new UhdHelper(context);
    }

    public boolean supportsDisplayModeSwitching() {
        // On M and later this is true even when only one mode exists. Below M it needs more than
        // one supported mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
                (mHelper.getSupportedModes() != null && mHelper.getSupportedModes().length > 1);
    }

    public String getCurrentDisplayModeName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode current = getCurrentDisplayMode();
            if (current != null) {
                // Physical height, then the rate to two decimals, for example "2160/23.98".
                return current.getPhysicalHeight() + "/" + String.format("%.2f", current.getRefreshRate());
            }
        }
        return "";
    }

    public void buildCurrentDisplayOptions(MediaStream streamInfo, Menu menu) {
        // Item ids are mode ids, so a selected item maps straight back to a mode. The running
        // order keeps the menu in the sorted order of the array.
        if (mDisplayModes == null) return;
        Display.Mode bestMode = getCurrentBestDisplayMode(streamInfo);
        Display.Mode currentDisplayMode = getCurrentDisplayMode();
        int order = 0;
        for (Display.Mode mode : mDisplayModes) {
            // The recommended mode is marked with " * " after its name.
            String suffix = (bestMode != null && bestMode.getModeId() == mode.getModeId()) ? " * ":"";
            MenuItem item = menu.add(5, mode.getModeId(), order++, getDisplayModeName(mode) + suffix);
            item.setChecked(currentDisplayMode != null && mode.getModeId() == currentDisplayMode.getModeId());
        }
        // Group 5 is made checkable but not exclusive, so the check marks come only from the
        // setChecked calls above.
        menu.setGroupCheckable(5, true, false);
    }

    public static String getDisplayModeName(Display.Mode mode) {
        return mode.getPhysicalHeight() + "/" + String.format("%.2f", mode.getRefreshRate());
    }

    public void loadDisplayModes() {
        mDisplayModes = mHelper.getSupportedModes();
        if (mDisplayModes != null) {
            // Sorts tallest first, and lowest rate first within one height. For example, 1080/24,
            // 2160/60 and 2160/23.976 become 2160/23.976, 2160/60, 1080/24.
            Arrays.sort(mDisplayModes, new Comparator<Display.Mode>() {
                @Override
                public int compare(Display.Mode first, Display.Mode second) {
                    if (first.getPhysicalHeight() < second.getPhysicalHeight()) return 1;
                    if (first.getPhysicalHeight() == second.getPhysicalHeight() &&
                            first.getRefreshRate() > second.getRefreshRate()) return 1;
                    if (first.getPhysicalHeight() > second.getPhysicalHeight()) return -1;
                    if (first.getRefreshRate() < second.getRefreshRate()) return -1;
                    return 0;
                }
            });
            logger.Info("** Available display refresh rates:");
            for (Display.Mode mode :mDisplayModes) {
                logger.Info("%s/%s", mode.getPhysicalHeight(), Float.toString(mode.getRefreshRate()));
            }
        }
        // HDR support is logged on every load, even when the mode array is null.
        checkHDR();
    }

    public static boolean supportsDV(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Being static, this builds its own UhdHelper rather than using an instance field.
            UhdHelper helper = new UhdHelper(context);
            List<Integer> caps = helper.getHDRSupport();
            return caps.contains(HdrCapabilities.HDR_TYPE_DOLBY_VISION);
        }
        return false;
    }

    public void checkHDR() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<Integer> caps = mHelper.getHDRSupport();
            String hdrString = "";

            // Entries are joined with commas. HLG plus HDR10 gives "HDR,10", while HDR10 alone
            // gives ",10".
            if (caps.contains(HdrCapabilities.HDR_TYPE_HLG)) hdrString += "HDR";
            if (caps.contains(HdrCapabilities.HDR_TYPE_HDR10)) hdrString += ",10";
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && caps.contains(HdrCapabilities.HDR_TYPE_HDR10_PLUS))
                hdrString += ",10+";
            if (caps.contains(HdrCapabilities.HDR_TYPE_DOLBY_VISION))
                hdrString += Build.MODEL.startsWith("BRAVIA")? ",DV(limited)" : ",DV";
            AppLogger.getLogger(context).Info("*** Supported HDR Types: %s", hdrString);
        } else {
            AppLogger.getLogger(context).Info("*** OS does not support HDR");
        }
    }

    public Display.Mode getCurrentBestDisplayMode(MediaStream streamInfo) {
        // No stream info, then we have nothing to compare
        if (streamInfo == null || streamInfo.getType() != MediaStreamType.Video) return null;

        // Always searches on both rate and resolution. buildCurrentDisplayOptions uses the result
        // only to mark the menu.
        return findBestDisplayMode(streamInfo.getRealFrameRate(), streamInfo.getWidth(), SwitchMode.Both);
    }

    // Returns the best mode of switch or null for no suitable mode found
    private Display.Mode findBestDisplayMode(Float fps, Integer width, SwitchMode mode) {
        if (mDisplayModes == null || fps == null) return null;

        // If width is unknown or below 1920, default to 1920; resolution-only switching has nothing to match then
        Integer adjWidth = (width != null && width != 0 && width >= 1920) ? width : (mode == SwitchMode.Resolution ? null : 1920);
        if (adjWidth == null) return null;
        Integer roundedFps;

        if (mode == SwitchMode.Both) {
            // Rates are compared in milli-hertz so fractional rates can match exactly: 23.976 fps
            // becomes 23976. Because the array is sorted tallest first, each pass returns the
            // tallest qualifying mode.
            roundedFps = (int) Math.round(fps * 1000);
            logger.Debug("*** source rate for exact comparison: %d", roundedFps);
            for (Display.Mode displayMode : mDisplayModes) {
                double modeMilliHz = (displayMode.getRefreshRate() * 1000);
                Integer roundedModeMilliHz = (int) Math.round(modeMilliHz);
                if (roundedModeMilliHz.equals(roundedFps) && displayMode.getPhysicalWidth() <= adjWidth)
                    return displayMode;
            }
            // The second pass tries a mode at twice the source rate, for example 47952 mHz for
            // 23.976 fps.
            roundedFps = (int) Math.round(fps * 1000) * 2;
            logger.Debug("*** source rate for double comparison: %d", roundedFps);
            for (Display.Mode displayMode : mDisplayModes) {
                double modeMilliHz = (displayMode.getRefreshRate() * 1000);
                Integer roundedModeMilliHz = (int) Math.round(modeMilliHz);
                if (roundedModeMilliHz.equals(roundedFps) && displayMode.getPhysicalWidth() <= adjWidth)
                    return displayMode;
            }
            roundedFps = (int) Math.round(fps * 1000);
            logger.Debug("*** source rate for very close comparison: %d", roundedFps);
            for (Display.Mode displayMode : mDisplayModes) {
                double modeMilliHz = (displayMode.getRefreshRate() * 1000);
                Integer roundedModeMilliHz = (int) Math.round(modeMilliHz);
                // The tolerance lets 23.976 fps (23976) match a 24 Hz mode (24000), since the
                // difference of 24 is below 170.
                if (Math.abs(roundedFps - roundedModeMilliHz) < 170 && displayMode.getPhysicalWidth() <= adjWidth)
                    return displayMode;
            }
            roundedFps = (int) Math.round(fps);
            logger.Debug("*** source rate for single comparison: %d", roundedFps);
            for (Display.Mode displayMode : mDisplayModes) {
                // This compares a float rate with a whole number, so it matches only modes whose
                // rate is exactly integral, for example 25 fps rounding to 25 against a 25.0 Hz
                // mode.
                if (displayMode.getRefreshRate() == roundedFps && displayMode.getPhysicalWidth() <= adjWidth)
                    return displayMode;
            }
            roundedFps = (int) Math.round(fps) * 2;
            logger.Debug("*** source rate for double comparison: %d", roundedFps);
            for (Display.Mode displayMode : mDisplayModes) {
                if (displayMode.getRefreshRate() == roundedFps && displayMode.getPhysicalWidth() <= adjWidth)
                    return displayMode;
            }
        } else {
            Display.Mode current = getCurrentDisplayMode();
            // Both partial modes are measured against the current mode, so they find nothing when
            // no current mode is known.
            if (current == null) return null;

            if (mode == SwitchMode.Resolution) {
                logger.Info("*** Searching for best resolution only with rate %s.  Requested resolution: %s", current.getRefreshRate(), adjWidth);
                for (Display.Mode displayMode : mDisplayModes) {
                    // The refresh rate must equal the current one exactly as a float.
                    if (displayMode.getRefreshRate() == current.getRefreshRate() && displayMode.getPhysicalWidth() <= adjWidth)
                        return displayMode;
                }
            } else {
                logger.Info("*** Searching for best rate only with resolution %s.  Requested rate: %s", adjWidth, fps);
                // In Rate mode the doubled rate is tried before the exact rate, the reverse of the
                // Both order. The width limit here is the current mode's width, not adjWidth.
                roundedFps = (int) Math.round(fps * 1000) * 2;
                for (Display.Mode displayMode : mDisplayModes) {
                    double modeMilliHz = (displayMode.getRefreshRate() * 1000);
                    Integer roundedModeMilliHz = (int) Math.round(modeMilliHz);
                    if (displayMode.getPhysicalWidth() <= current.getPhysicalWidth() &&
                            roundedModeMilliHz.equals(roundedFps)) return displayMode;
                }
                roundedFps = (int) Math.round(fps * 1000);
                for (Display.Mode displayMode : mDisplayModes) {
                    double modeMilliHz = (displayMode.getRefreshRate() * 1000);
                    Integer roundedModeMilliHz = (int) Math.round(modeMilliHz);
                    if (displayMode.getPhysicalWidth() <= current.getPhysicalWidth() &&
                            roundedModeMilliHz.equals(roundedFps)) return displayMode;
                }
                roundedFps = (int) Math.round(fps);
                for (Display.Mode displayMode : mDisplayModes) {
                    if (displayMode.getPhysicalWidth() <= current.getPhysicalWidth() &&
                            displayMode.getRefreshRate() == roundedFps) return displayMode;
                }
                roundedFps = (int) Math.round(fps) * 2;
                for (Display.Mode displayMode : mDisplayModes) {
                    if (displayMode.getPhysicalWidth() <= current.getPhysicalWidth() &&
                            displayMode.getRefreshRate() == roundedFps) return displayMode;
                }
            }
        }
        return null;
    }

    public Display.Mode getCurrentDisplayMode() {
        return mHelper.getMode();
    }

    /**
     * Returns true only when a different mode was requested. It returns false when the display is
     * already in the best mode or when no mode fits.
     */
    public boolean setBestRefreshRate(Window window, MediaStream videoStream, SwitchMode mode) {
        if (videoStream == null) {
            logger.Error("Null video stream attempting to set refresh rate");
            return false;
        }
        Display.Mode currentDisplayMode = getCurrentDisplayMode();
        Display.Mode bestMode = findBestDisplayMode(videoStream.getRealFrameRate(),
                videoStream.getWidth() != null ? videoStream.getWidth() : 1280, mode);

        if (bestMode != null) {
            logger.Info("*** Best refresh mode is: %s/%s", bestMode.getPhysicalHeight(), bestMode.getRefreshRate());
            // A null current mode counts as different, so a switch is still requested.
            if (currentDisplayMode == null || currentDisplayMode.getModeId() != bestMode.getModeId()) {
                logger.Info("*** Attempting to change refresh rate from %s", getCurrentDisplayModeName());
                // Returns true once the request is made, because setRefreshRate logs any exception
                // rather than passing it on.
                setRefreshRate(window, bestMode.getModeId());
                return true;
            } else {
                logger.Info("Display is already in best mode");
            }
        } else {
            logger.Info("*** Unable to find display mode for refresh rate: %s", videoStream.getRealFrameRate());
        }

        return false;
    }

    private void setRefreshRate(Window window, int modeId) {
        try {
            mHelper.setPreferredDisplayModeId(window, modeId, false);
        } catch (Exception e) {
            logger.ErrorException("Error setting refresh rate", e);
        }
    }

    public void resetPreferredDisplayMode(Window window) {
        try {
            // Passes mode id 0 in place of a chosen mode.
            mHelper.setPreferredDisplayModeId(window, 0, false);
        } catch (Exception e) {
            logger.ErrorException("Error resetting refresh rate", e);
        }
    }

    /**
     * Listeners are held by UhdHelper. Callers unregister through the companion method below.
     */
    public void registerModeChangeListener(UhdHelperListener listener) {
        mHelper.registerModeChangeListener(listener);
    }
    public void unregisterDisplayModeChangeListener(UhdHelperListener listener) {
        mHelper.unregisterDisplayModeChangeListener(listener);
    }
}
