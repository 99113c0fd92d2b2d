/*
 * Extends Playback for backends that also supply a volume provider and take playback reports from
 * an Intent.
 */
package com.zendenex.app.media;

import android.content.Intent;

import androidx.media.VolumeProviderCompat;

public interface RemotePlayback extends Playback {
    VolumeProviderCompat getVolumeProvider();
    void reportPlayback(Intent intent);
    void reportPlaybackStopped();
}
