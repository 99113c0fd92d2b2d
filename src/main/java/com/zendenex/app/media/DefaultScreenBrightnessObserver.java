/*
 * Turns brightness-change broadcasts into a brightness level from 0 to 100 and hands it to the
 * subclass through onBrightnessChanged. start registers a receiver with the app's
 * LocalBroadcastManager, and stop removes the same receiver instance. Each matching broadcast
 * carries a float extra, which is scaled to a percentage. When that extra is missing, the system
 * SCREEN_BRIGHTNESS setting is read and scaled from a 0..255 range instead. Either value is
 * clamped before the subclass sees it.
 */
package com.zendenex.app.media;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class DefaultScreenBrightnessObserver {

    /**
     * Always receives a value already clamped to DEFAULT_BRIGHTNESS_MIN..DEFAULT_BRIGHTNESS_MAX.
     */
    public abstract void onBrightnessChanged(int brightness);

    private final Context context;

    public DefaultScreenBrightnessObserver(Context context) {
        this.context = context;
    }

    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("VideoManager.BRIGHTNESS_CHANGED");

        // Local registration means only broadcasts sent inside this process reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver((brightnessChangedReceiver), filter);
    }

    public void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver((brightnessChangedReceiver));
    }

    private ContentResolver contentResolver() {
        return context.getApplicationContext().getContentResolver();
    }

    /**
     * Example: a system setting of 128 gives 128 * (100 / 255) = 50.2, which rounds to 50; if the
     * setting is absent, the default of 255 gives 100.
     */
    private int getScaledSystemBrightness() {
        final int maxSystemBrightness = getMaxSystemBrightness();

        final int brightness = Settings.System.getInt(contentResolver(), Settings.System.SCREEN_BRIGHTNESS, maxSystemBrightness);
        System.out.printf("System brightness = %d%n", brightness);

        // Float division keeps the fraction that integer division would drop before rounding.
        return Math.round(brightness * (100F / maxSystemBrightness));
    }

    private void updateBrightnessAndNotify(float valueFloat) {
        // -1 means no explicit value was sent, so fall back to the system setting
        int value = valueFloat != -1F ? Math.round(valueFloat * 100F) : getScaledSystemBrightness();

        // Example: a sent value of 1.5 becomes 150 and is clamped to 100; a negative value other
        // than -1 clamps to 0.
        value = Math.min(DEFAULT_BRIGHTNESS_MAX, Math.max(DEFAULT_BRIGHTNESS_MIN, value));

        onBrightnessChanged(value);
    }

    private final BroadcastReceiver brightnessChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"VideoManager.BRIGHTNESS_CHANGED".equals(intent.getAction())) {
                return;
            }

            // The -1f default is what steers a broadcast without the extra to the system-setting
            // fallback.
            float valueFloat = intent.getFloatExtra("VideoManager.BRIGHTNESS_VALUE_KEY", -1f);
            updateBrightnessAndNotify(valueFloat);
        }
    };

    /**
     * Fixed at 255, the range the SCREEN_BRIGHTNESS setting is scaled from.
     */
    private int getMaxSystemBrightness() {
        return 255;
    }

    // Default video brightness levels
    private static final int DEFAULT_BRIGHTNESS_MIN = 0;
    private static final int DEFAULT_BRIGHTNESS_MAX = 100;
}
