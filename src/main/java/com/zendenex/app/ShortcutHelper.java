/*
 * Lets script in a WebView replace or clear the app's launcher shortcuts. setAppShortcuts turns a
 * JSON array into dynamic shortcuts that each reopen MainActivity with the shortcut's id, and
 * clearAppShortcuts removes them all. Both methods do nothing below API 25, where ShortcutManager
 * is unavailable.
 */
package com.zendenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.zendenex.app.model.serialization.IJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHelper {

    private Context mContext;
    private IJsonSerializer jsonSerializer;

    public ShortcutHelper(Context context, IJsonSerializer jsonSerializer) {
        this.mContext = context;
        this.jsonSerializer = jsonSerializer;
    }

    @JavascriptInterface
    public void setAppShortcuts(String json) {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){ return; }

        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        // The serializer is handed the array class, so the JSON must be an array of shortcut
        // objects.
        AppShortcutInfo[] shortcutInfo = jsonSerializer.DeserializeFromString(json, new AppShortcutInfo[0].getClass());

        List<ShortcutInfo> dynamicShortcuts = new ArrayList<>();


        for(AppShortcutInfo info : shortcutInfo) {

            // MainActivity receives action ACTION_APPSHORTCUT with the extra shortcutid holding
            // the same id the shortcut is registered under.
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setAction("ACTION_APPSHORTCUT");
            intent.putExtra("shortcutid", info.getId());

            // Every shortcut gets the app's own icon drawable; the Icon value from the JSON is not
            // read here.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(mContext, info.getId())
                    .setShortLabel(info.getLabel())
                    .setLongLabel(info.getLongLabel())
                    .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                    .setIntent(intent)
                    .build();
            dynamicShortcuts.add(shortcut);
        }

        // setDynamicShortcuts replaces the whole dynamic set, so shortcuts absent from this call
        // disappear and an empty array clears them all.
        shortcutManager.setDynamicShortcuts(dynamicShortcuts);
    }

    @JavascriptInterface
    public void clearAppShortcuts() {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){ return; }

        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
    }


    /**
     * Holds one parsed shortcut entry; only Id, Label and LongLabel feed the built shortcut.
     */
    private class AppShortcutInfo {

        public String Icon;
        public String Label;
        public String LongLabel;
        public String Id;

        public String getIcon() {
            return Icon;
        }

        public String getId() {
            return Id;
        }

        public String getLabel() {
            return Label;
        }

        public String getLongLabel() {
            return LongLabel;
        }

        public void setIcon(String value) {
            Icon = value;
        }

        public void setId(String value) {
            Id = value;
        }

        public void setLabel(String value) {
            Label = value;
        }

        public void setLongLabel(String value) {
            LongLabel = value;
        }
    }
}
