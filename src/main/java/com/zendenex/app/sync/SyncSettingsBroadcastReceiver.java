package com.zendenex.app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendenex.app.AppJobScheduler;
import com.zendenex.app.CameraUploadWorker;

public class SyncSettingsBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_PLAYBACK_END = "com.zendenex.app.ACTION_PLAYBACK_END";
    public static final String ACTION_CAMERA_UPLOAD_CHANGED = "com.zendenex.app.ACTION_CAMERA_UPLOAD_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        AppSettings appSettings = new AppSettings(context);

        // Actions are matched case-insensitively. A null action matches no branch, so the
        // broadcast is ignored.
        if (ACTION_PLAYBACK_END.equalsIgnoreCase(action)) {
            appSettings.setSyncActive(true);
        } else if ("android.hardware.action.NEW_PICTURE".equalsIgnoreCase(action) || "android.hardware.action.NEW_VIDEO".equalsIgnoreCase(action)) {
            // Schedule the camera upload worker when new media appears.
            AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, "EmbyCameraUpload", false, true);
        } else if (ACTION_CAMERA_UPLOAD_CHANGED.equalsIgnoreCase(action)) {
            // Pending and content-triggered camera upload work is cancelled before the server
            // lists are compared.
            AppJobScheduler.cancelOneTimeWork(context, "EmbyCameraUpload");
            AppJobScheduler.cancelContentTriggerWork(context, "EmbyCameraUpload", true);

            String[] oldValue = intent.getStringArrayExtra("oldValue");
            String[] newValue = intent.getStringArrayExtra("newValue");
            // If either extra is missing, no per-server uploads are cancelled.
            if (oldValue != null && newValue != null)
            {
                for (String oldValString : oldValue) {
                    // Any server in the old list but not in the new one has its uploads cancelled.
                    // For example, old {A, B} and new {B} cancels A.
                    if (!containsServer(newValue, oldValString)) {
                        AndroidUploadManager.cancelUploadsForServer(oldValString);
                    }
                }
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive, unlike the action matching above.
     */
    private boolean containsServer(String[] values, String searchString) {
        for (String value : values) {
            if (value.equals(searchString)) {
                return true;
            }
        }
        return false;
    }
}
