package com.zendenex.app.media;

import android.os.Bundle;

/**
 * Wear OS helpers for the media session and its custom actions.
 */
public class WearHelper {

    private static final String WEAR_APP_PACKAGE_NAME = "com.google.android.wearable.app";

    private static final String KEY_SHOW_CUSTOM_ACTION_ON_WEAR =
            "android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR";
    private static final String KEY_RESERVE_SLOT_SKIP_TO_NEXT =
            "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT";
    private static final String KEY_RESERVE_SLOT_SKIP_TO_PREVIOUS =
            "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS";
    private static final String KEY_BACKGROUND_COLOR_FROM_THEME =
            "android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME";

    public static boolean isValidWearCompanionPackage(String packageName) {
        return WEAR_APP_PACKAGE_NAME.equals(packageName);
    }

    /**
     * Goes into a custom action's extras. A false value removes the key.
     */
    public static void setShowCustomActionOnWear(Bundle customActionExtras, boolean showOnWear) {
        setFlag(customActionExtras, KEY_SHOW_CUSTOM_ACTION_ON_WEAR, showOnWear);
    }

    /**
     * Goes into the session extras, so the watch keeps the skip slots even while those actions are
     * not available. A false flag removes the request.
     */
    public static void setSlotReservationFlags(Bundle sessionExtras, boolean reserveSkipToNextSlot,
                                               boolean reserveSkipToPrevSlot) {
        setFlag(sessionExtras, KEY_RESERVE_SLOT_SKIP_TO_NEXT, reserveSkipToNextSlot);
        setFlag(sessionExtras, KEY_RESERVE_SLOT_SKIP_TO_PREVIOUS, reserveSkipToPrevSlot);
    }

    public static void setUseBackgroundFromTheme(Bundle sessionExtras, boolean useBackgroundFromTheme) {
        sessionExtras.putBoolean(KEY_BACKGROUND_COLOR_FROM_THEME, useBackgroundFromTheme);
    }

    private static void setFlag(Bundle extras, String key, boolean value) {
        if (value) {
            extras.putBoolean(key, true);
        } else {
            extras.remove(key);
        }
    }
}
