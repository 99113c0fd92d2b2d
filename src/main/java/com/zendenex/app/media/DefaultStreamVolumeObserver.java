/*
 * Reports the music stream volume as a percentage whenever it changes. start registers a
 * ContentObserver on all Settings.System URIs, including descendants, and then checks the volume
 * once. Every settings change re-reads the volume, but only a change in the raw index is reported.
 * lastStreamVolume starts at the -1 sentinel and is reset to it by stop, so the first check after
 * each start always notifies. The observer's Handler is created during construction, so the
 * constructing thread must have a Looper.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public abstract class DefaultStreamVolumeObserver {

    private final Context context;
    private final AudioManager audioManager;

    public abstract void onVolumeChanged(int value, int max);


    /**
     * Raw stream index from the last notification, or -1 when none has been sent since
     * construction or stop.
     */
    private int lastStreamVolume;

    public DefaultStreamVolumeObserver(Context context) {
        this.context = context;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.lastStreamVolume = -1;
    }

    public final void start() {
        context.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);
        updateVolumeAndNotifyIfChanged();
    }

    public final void stop() {
        context.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        this.lastStreamVolume = -1;
    }

    private int getStreamVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void updateVolumeAndNotifyIfChanged() {
        final int streamVolume = getStreamVolume();
        // Compares raw indices, so settings changes that leave the music volume alone produce no
        // callback.
        if (lastStreamVolume != streamVolume) {
            lastStreamVolume = streamVolume;
            // Example: index 7 with a device max of 15 gives 7 * 6.667 = 46.7, rounded to 47; the
            // max argument is always 100, not the device max.
            onVolumeChanged(Math.round(streamVolume * (100F / getMaxVolume())), DEFAULT_VOLUME_MAX);
        }
    }

    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateVolumeAndNotifyIfChanged();
        }
    };

    /**
     * Same percentage conversion as the notification, but it does not touch lastStreamVolume.
     */
    public final int getVolume() {
        return Math.round(getStreamVolume() * (100F / getMaxVolume()));
    }

    /**
     * Raw device maximum for the music stream, which is the divisor in both percentage
     * conversions.
     */
    public final int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // Default video volume level
    private static final int DEFAULT_VOLUME_MAX = 100;
}
