/*
 * Reads one color attribute from the theme the app declares in its manifest, falling back to a
 * given color when the theme lacks it.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {
    public static int getThemeColor(Context context, int id, int defaultColor) {

        Resources.Theme theme;
        int color = 0;
        String packageName = context.getPackageName();

        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(packageName, 0);
            // Applies the application theme to a fresh package context, so the attribute resolves
            // against that theme rather than whatever theme the passed context carries.
            packageContext.setTheme(applicationInfo.theme);
            theme = packageContext.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[]{id});
            color = ta.getColor(0, defaultColor);
            ta.recycle();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, the result is 0, not defaultColor.
        return color;
    }
}
