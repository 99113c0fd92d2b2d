package com.zendenex.app.media;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Car (Android Auto and Android Automotive) helpers for the media session and browser.
 */
public class CarHelper {

    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    /**
     * The car host apps: the Android Auto phone app, and the media center and launcher of
     * Android Automotive.
     */
    private static final String[] CAR_PACKAGES = new String[] {
            "com.google.android.projection.gearhead",
            "com.android.car.media",
            "com.android.car.carlauncher"
    };

    public static boolean isValidCarPackage(String packageName) {
        for (String carPackage : CAR_PACKAGES) {
            if (carPackage.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Asks the car UI to keep the slots of the queue, skip to next and skip to previous buttons
     * even while those actions are not available. A false flag removes the request.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot,
                                               boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        setFlag(extras, SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        setFlag(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    private static void setFlag(Bundle extras, String key, boolean value) {
        if (value) {
            extras.putBoolean(key, true);
        } else {
            extras.remove(key);
        }
    }
}
