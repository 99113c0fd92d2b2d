package com.zendenex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zendenex.app.model.logging.ILogger;

import java.util.UUID;

/**
 * Describes this app and device to the server: app name and version, and a device id and name.
 */
public class AndroidAppHost {

    public static final String AppName = "Zendenex";

    private static final String PREFERENCES_NAME = "App";
    private static final String DEVICE_ID_KEY = "deviceId";

    private static String deviceId;

    private final Context context;

    /**
     * Only the context is kept: getDeviceId() is the one instance member.
     */
    public AndroidAppHost(Context context, ILogger logger) {
        this.context = context;
    }

    public String getDeviceId() {
        return getDeviceId(context);
    }

    /**
     * Made once, on first use, and kept in the app's preferences, so it stays the same until the
     * app's data is cleared.
     */
    public static synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String id = preferences.getString(DEVICE_ID_KEY, null);

            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(DEVICE_ID_KEY, id).commit();
            }

            deviceId = id;
        }

        return deviceId;
    }

    /**
     * The name the user gave the device, or else its maker and model.
     */
    public static String getDeviceName(Context context, ILogger logger) {
        try {
            String name = Settings.Global.getString(context.getContentResolver(), "device_name");

            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (Exception ex) {
            logger.ErrorException("Error reading device name", ex);
        }

        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // The app's own package is always installed.
            throw new IllegalStateException(ex);
        }
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Android apps on Chrome OS run on a device named like "xxx_cheets" or "cheets_xxx".
     */
    public static boolean isArc() {
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }
}
