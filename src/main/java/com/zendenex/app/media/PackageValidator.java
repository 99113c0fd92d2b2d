package com.zendenex.app.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Decides which apps may browse the media library: this app, the system, the car and Wear
 * companion apps and the Google app (assistant and voice search). Any other caller is refused.
 */
public class PackageValidator {

    private static final String GOOGLE_SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";

    private final String ownPackageName;

    public PackageValidator(Context context) {
        ownPackageName = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // The app itself and the system are always allowed.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }

        if (callingPackage == null) {
            return false;
        }

        boolean knownPackage = ownPackageName.equals(callingPackage)
                || CarHelper.isValidCarPackage(callingPackage)
                || WearHelper.isValidWearCompanionPackage(callingPackage)
                || GOOGLE_SEARCH_PACKAGE.equals(callingPackage);

        if (!knownPackage) {
            return false;
        }

        // A known package name only counts when it really belongs to the calling uid.
        try {
            return context.getPackageManager().getPackageUid(callingPackage, 0) == callingUid;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
