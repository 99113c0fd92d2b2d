/*
 * Checks, under Robolectric, how the media bridge and service read the page's command arguments,
 * map repeat modes both ways, throttle progress reports to the server, and accept or refuse sleep
 * timer settings. Most tests start the shared static host from AudioPlaybackTest and drive it with
 * its helpers: command and bridge calls go in, and until or runFor advance time and poll. Results
 * are read back from what the page was sent (sent, lastSent), from player state, or from the
 * reports the test server recorded. The repeat-mode test only calls static mappings, and the
 * progress test builds its own report manager.
 */
package com.zendenex.app.media;

import static com.zendenex.app.TestSupport.await;
import static com.zendenex.app.media.AudioPlaybackTest.apiClient;
import static com.zendenex.app.media.AudioPlaybackTest.bridge;
import static com.zendenex.app.media.AudioPlaybackTest.closeHost;
import static com.zendenex.app.media.AudioPlaybackTest.command;
import static com.zendenex.app.media.AudioPlaybackTest.controller;
import static com.zendenex.app.media.AudioPlaybackTest.inOneSecond;
import static com.zendenex.app.media.AudioPlaybackTest.items;
import static com.zendenex.app.media.AudioPlaybackTest.lastSent;
import static com.zendenex.app.media.AudioPlaybackTest.server;
import static com.zendenex.app.media.AudioPlaybackTest.musicVolume;
import static com.zendenex.app.media.AudioPlaybackTest.play;
import static com.zendenex.app.media.AudioPlaybackTest.playlist;
import static com.zendenex.app.media.AudioPlaybackTest.runFor;
import static com.zendenex.app.media.AudioPlaybackTest.sent;
import static com.zendenex.app.media.AudioPlaybackTest.startHost;
import static com.zendenex.app.media.AudioPlaybackTest.state;
import static com.zendenex.app.media.AudioPlaybackTest.timePos;
import static com.zendenex.app.media.AudioPlaybackTest.title;
import static com.zendenex.app.media.AudioPlaybackTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zendenex.app.RealTimeAudioTrack;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.session.ProgressEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The rules audio playback rests on: how the page's command arguments are read, the repeat modes,
 * the throttling of progress reports and the sleep timer's modes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeAudioTrack.class, AudioPlaybackTest.WavMetadataRetriever.class})
public class PlaybackRulesTest {

    @After
    public void tearDown() {
        // Only tests that called startHost leave a host to close; the pure mapping test starts
        // none.
        if (AudioPlaybackTest.host != null) {
            closeHost();
        }
    }

    @Test
    public void commandArgumentsAreRoundedScaledAndClampedAndBadOnesChangeNothing() throws Exception {
        startHost();
        // Pausing first keeps the position where setposition puts it, so the exact-position checks
        // below are not disturbed by playback moving on.
        play(0, "300", "301", "302");
        command("pause", null);
        until("paused", () -> state() == PlaybackStateCompat.STATE_PAUSED);

        // The argument is rounded, not truncated: 1234.6 becomes 1235, not 1234.
        command("setposition", "1234.6");
        until("at the rounded position", () -> timePos() == 1235);
        // A non-numeric position is ignored; runFor gives it time to take effect before checking
        // that nothing moved.
        command("setposition", "soon");
        runFor(300);
        assertEquals(1235, timePos());

        // The music stream goes from 0 to 15.
        command("setvolume", "42.6");
        // 42.6 rounds to 43 percent, and 43 * 15 / 100 = 6.45, which becomes 6.
        until("43 % of 15, truncated", () -> musicVolume() == 6);
        // 150 percent is held at 100 percent, the stream's top of 15.
        command("setvolume", "150");
        until("clamped to the maximum", () -> musicVolume() == 15);
        command("setvolume", "-20");
        until("clamped to 0", () -> musicVolume() == 0);
        // Unmuting from 0 restores half the range: 15 / 2 = 7.5, which becomes 7.
        command("setmute", "false");
        until("unmuted to half", () -> musicVolume() == 7);
        // An unreadable volume leaves the level at 7.
        command("setvolume", "loud");
        runFor(300);
        assertEquals(7, musicVolume());

        // Indexes are zero-based, so 2 is the third queued item.
        command("playatindex", "2");
        until("third track", () -> "Noon Glare".equals(title()));
        // "1.0" is not taken as index 1; the title stays on the third track.
        command("playatindex", "1.0");
        runFor(300);
        assertEquals("Noon Glare", title());
        // A negative index lands on the first item rather than being refused.
        command("playatindex", "-3");
        until("a negative index is the first", () -> "Dawn".equals(title()));
        // The unreadable rate is checked only at the end, where no 'speed' property may have
        // reached the page.
        command("setPlaybackRate", "fast");
        // "TRUE" turns shuffle on, so the match ignores case; "yes" then turns it off.
        command("setShuffle", "TRUE");
        until("shuffled", () -> sent("'shuffle', true"));
        command("setShuffle", "yes");
        until("anything else turns it off", () -> sent("'shuffle', false"));
        runFor(300);
        assertFalse(sent("'speed'"));

        // lastSent looks at the latest repeat-mode message only, since earlier ones stay in the
        // log and would match too; the lower-case name is accepted.
        command("setRepeatMode", "repeatone");
        until("repeat one", () -> lastSent("VlcAudioPlayer.onPropertyChange('repeat-mode'").contains("RepeatOne"));
        // Goes through the media session's transport controls instead of a page command;
        // REPEAT_MODE_GROUP is reported to the page as RepeatAll.
        controller().getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_GROUP);
        until("a group repeats all", () -> lastSent("VlcAudioPlayer.onPropertyChange('repeat-mode'").contains("RepeatAll"));
        command("setRepeatMode", "Sometimes");
        until("anything else repeats nothing", () -> lastSent("VlcAudioPlayer.onPropertyChange('repeat-mode'").contains("RepeatNone"));

        // A command intent without a command, and an item without a stream, which still takes its
        // place in the queue.
        AudioPlaybackTest.host.service.get().onStartCommand(new Intent(MediaService.ACTION_CMD), 0, 0);
        // Renaming the "source" key leaves the item without a stream, yet the queue still grows
        // from three items to four.
        bridge.queueItems(items("302").replace("\"source\":", "\"unused\":"), false);
        until("queued", () -> playlist().size() == 4);
    }

    @Test
    public void repeatModesMapBothWays() {
        // Parsing ignores case, maps any unknown name such as "Shuffle" to REPEAT_MODE_NONE, and
        // throws on null.
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, MediaPlayerBridge.repeatModeStringToPlaybackState("repeatall"));
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, MediaPlayerBridge.repeatModeStringToPlaybackState("RepeatOne"));
        assertEquals(PlaybackStateCompat.REPEAT_MODE_NONE, MediaPlayerBridge.repeatModeStringToPlaybackState("RepeatNone"));
        assertEquals(PlaybackStateCompat.REPEAT_MODE_NONE, MediaPlayerBridge.repeatModeStringToPlaybackState("Shuffle"));
        assertThrows(NullPointerException.class, () -> MediaPlayerBridge.repeatModeStringToPlaybackState(null));

        // The reverse mapping folds REPEAT_MODE_GROUP into RepeatAll, and REPEAT_MODE_INVALID or
        // any other value such as 7 into RepeatNone.
        assertEquals("RepeatAll", MediaPlayerBridge.playbackStateRepeatModeToString(PlaybackStateCompat.REPEAT_MODE_ALL));
        assertEquals("RepeatAll", MediaPlayerBridge.playbackStateRepeatModeToString(PlaybackStateCompat.REPEAT_MODE_GROUP));
        assertEquals("RepeatOne", MediaPlayerBridge.playbackStateRepeatModeToString(PlaybackStateCompat.REPEAT_MODE_ONE));
        assertEquals("RepeatNone", MediaPlayerBridge.playbackStateRepeatModeToString(PlaybackStateCompat.REPEAT_MODE_INVALID));
        assertEquals("RepeatNone", MediaPlayerBridge.playbackStateRepeatModeToString(7));
    }

    @Test
    public void progressReportsFollowAStartAndTimeUpdatesAreThrottled() throws Exception {
        startHost();
        // Item 301 is fetched through the API so the metadata matches what the server knows.
        BaseItemDto dto = await(r -> apiClient.getItem(apiClient.getUserId(), "301", r));
        MediaMetadataCompat item = QueueManager.buildMetadata(dto, apiClient.getAudioStreamUrl(dto, null, null, null, null, null, null, null, 0, false), "");
        // A manager of its own, apart from the host's playback, so only these calls produce
        // reports.
        PlaybackProgressReportManager reports = new PlaybackProgressReportManager(RuntimeEnvironment.getApplication());

        // Sent before any start, so it never shows in the expected list.
        timeUpdate(reports, item, 5000, false);
        reports.reportPlaybackStart(item, 1, 0, 0, null, Collections.singletonList(item), false);
        timeUpdate(reports, item, 10000, false);
        // Only 1 s after the 10 s update that was sent, and it is dropped; the paused one at 30 s,
        // 20 s later, goes through.
        timeUpdate(reports, item, 11000, false);
        timeUpdate(reports, item, 30000, true);
        // Same position as the update just sent, now not paused, and dropped.
        timeUpdate(reports, item, 30000, false);
        // A Pause event is reported, at 31000 ms, which is 310000000 ticks (10000 ticks per ms).
        reports.reportPlaybackProgress(ProgressEvent.Pause, item, 1, 0, 31000, true, 0, 1, PlaybackStateCompat.REPEAT_MODE_NONE, false, null);
        // The first update after the pause event is sent; the one a second later is not.
        timeUpdate(reports, item, 31000, false);
        timeUpdate(reports, item, 32000, false);
        reports.reportPlaybackStop(item, 1, 0, 32000, null, Collections.emptyList(), false);
        // After the stop, updates are dropped until the next start.
        timeUpdate(reports, item, 33000, false);
        reports.reportPlaybackStart(item, 1, 0, 0, null, Collections.singletonList(item), false);
        // Sent although only 1 s after the last update, because the new start begins afresh.
        timeUpdate(reports, item, 33000, false);

        List<String> expected = List.of("Playing 0", "Progress TimeUpdate 100000000", "Progress TimeUpdate 300000000",
                "Progress Pause 310000000", "Progress TimeUpdate 310000000", "Stopped 320000000", "Playing 0", "Progress TimeUpdate 330000000");
        // Waiting for the count and then a further 300 ms lets any extra report arrive, so the
        // equality below also catches reports that should not have been sent.
        until("the reports", () -> server.reports.size() >= expected.size());
        runFor(300);
        List<String> received = new ArrayList<>();
        for (Map<String, Object> report : new ArrayList<>(server.reports)) {
            @SuppressWarnings("unchecked") Map<String, Object> body = (Map<String, Object>) report.get("Body");
            // Each entry reads "Event", then the EventName for Progress reports, then
            // PositionTicks, as in the expected list.
            received.add((report.get("Event") + " " + (report.get("Event").equals("Progress") ? body.get("EventName") + " " : "") + body.get("PositionTicks")));
        }
        assertEquals(expected, received);
    }

    // Only position and paused vary between calls; every other argument is held fixed so the
    // throttling rules decide alone.
    private static void timeUpdate(PlaybackProgressReportManager reports, MediaMetadataCompat item, long positionMs, boolean paused) {
        reports.reportPlaybackProgress(ProgressEvent.TimeUpdate, item, 1, 0, positionMs, paused, true, 0, 1,
                PlaybackStateCompat.REPEAT_MODE_NONE, false, null);
    }

    @Test
    public void sleepTimerTakesKnownModesAndAFutureTimeOnly() throws Exception {
        startHost();
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        // A time one second in the past, serialized the way the page's dates are read back.
        String past = new GsonJsonSerializer().SerializeToString(new Date(System.currentTimeMillis() - 1000));

        // A past time, an AtTime with no time, and an unknown mode are all refused: none of them
        // sends a 'sleep-timer' message to the page. The mode argument carries its JSON quotes.
        bridge.setSleepTimer("\"AtTime\"", past);
        bridge.setSleepTimer("\"AtTime\"", null);
        bridge.setSleepTimer("\"Tomorrow\"", null);
        runFor(300);
        assertFalse(sent("'sleep-timer'"));

        bridge.setSleepTimer("\"AtTime\"", inOneSecond());
        until("the page has the timer", () -> sent("'sleep-timer', '{\"sleepTimerMode\":\"AtTime\""));
        // AfterItem replaces the AtTime timer while keeping a time one second ahead.
        bridge.setSleepTimer("\"AfterItem\"", inOneSecond());
        until("after the item instead", () -> sent("'sleep-timer', '{\"sleepTimerMode\":\"AfterItem\""));
        // 1.5 s passes the one-second mark, yet nothing fires: the replaced AtTime timer is gone
        // and AfterItem does not fire at that time.
        runFor(1500);
        assertFalse(sent("'sleep-timer-fired'"));
        // None takes no time, and the page is told the mode alone.
        bridge.setSleepTimer("\"None\"", null);
        until("none", () -> sent("'sleep-timer', '{\"sleepTimerMode\":\"None\"}'"));
    }
}
