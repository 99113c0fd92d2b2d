package com.zendenex.app;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output plays in real time: Robolectric's AudioTrack counts every written frame
 * as played at once, so a stream would run to its end at once. Here the playback head follows the
 * clock while the track plays. Use with {@code @Config(shadows = RealTimeAudioTrack.class)}.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long playingSinceMs = -1;

    @Override
    @Implementation
    protected void play() {
        super.play();
        playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        Shadow.directlyOn(track, AudioTrack.class, "pause");
        playedMs = elapsedMs();
        playingSinceMs = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (playingSinceMs >= 0) {
            playingSinceMs = SystemClock.uptimeMillis();
        }
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), elapsedMs() * track.getSampleRate() / 1000);
    }

    private long elapsedMs() {
        return playedMs + (playingSinceMs < 0 ? 0 : SystemClock.uptimeMillis() - playingSinceMs);
    }
}
