/*
 * Reads and writes app preferences kept in the private "Sync" SharedPreferences file, giving each
 * setting a typed getter with a default and, for many, a setter. Some flags are stored as real
 * booleans and others as the strings "true"/"false", so each key must be read the same way it was
 * written. Methods marked @JavascriptInterface can be called from WebView script. The generic
 * set() is the path by which script changes camera-upload servers and subtitle styles, and it
 * announces those two changes with local broadcasts. Accepted certificate URLs are moved into this
 * file from the default preferences the first time they are read.
 */
package com.zendenex.app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.media.SubtitleStyles;
import com.zendenex.app.model.serialization.IJsonSerializer;

public class AppSettings {
    /**
     * Local broadcast action that set() sends after the subtitle appearance key is written; it
     * carries no extras, so receivers must re-read getSubtitleStyles().
     */
    public static final String ACTION_SUBTITLE_PREFERENCES_CHANGED = "com.zendenex.app.ACTION_SUBTITLE_PREFERENCES_CHANGED";

    /**
     * Uses the same "Sync" file name that EncryptedAppSettings falls back to, so on that path both
     * classes read and write one file.
     */
    private SharedPreferences syncPreferences;
    private LocalBroadcastManager broadcastManager;
    private IJsonSerializer jsonSerializer;
    private ILogger logger;

    public AppSettings(Context context) {
        syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        jsonSerializer = new GsonJsonSerializer();
        logger = AppLogger.getLogger(context);
    }

    @JavascriptInterface
    public Boolean getSyncOnlyOnWifi() {
        return syncPreferences.getBoolean("syncOnlyOnWifi", true);
    }

    /**
     * Unlike getSyncOnlyOnWifi, this flag is stored as a string. Any value other than "true" (case
     * ignored) reads as false, and a missing key reads as true.
     */
    public Boolean getCameraUploadOnlyOnWifi() {
        return Boolean.valueOf(syncPreferences.getString("cameraUploadOnlyOnWifi","true"));
    }

    @JavascriptInterface
    public Boolean getSyncWhenRoaming() {
        return syncPreferences.getBoolean("syncWhenRoaming", false);
    }

    /**
     * Static so it can be read with only a Context; it opens the same "Sync" file as the instance
     * methods.
     */
    public static Boolean getEnableLogging(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
        return Boolean.valueOf(prefs.getString("enableLogging","false"));
    }

    @JavascriptInterface
    public String getSyncPath() {
        return syncPreferences.getString("syncPath", null);
    }

    public Boolean getHasDownloaded() {
        return syncPreferences.getBoolean("hasDownloaded", false);
    }

    public Boolean getSyncActive() {
        return syncPreferences.getBoolean("syncActive", false);
    }

    /**
     * The volume is stored as a string. A missing key, an empty string or unparsable text all give
     * 70, so "55.5" gives 55.5 but "loud" gives 70.
     */
    public float getThemeSongVolume() {
        String val = syncPreferences.getString("themeSongVolume", Float.toString(70f));
        if (!TextUtils.isEmpty(val)) {
            try {
                return Float.parseFloat(val);
            } catch (Exception ex) {
                return 70;
            }
        }

        return 70;
    }

    /**
     * The list is comma-separated. The empty check matters because "".split(",") would return one
     * empty entry rather than none.
     */
    public String[] getCameraUploadServers() {
        String val = syncPreferences.getString("cameraUploadServers", "");
        if (val.isEmpty()) {
            return new String[0];
        }

        return val.split(",");
    }

    /**
     * Folders are joined with "||" rather than commas, so "a||b" gives {"a","b"}. CameraUploader
     * passes the result to CameraRoll as the bucket filter, where an empty array selects no files.
     */
    public String[] getCameraUploadFolders() {
        String val = syncPreferences.getString("cameraUploadFolders", "");
        if (val.isEmpty()) {
            return new String[0];
        }

        return val.split("\\|\\|");
    }

    public String[] getSaveStreamServers() {
        String val = syncPreferences.getString("saveStreamServers", "");
        if (val.isEmpty()) {
            return new String[0];
        }

        return val.split(",");
    }

    public Boolean getCameraUploadProgressEnabled() {
        return syncPreferences.getBoolean("cameraUploadProgress", false);
    }

    public Boolean getDownloadProgressEnabled() {
        return Boolean.valueOf(syncPreferences.getString("downloadProgressEnabled","false"));
    }

    /**
     * Returns the raw stored string, or null when the key is unset, without parsing it to a
     * boolean.
     */
    public String getBackgroundVideoEnabled() {
        return syncPreferences.getString("backgroundVideo", null);
    }

    public boolean getRefreshRateSwitchingEnabled() {
        return Boolean.valueOf(syncPreferences.getString("enableRefreshRateSwitching", "false"));
    }

    public boolean getResolutionSwitchingEnabled() {
        return Boolean.valueOf(syncPreferences.getString("enableResolutionSwitching", "false"));
    }

    /**
     * Falls back to a default SubtitleStyles when the JSON is missing, fails to parse (the error
     * is logged) or deserializes to null, so callers never receive null.
     */
    public SubtitleStyles getSubtitleStyles() {
        String json = syncPreferences.getString("localplayersubtitleappearance3", "");

        SubtitleStyles styles = null;
        try {
            styles = jsonSerializer.DeserializeFromString(json, SubtitleStyles.class);
        } catch (Exception e) {
            logger.ErrorException("Error deserializing subtitle styles", e);
        }

        if (styles == null) {
            styles = new SubtitleStyles();
        }

        return styles;
    }

    /**
     * The length is stored as a string of milliseconds. A non-numeric value keeps the 10000
     * default, so "5000" gives 5000 and "abc" gives 10000.
     */
    public long getSkipForwardLength() {
        String value = syncPreferences.getString("skipForwardLength", "10000");
        Long ms = 10000L;

        try {
            ms = Long.parseLong(value);
        } catch (NumberFormatException e) {

        }

        return ms;
    }

    /**
     * Uses the same parsing and the same 10000 ms fallback as getSkipForwardLength.
     */
    public long getSkipBackLength() {
        String value = syncPreferences.getString("skipBackLength", "10000");
        Long ms = 10000L;

        try {
            ms = Long.parseLong(value);
        } catch (NumberFormatException e) {

        }

        return ms;
    }

    /**
     * Looks up a per-id key with a "premiere-" prefix, so id "abc" reads key "premiere-abc". Only
     * a stored "true" (case ignored) returns true.
     */
    public boolean hasPremiereStatus(String id) {
        id = "premiere-" + id;
        String value = syncPreferences.getString(id, "false");
        return Boolean.parseBoolean(value);
    }

    /**
     * Always stores a string, so a key later read with getBoolean must be written only through its
     * typed setter. The old value is read before the write so that the camera-upload broadcast can
     * carry both the old and the new list.
     */
    @JavascriptInterface
    public void set(String name, String value) {
        String oldValue = syncPreferences.getString(name, "");
        syncPreferences.edit().putString(name, value).apply();

        if ("cameraUploadServers".equals(name)) {
            Intent intent = new Intent("com.zendenex.app.ACTION_CAMERA_UPLOAD_CHANGED");
            // A key that was never set gives "", which splits into a one-element array holding an
            // empty string.
            intent.putExtra("oldValue", oldValue.split(","));
            // A null new value is split as "" so that the broadcast still carries an array.
            if (value == null) {
                value = "";
            }
            intent.putExtra("newValue", value.split(","));
            broadcastManager.sendBroadcast(intent);

        } else if ("localplayersubtitleappearance3".equals(name)) {
            Intent intent = new Intent(ACTION_SUBTITLE_PREFERENCES_CHANGED);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public void remove(String name) {
        syncPreferences.edit().remove(name).apply();
    }

    @JavascriptInterface
    public void setSyncOnlyOnWifi(boolean value) {
        syncPreferences.edit().putBoolean("syncOnlyOnWifi", value).apply();
    }

    @JavascriptInterface
    public void setSyncWhenRoaming(boolean value) {
        syncPreferences.edit().putBoolean("syncWhenRoaming", value).apply();
    }

    @JavascriptInterface
    public void setSyncPath(String value) {
        syncPreferences.edit().putString("syncPath", value).apply();
    }

    @JavascriptInterface
    public void clearSyncPath() {
        syncPreferences.edit().remove("syncPath").apply();
    }

    @JavascriptInterface
    public void setCameraUploadProgressEnabled(boolean value) {
        syncPreferences.edit().putBoolean("cameraUploadProgress", value).apply();
    }

    @JavascriptInterface
    public void setRefreshRateSwitchingEnabled(boolean value) {
        syncPreferences.edit().putString("enableRefreshRateSwitching", String.valueOf(value)).apply();
    }

    public void setSyncActive(boolean value) {
        syncPreferences.edit().putBoolean("syncActive", value).apply();
    }

    public void setHasDownloaded(boolean value) {
        syncPreferences.edit().putBoolean("hasDownloaded", value).apply();
    }

    /**
     * Moves the "acurls1" entry from the default preferences into the "Sync" file the first time a
     * value is found there. commit() writes the copy synchronously before the old entry is
     * cleared. Putting null removes the old key, so later calls skip the move. With a null
     * context, only the "Sync" copy is read.
     */
    public String getAcceptedCertificates(Context context) {
        if (context != null) {
            SharedPreferences androidUiPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String oldAcurls = androidUiPreferences.getString("acurls1", null);
            if (oldAcurls != null) {
                syncPreferences.edit().putString("acurls1", oldAcurls).commit();
                androidUiPreferences.edit().putString("acurls1", null).apply();
            }
        }

        return syncPreferences.getString("acurls1", "");
    }

    public void setAcceptedCertificates(String value) {
        syncPreferences.edit().putString("acurls1", value).apply();
    }

    public String getLastPlayedQueue() {
        return syncPreferences.getString("lastPlayedQueue", "");
    }

    public void setLastPlayedQueue(String lastPlayedData) {
        syncPreferences.edit().putString("lastPlayedQueue", lastPlayedData).apply();
    }

    public boolean getHasRequestedNotificationPermission() {
        return syncPreferences.getBoolean("hasRequestedNotificationPermission", false);
    }

    public void setHasRequestedNotificationPermission(boolean hasRequested) {
        syncPreferences.edit().putBoolean("hasRequestedNotificationPermission", hasRequested).apply();
    }
}
