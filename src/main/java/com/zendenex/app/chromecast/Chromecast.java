package com.zendenex.app.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Chromecast {

    /**
     * Throws ClassNotFoundException when the cast framework cannot be used here: Google Play
     * services are missing, or the framework fails to start.
     */
    public static CastContext getCastContext(Context context) throws ClassNotFoundException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new ClassNotFoundException("Google Play services are not available");
        }

        try {
            return CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            throw new ClassNotFoundException("The cast framework could not be started", e);
        }
    }
}
