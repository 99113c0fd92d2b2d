/*
 * Drives audio playback end to end: bridge calls made the way the page makes them, MediaService
 * with its player, the media session and notification, and the reports and user data kept by a
 * StandInServer. Each test starts a fresh AppHost, signs in and subscribes to the local broadcasts
 * the service sends to the page, so messages collects every JavaScript line and command in order.
 * Tests act through MediaPlayerBridge, media buttons or session transport controls, then wait with
 * until. until moves the main looper on in 20 ms slices, delivers the service's start intents and
 * checks its condition between steps.
 */
package com.zendenex.app.media;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static com.zendenex.app.TestSupport.await;
import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenex.app.AppHost;
import com.zendenex.app.MainActivity;
import com.zendenex.app.R;
import com.zendenex.app.RealTimeAudioTrack;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.chromecast.Chromecast;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.logging.NullLogger;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.data.database.AndroidLocalDatabase;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Audio playback from the page's bridge through the media service, ExoPlayer and the media
 * session to the stand-in server. The host plays audio in real time and runs the platform's media
 * session service; the test moves the main looper's clock on in small steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTimeAudioTrack.class, AudioPlaybackTest.WavMetadataRetriever.class})
public class AudioPlaybackTest {

    // These are static so the static helpers can reach them; startHost replaces all four for every
    // test.
    static StandInServer server;
    static AppHost host;
    static ApiClient apiClient;
    static MediaPlayerBridge bridge;
    /** What the app sent the page: JavaScript, and commands as "command name". */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @After
    public void tearDown() {
        closeHost();
    }

    static void startHost() throws Exception {
        server = StandInServer.start(0);
        host = new AppHost();
        apiClient = signIn(server);
        bridge = (MediaPlayerBridge) host.bridges().get("MediaPlayerBridge");
        // messages is static and outlives a test, so it is cleared here so that nothing from an
        // earlier test counts in sent().
        messages.clear();
        IntentFilter filter = new IntentFilter(MediaService.ACTION_SEND_MESSAGE);
        filter.addAction(MediaService.ACTION_SEND_COMMAND);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with a "command" extra is recorded as "command " plus the command's
                // name, any other as its "message" extra; that extra may be null, which sent and
                // lastSent skip.
                messages.add(intent.hasExtra("command") ? "command " + intent.getStringExtra("command") : intent.getStringExtra("message"));
            }
        }, filter);
    }

    static void closeHost() {
        host.close();
        server.stop();
        host = null;
    }

    @Test
    public void audioQueuePlaysFromItsStartIndexInTheForegroundAndTellsPageAndSession() throws Exception {
        // Playback starts at index 1 of three items.
        play(1, "300", "301", "302");

        // A position above 500 ms shows the stream is really advancing, not just announced.
        until("the stream plays", () -> timePos() > 500);
        assertTrue(sent("VlcAudioPlayer.onPropertyChange('playlist-pos', 1);"));
        // The page hears position 1 and never 0, so playback starts at the requested index instead
        // of moving there from the first item.
        assertFalse(sent("VlcAudioPlayer.onPropertyChange('playlist-pos', 0);"));
        assertTrue(sent("VlcAudioPlayer.onPropertyChange('duration', 30000);"));
        assertEquals(3, playlist().size());
        assertEquals(STATE_PLAYING, state());
        assertEquals("Morning Tide", title());
        assertEquals("Aurora Lane", controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        until("the album art", () -> controller().getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null);
        // host.service holds the running MediaService; its shadow shows the last notification put
        // in the foreground and whether the service has left the foreground.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals("Morning Tide", String.valueOf(NotificationCompat.getContentTitle(notification)));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void transportCommandsChangeThePlaybackAndThePageAndSessionSeeIt() throws Exception {
        play(0, "300", "301", "302");

        command("pause", null);
        until("paused", () -> state() == STATE_PAUSED && sent("'pause', true"));
        command("setposition", "20000");
        until("seeked", () -> sent("'time-pos', 20000)"));
        // seekRelative counts from the current position: 20000 - 5000 gives the 15000 awaited
        // below.
        bridge.seekRelative(-5000);
        until("seeked back", () -> sent("'time-pos', 15000)"));
        command("unpause", null);
        until("playing", () -> state() == STATE_PLAYING && sent("'pause', false"));
        command("playpause", null);
        until("paused by playpause", () -> state() == STATE_PAUSED);
        command("playpause", null);
        until("playing by playpause", () -> state() == STATE_PLAYING);

        command("nexttrack", null);
        until("next track", () -> sent("'playlist-pos', 1)") && "Morning Tide".equals(title()));
        command("prevtrack", null);
        until("previous track", () -> "Dawn".equals(title()));
        command("playatindex", "2");
        until("third track", () -> sent("'playlist-pos', 2)") && "Noon Glare".equals(title()));

        command("setRepeatMode", "RepeatAll");
        until("repeat all", () -> sent("'repeat-mode', 'RepeatAll'"));
        command("setShuffle", "true");
        until("shuffled", () -> sent("'shuffle', true") && controller().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);
        command("setShuffle", "false");
        until("in order", () -> sent("'shuffle', false") && controller().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_NONE);
        command("setPlaybackRate", "1.5");
        until("faster", () -> sent("'speed', 1.5"));

        command("setvolume", "50");
        // Half volume puts the music stream on step 7, and the page is told 47 rather than the 50
        // it asked for.
        until("half volume", () -> musicVolume() == 7 && sent("notifyVolumeChange(47, true)"));
        bridge.volumeUp();
        // volumeUp moves one step, from 7 to 8, and the page is told 53.
        until("louder", () -> musicVolume() == 8 && sent("notifyVolumeChange(53, true)"));
        bridge.volumeDown();
        until("quieter", () -> musicVolume() == 7);
        command("setmute", "true");
        until("muted", () -> musicVolume() == 0 && sent("notifyVolumeChange(0, true)"));

        command("stop", "false");
        // With "false", stop ends playback but keeps the player: the state is STOPPED, the page
        // gets 'ended' and the playlist is empty. stop with true then destroys the player, leaving
        // no state and a 'shutdown' event.
        until("stopped, player kept", () -> state() == STATE_STOPPED && sent("onEvent('ended')") && playlist().isEmpty());
        assertTrue(bridge.stop("exoaudioplayer", true));
        until("player destroyed", () -> state() == STATE_NONE && sent("onEvent('shutdown')"));
    }

    @Test
    public void queueCommandsChangeThePlaylistAndItsEndsMoveOnAndStop() throws Exception {
        play(0, "300", "301", "302");
        // playlist() builds a new list each time, so this copy of the first order stays fixed as
        // the reference for every later expected order.
        List<String> queue = playlist();

        // Moving index 0 to 2 turns [a, b, c] into [b, c, a]; removing index 0 then leaves [c, a].
        bridge.movePlaylistItem(0, 2);
        until("moved", () -> playlist().equals(List.of(queue.get(1), queue.get(2), queue.get(0)))
                && sent("onPlaylistItemMoved('" + queue.get(0) + "','2')"));
        bridge.removePlaylistItem(0);
        until("removed", () -> playlist().equals(List.of(queue.get(2), queue.get(0))) && sent("onPlaylistItemRemoved('" + queue.get(1) + "')"));
        // false appends at the end, giving [c, a, x].
        bridge.queueItems(items("310"), false);
        until("appended", () -> playlist().size() == 3);
        String appended = playlist().get(2);
        // true queues the items next, after the playing item a at index 1, so the new item takes
        // index 2 and x moves to index 3.
        bridge.queueItems(items("320"), true);
        until("queued next", () -> playlist().size() == 4 && playlist().get(1).equals(queue.get(0)) && playlist().get(3).equals(appended));

        command("setposition", "23500");
        // Seeking close to the end lets the playing track finish and move on to the next item,
        // Platform Four.
        until("the track's end moves to the next", () -> "Platform Four".equals(title()) && sent("onEvent('ended')"));
        command("playatindex", "3");
        until("last track", () -> "Lanterns".equals(title()));
        command("setposition", "25500");
        // On the last item, reaching its end stops the queue rather than wrapping round.
        until("the queue's end stops", () -> state() == STATE_STOPPED);

        // destroyVlc returns false here, yet the player is still torn down.
        assertFalse(bridge.destroyVlc("exoaudioplayer"));
        until("destroyed", () -> state() == STATE_NONE && sent("onEvent('shutdown')"));
    }

    @Test
    public void sleepTimerTellsThePageInTheForegroundAndPausesInTheBackground() throws Exception {
        play(0, "300", "301");
        // The process comes to the foreground and goes to the background, as the platform reports it.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ProcessLifecycleOwner's lifecycle is a LifecycleRegistry, so the test can send the
        // process events itself.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);

        // The mode is passed as a JSON string with its quotes, and the time as a date written by
        // the app's serializer.
        bridge.setSleepTimer("\"AtTime\"", inOneSecond());
        until("the page has the timer", () -> sent("'sleep-timer', '{\"sleepTimerMode\":\"AtTime\""));
        // In the foreground the timer only tells the page that it fired and that the mode is back
        // to None; playback goes on.
        until("fired", () -> sent("onEvent('sleep-timer-fired')") && sent("'sleep-timer', '{\"sleepTimerMode\":\"None\"}'"));
        assertEquals(STATE_PLAYING, state());

        bridge.setSleepTimer("\"AtTime\"", inOneSecond());
        // Setting None straight after AtTime cancels the pending timer.
        bridge.setSleepTimer("\"None\"", null);
        runFor(100);
        messages.clear();
        // The first 100 ms let the cancellation settle before messages are cleared. Then 1500 ms
        // of clock, in 75 steps of 20 ms, pass the moment the timer would have fired.
        runFor(1500);
        assertFalse(sent("onEvent('sleep-timer-fired')"));

        // From here the process is in the background, where the timer acts on playback itself.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        bridge.setSleepTimer("\"AfterItem\"", null);
        until("the page has the timer", () -> sent("'sleep-timer', '{\"sleepTimerMode\":\"AfterItem\"}'"));
        command("setposition", "23500");
        // Seeking near the track's end triggers AfterItem: the next item loads and is paused at
        // once.
        until("paused at the next item", () -> "Morning Tide".equals(title()) && state() == STATE_PAUSED);

        command("unpause", null);
        until("playing", () -> state() == STATE_PLAYING);
        bridge.setSleepTimer("\"AtTime\"", inOneSecond());
        until("paused at the time", () -> state() == STATE_PAUSED);
        // At the set time in the background playback pauses, and the page gets no fired event.
        assertFalse(sent("onEvent('sleep-timer-fired')"));
    }

    @Test
    public void theServerReceivesStartProgressAndStopOfAPlayedItem() throws Exception {
        String items = items("300", "301");
        // The play session id comes from the PlaySessionId query parameter of the first item's
        // stream URL, and the reports must carry that same id.
        String playSession = Uri.parse(JsonParser.parseString(items).getAsJsonArray().get(0).getAsJsonObject().get("source").getAsString())
                .getQueryParameter("PlaySessionId");
        play(items, 0);

        until("start", () -> !reports("Playing").isEmpty());
        assertEquals(playSession, reports("Playing").get(0).get("PlaySessionId"));
        // Progress reports are told apart by EventName: TimeUpdate while playing, Pause after a
        // pause.
        until("progress while playing", () -> reports("Progress").stream().anyMatch(r -> "TimeUpdate".equals(r.get("EventName")) && r.get("IsPaused").equals(false)));
        command("pause", null);
        until("progress on pause", () -> reports("Progress").stream().anyMatch(r -> "Pause".equals(r.get("EventName")) && r.get("IsPaused").equals(true)));

        // Moved in the queue, the item still reports where it is.
        bridge.movePlaylistItem(0, 1);
        command("setposition", "23000");
        command("unpause", null);
        until("stop at its end", () -> !reports("Stopped").isEmpty());
        Map<String, Object> stopped = reports("Stopped").get(0);
        assertEquals(playSession, stopped.get("PlaySessionId"));
        // 23000 ms is 230,000,000 ticks at 10,000 ticks per ms, the scale seen in the remote test,
        // where seekTo(12000) becomes 120000000. So the stop report at the track's end must be at
        // least that far.
        assertTrue(((Number) stopped.get("PositionTicks")).longValue() >= 230_000_000L);
        // Playing to the end also marks item 300 as played on the server.
        assertEquals(true, server.userData("300").get("Played"));
    }

    @Test
    public void mediaSessionTakesButtonsAndCustomActionsAndResumesTheLastQueue() throws Exception {
        // Starting at index 1, the next button lands on the third item, Noon Glare.
        play(1, "300", "301", "302");

        // button() delivers a key-down through MediaButtonReceiver, as a system button press
        // would.
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        until("paused by the button", () -> state() == STATE_PAUSED);
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        until("playing by the button", () -> state() == STATE_PLAYING);
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        until("next by the button", () -> "Noon Glare".equals(title()));

        MediaControllerCompat.TransportControls controls = controller().getTransportControls();
        // Before the action the favourite icon is the outline one; afterwards both the server and
        // the icon show the item as a favourite.
        assertEquals(R.drawable.ic_baseline_favorite_border_24, customActionIcon("com.zendenex.app.FAVORITE"));
        controls.sendCustomAction("com.zendenex.app.FAVORITE", new Bundle());
        until("favourite", () -> server.userData("302").get("IsFavorite").equals(true)
                && customActionIcon("com.zendenex.app.FAVORITE") == R.drawable.ic_baseline_favorite_24);
        controls.sendCustomAction("com.emby.setrepeat", new Bundle());
        until("repeat all", () -> sent("'repeat-mode', 'RepeatAll'") && customActionIcon("com.emby.setrepeat") == R.drawable.ic_repeat_on_24);
        controls.sendCustomAction("com.emby.shuffle", new Bundle());
        until("shuffled", () -> sent("'shuffle', true") && customActionIcon("com.emby.shuffle") == R.drawable.ic_shuffle_on_black_24dp);
        controls.sendCustomAction("com.emby.shuffle", new Bundle());
        until("in order", () -> sent("'shuffle', false"));

        controls.stop();
        // After stop the session has no state, but the last queue is kept: the play/pause button
        // restarts it on the same item with all three entries.
        until("stopped", () -> state() == STATE_NONE);
        // Clearing here means the start-file awaited next can only come from the resumed queue.
        messages.clear();
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        until("the last queue plays again", () -> sent("onEvent('start-file')") && "Noon Glare".equals(title()) && playlist().size() == 3);

        // Sending the notification's delete intent, as dismissing it would, stops playback and
        // takes the service out of the foreground.
        shadowOf(host.service.get()).getLastForegroundNotification().deleteIntent.send();
        until("dismissing the notification stops", () -> state() == STATE_NONE && shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void remotePlaybackTakesThePageReportsAndSendsItTheTransportControls() throws Exception {
        // MainActivity is reached through the host's bridge map, where it takes the page's reports
        // of a remote player.
        MainActivity main = (MainActivity) host.bridges().get("MainActivity");
        // setPlayback with false makes the media session a remote one.
        main.setPlayback(false, "browser-player");
        until("remote", () -> controller().getPlaybackInfo().getPlaybackType() == MediaControllerCompat.PlaybackInfo.PLAYBACK_TYPE_REMOTE);

        // The item is 310, lasting 26000 ms, at 5000 ms and volume 40. The first false is the
        // pause flag, as the next report's true shows.
        main.reportRemotePlayback("310", "Lanterns", "The Night Ferries", null, false, true, 5000, 26000, 40);
        until("the report's item and state", () -> "Lanterns".equals(title()) && state() == STATE_PLAYING
                && controller().getPlaybackState().getPosition() >= 5000 && controller().getPlaybackInfo().getCurrentVolume() == 40);
        assertEquals("The Night Ferries", controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(26000, controller().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        main.reportRemotePlayback("310", "Lanterns", "The Night Ferries", null, true, true, 6000, 26000, 40);
        until("paused", () -> state() == STATE_PAUSED && controller().getPlaybackState().getPosition() == 6000);

        MediaControllerCompat.TransportControls controls = controller().getTransportControls();
        controls.play();
        controls.skipToNext();
        controls.seekTo(12000);
        controller().setVolumeTo(30, 0);
        controller().adjustVolume(AudioManager.ADJUST_RAISE, 0);
        // Transport controls become page commands: seekTo(12000) becomes seek(120000000), that is
        // 12000 ms times 10,000 ticks per ms; setVolumeTo(30) passes 30 through; a raise becomes
        // volumeup.
        until("commands to the page", () -> sent("command play") && sent("command nexttrack") && sent("playbackManager.seek(120000000)")
                && sent("playbackManager.setVolume(30)") && sent("command volumeup"));

        // Without Google Play services there is no cast session: the cast player drops what it gets.
        assertEquals("Google Play services are not available",
                assertThrows(ClassNotFoundException.class, () -> Chromecast.getCastContext(host.main())).getMessage());
        // With the cast player selected and no cast session, the pause below is dropped. runFor
        // gives the switch time to settle, and the clear removes older messages so the check sees
        // only what follows.
        main.setPlayback(false, "chromecast");
        runFor(300);
        messages.clear();
        controls.pause();
        runFor(300);
        assertFalse(sent("command pause"));
        main.setPlayback(false, "browser-player");
        runFor(300);
        // Back on the browser player, the same pause reaches the page again.
        controls.pause();
        until("the default remote player again", () -> sent("command pause"));

        main.reportRemotePlaybackStopped();
        until("remote stopped", () -> state() == STATE_NONE);
        main.setPlayback(true, null);
        // Once the remote player stops the session has no state, and setPlayback(true, null)
        // returns it to local playback.
        until("local", () -> controller().getPlaybackInfo().getPlaybackType() == MediaControllerCompat.PlaybackInfo.PLAYBACK_TYPE_LOCAL);
    }

    @Test
    public void aStreamOfASaveStreamServerIsSavedIntoTheLibrary() throws Exception {
        // Robolectric's StatFs for the root now reports 1000 blocks, 500 of them free and 500
        // available, so storage queries made while saving see room.
        ShadowStatFs.registerStats("/", 1000, 500, 500);
        assertFalse(bridge.streamAndSaveEnabled(server.serverId()));
        ((AppSettings) host.bridges().get("AppSettings")).set("saveStreamServers", server.serverId());
        assertTrue(bridge.streamAndSaveEnabled(server.serverId()));

        play(items("301"), 0);
        // Seeking to 29000 ms brings the track close to its end.
        command("setposition", "29000");
        AndroidLocalDatabase library = new AndroidLocalDatabase(host.main(), new NullLogger());
        // Room is read off the main thread.
        BooleanSupplier inLibrary = () -> CompletableFuture.supplyAsync(() -> library.getLocalPathForLibraryItem(server.serverId(), "301")).join() != null;
        // Saved means two things: the local library has a path for item 301, and the server lists
        // its sync job item as Transferred.
        until("saved", () -> inLibrary.getAsBoolean()
                && server.syncJobItems().stream().anyMatch(j -> j.get("ItemId").equals("301") && j.get("Status").equals("Transferred")));
        String path = CompletableFuture.supplyAsync(() -> library.getLocalPathForLibraryItem(server.serverId(), "301")).join();
        // 44 + 2 * 8000 * 30 is 480044 bytes; 44 matches the header size that WavMetadataRetriever
        // reads.
        assertEquals(44 + 2 * 8000 * 30, new File(path).length());
    }

    // The page's part: items as it hands them over (the server's item JSON with the stream URL the
    // app builds and the image URL), its bridge calls and its reports of a remote player.

    static String items(String... ids) throws Exception {
        HashMap<String, String> query = new HashMap<>();
        // The ids are joined with commas into one Ids query, so a single request fetches all the
        // items.
        query.put("Ids", String.join(",", ids));
        ApiClient.GetItemsResponse response = await(r -> apiClient.getItems(apiClient.getUserId(), query, r));
        JsonArray array = new JsonArray();
        for (BaseItemDto item : response.Items) {
            // Each item is written with the app's own serializer, so the JSON has the field names
            // and formats the app reads back; it then gets the two fields the page adds, source
            // and image.
            JsonObject json = JsonParser.parseString(new GsonJsonSerializer().SerializeToString(item)).getAsJsonObject();
            // The stream URL's query carries the PlaySessionId that the server's playback reports
            // later repeat.
            json.addProperty("source", apiClient.getAudioStreamUrl(item, "mp3", "http", "mp3", "mp3,wav", 1000000L, null, null, 0, false));
            json.addProperty("image", MediaSource.getImageUrl(apiClient, item));
            array.add(json);
        }
        return array.toString();
    }

    static void play(int startIndex, String... ids) throws Exception {
        play(items(ids), startIndex);
    }

    static void play(String items, int startIndex) throws Exception {
        JsonObject start = JsonParser.parseString(items).getAsJsonArray().get(startIndex).getAsJsonObject();
        // The start item's first media source goes along as its own JSON argument.
        bridge.playAudioVlc(false, items, start.getAsJsonArray("MediaSources").get(0).toString(), startIndex, 0, false, true, 0);
        // Returns once the page has been told that a file started.
        until("playback started", () -> sent("onEvent('start-file')"));
    }

    static void command(String command, String arg) {
        // Every command goes to the player named exoaudioplayer.
        bridge.sendLocalPlaybackCommand("exoaudioplayer", command, arg);
    }

    static String inOneSecond() {
        // One second from now by the real clock, not the looper's, written by the app's
        // serializer.
        return new GsonJsonSerializer().SerializeToString(new Date(System.currentTimeMillis() + 1000));
    }

    // What the page, the session and the server see.

    static boolean sent(String part) {
        synchronized (messages) {
            // Streaming over a synchronizedList needs its lock held, since the receiver may add
            // entries while the test reads.
            return messages.stream().anyMatch(m -> m != null && m.contains(part));
        }
    }

    static String lastSent(String prefix) {
        synchronized (messages) {
            List<String> found = messages.stream().filter(m -> m != null && m.startsWith(prefix)).collect(Collectors.toList());
            // Gives an empty string rather than null when nothing matches, so callers only test
            // isEmpty.
            return found.isEmpty() ? "" : found.get(found.size() - 1);
        }
    }

    /** The playlist item ids of the page's last onPlaylistChanged. */
    static List<String> playlist() {
        String message = lastSent("VlcAudioPlayer.onPlaylistChanged(");
        List<String> ids = new ArrayList<>();
        // Every double-quoted string before the first ']' is taken as an id, e.g. text
        // [\"a\",\"b\"] gives [a, b]; with no such message the list is empty.
        Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(message.isEmpty() ? "" : message.substring(0, message.indexOf(']')));
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    static long timePos() {
        String message = lastSent("VlcAudioPlayer.onPropertyChange('time-pos', ");
        // The replace keeps only the first run of digits, e.g. ...('time-pos', 15000); gives
        // 15000; -1 means no position has been sent yet.
        return message.isEmpty() ? -1 : Long.parseLong(message.replaceAll("\\D*(\\d+).*", "$1"));
    }

    static MediaControllerCompat controller() {
        // This is the controller set on the host's main activity, so it reflects the app's media
        // session.
        return MediaControllerCompat.getMediaController(host.main());
    }

    static int state() {
        return controller().getPlaybackState().getState();
    }

    static String title() {
        MediaMetadataCompat metadata = controller().getMetadata();
        // Null before the session has any metadata.
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private static int customActionIcon(String action) {
        // Gives 0 when the current playback state has no custom action with that name.
        return controller().getPlaybackState().getCustomActions().stream().filter(a -> a.getAction().equals(action))
                .findFirst().map(PlaybackStateCompat.CustomAction::getIcon).orElse(0);
    }

    static int musicVolume() {
        return ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** The bodies of the playback reports the server received for an event. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> reports(String event) {
        synchronized (server.reports) {
            // Locks the server's report list while copying from it. Each report's Event names its
            // kind, and its Body is the map the tests read fields from.
            return server.reports.stream().filter(r -> r.get("Event").equals(event)).map(r -> (Map<String, Object>) r.get("Body"))
                    .collect(Collectors.toList());
        }
    }

    // The system's part: media buttons go to MediaButtonReceiver, and the intents the app starts the
    // service with reach the running service, between steps of the main looper's clock.

    private static void button(int keyCode) {
        // Only a key-down event is sent; MediaButtonReceiver forwards it to the app as the
        // system's button press would.
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /** Steps the clock until the condition holds, for at most 20 s of real time. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time, not looper time, so a slow machine fits fewer 20 ms steps
        // into it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            step();
        }
        // The condition is checked once more after the loop, so a failure message names what was
        // being awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    static void runFor(long clockMs) throws InterruptedException {
        // Runs in steps of 20 ms, so runFor(300) is 15 steps, and a length that is not a multiple
        // of 20 is rounded up.
        for (long t = 0; t < clockMs; t += 20) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every pending started-service intent. Intents for MediaService go to the running
        // service instance; all others are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, MediaService.class).equals(intent.getComponent())) {
                // The intent goes to the existing service instead of a new one, with flags and
                // start id both 0.
                host.service.get().onStartCommand(intent, 0, 0);
            }
        }
        // Moves the main looper's clock on by 20 ms and runs everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // A short real pause gives work on other threads, such as the real-time audio, time to run
        // between steps.
        Thread.sleep(2);
    }

    /**
     * The platform's metadata retriever reads the duration of a WAV file from its header.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class WavMetadataRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Set only by the String overload of setDataSource; while it is null, every key goes to
         * the plain shadow.
         */
        private String path;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            this.path = path;
        }

        @Override
        @Implementation
        protected String extractMetadata(int keyCode) {
            if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) {
                return super.extractMetadata(keyCode);
            }
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                byte[] header = new byte[44];
                file.readFully(header);
                // The header int at offset 28 is the WAV byte rate, little-endian. Duration in ms
                // is the data after the 44 header bytes, times 1000, divided by that rate; e.g. an
                // 88044-byte file at 44000 bytes per second gives 2000.
                return String.valueOf((file.length() - header.length) * 1000 / ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(28));
            } catch (IOException e) {
                // A missing file, or one shorter than 44 bytes (where readFully throws
                // EOFException), gives no duration.
                return null;
            }
        }
    }
}
