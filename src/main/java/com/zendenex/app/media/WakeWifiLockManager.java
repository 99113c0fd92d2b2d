/*
 * Keeps the CPU and Wi-Fi awake for the media service through one partial wake lock and one
 * high-performance Wi-Fi lock. Each lock is created on its first acquire call and reused. Neither
 * is reference counted, so a single release undoes any number of acquires. Failures are logged
 * rather than thrown, and a missing system service makes the acquire call do nothing.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.zendenex.app.model.logging.ILogger;

class WakeWifiLockManager {
    private final Context context;
    private final PowerManager powerManager;
    private final WifiManager wifiManager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private final ILogger logger;

    public WakeWifiLockManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
        this.powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void acquireWakeLock() {
        // Null when the power service is unavailable; acquisition is then skipped without logging.
        if (this.powerManager == null) return;

        try {
            logger.Info("Acquiring partial wake lock");
            if (wakeLock == null) {
                String tag = "emby:MediaService";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.MANUFACTURER.equals("Huawei")) {
                    tag = "AudioMix";
                }
                wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                wakeLock.setReferenceCounted(false);
            }
            // acquire() with no timeout holds the lock until releaseWakeLock runs.
            wakeLock.acquire();
        }
        catch (Exception e) {
            logger.ErrorException("Error acquiring wake lock", e);
        }
    }

    public void releaseWakeLock() {
        try {
            // Calling release before any acquire does nothing, since the lock is still null.
            if (wakeLock != null) {
                logger.Info("Releasing wake lock");
                wakeLock.release();
            }
        }
        catch (Exception e) {
            logger.ErrorException("Error releasing wake lock", e);
        }
    }

    public void acquireNetworkLock() {
        if (wifiManager == null) return;

        try {
            logger.Info("Acquiring network lock");
            if (wifiLock == null) {
                // Full high-performance mode keeps Wi-Fi at full power rather than letting it drop
                // into power saving while the screen is off.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "emby:MediaService");
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        }
        catch (Exception e) {
            logger.ErrorException("Error acquiring network lock", e);
        }
    }

    public void releaseNetworkLock() {
        try {
            // As with the wake lock, releasing before the first acquire does nothing.
            if (wifiLock != null) {
                logger.Info("Releasing network lock");
                wifiLock.release();
            }
        }
        catch (Exception e) {
            logger.ErrorException("Error releasing network lock", e);
        }
    }
}
