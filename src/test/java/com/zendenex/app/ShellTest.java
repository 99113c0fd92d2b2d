/*
 * JUnit tests that each start from the app's real entry point through AppHost. They cover key
 * events dispatched to the WebView, link clicks, shortcuts set through the bridge and a relaunch
 * from one, settings read and written through the AppSettings bridge, logging to a file, and push
 * messages fed to the messaging service. Most assertions read what the page would see: the last
 * script the WebView evaluated once the main looper is drained. tearDown closes each host and
 * clears the global logger so the next test starts afresh.
 */
package com.zendenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zendenex.app.fcm.FcmFirebaseMessagingService;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.sync.AndroidSync;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.SyncSettingsBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The shell's jobs, each from where it starts: keys, links, shortcuts, settings, logging and push
 * messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Robolectric's application, used for preferences, system services and WorkManager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test; tearDown closes whichever host is current, including one created by a
     * relaunch.
     */
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
        // AppLogger.Current holds the logger between tests; clearing it makes the next app start
        // build a new one from its settings.
        AppLogger.Current = null;
    }

    @Test
    public void remoteKeysBecomePageKeyEventsOrCommands() {
        host = new AppHost();
        // The WebView itself, the container's first child, so dispatched keys pass through the
        // app's own key handling.
        View webView = ((ViewGroup) host.main().findViewById(R.id.webViewContainer)).getChildAt(0);

        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        // DPAD_UP maps to ArrowUp with code 38, given as both keyCode and which.
        assertKeyEvent("keydown", "ArrowUp", 38, false);
        // Held down, the key repeats.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1)));
        // With repeat count 1, the same key comes through as repeat:true.
        assertKeyEvent("keydown", "ArrowUp", 38, true);
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        assertKeyEvent("keyup", "ArrowUp", 38, false);
        // Back is passed to the page too, as key Back with code 27.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertKeyEvent("keyup", "Back", 27, false);

        // A command key is taken on the press and sent on the release.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // The press returned true with no script of its own; the release produces the playpause
        // command event.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals("document.dispatchEvent(new CustomEvent('command',{detail:{command:\"playpause\"}}));", lastScript());
        // A release alone is enough to send info.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_INFO)));
        assertTrue(lastScript().contains("command:\"info\""));

        // Other keys are left to the WebView.
        assertFalse(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Neither press nor release of A is consumed.
        assertFalse(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // The last script is still the info command, so neither A event reached the page.
        assertTrue(lastScript().contains("command:\"info\""));
    }

    @Test
    public void linkOpensOutsideTheApp() {
        host = new AppHost();
        // An outside https link, handed over as a main-frame GET with a user gesture.
        Uri link = Uri.parse("https://example.org/help");

        // true means the WebView does not load the link itself.
        assertTrue(host.webView().getWebViewClient().shouldOverrideUrlLoading(null, request(link)));
        Intent started = shadowOf(host.main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getData());
        // The WebView still shows the start page.
        assertEquals(MainActivity.START_URL, host.webView().getLastLoadedUrl());
    }

    @Test
    public void shortcutsAreSetAndStartTheAppWithTheirId() {
        host = new AppHost();
        ShortcutHelper shortcuts = (ShortcutHelper) host.bridges().get("ShortcutHelper");
        ShortcutManager shortcutManager = app.getSystemService(ShortcutManager.class);

        // Two shortcuts from the page's JSON, each with id, short and long label, and icon name.
        shortcuts.setAppShortcuts("[{\"Id\":\"music\",\"Label\":\"Music\",\"LongLabel\":\"My music\",\"Icon\":\"music\"},"
                + "{\"Id\":\"movies\",\"Label\":\"Movies\",\"LongLabel\":\"My movies\",\"Icon\":\"movies\"}]");
        // TreeMap sorts by id, so the check does not rely on the manager's order.
        Map<String, ShortcutInfo> dynamic = new TreeMap<>();
        shortcutManager.getDynamicShortcuts().forEach(shortcut -> dynamic.put(shortcut.getId(), shortcut));
        assertEquals("[movies, music]", dynamic.keySet().toString());
        assertEquals("My music", dynamic.get("music").getLongLabel().toString());
        // The movies shortcut's launch intent, kept for the relaunch below.
        Intent intent = dynamic.get("movies").getIntent();

        // Clearing removes every dynamic shortcut.
        shortcuts.clearAppShortcuts();
        assertTrue(shortcutManager.getDynamicShortcuts().isEmpty());

        // The launcher starts the app from the shortcut.
        host.close();
        // A fresh host starts MainActivity with the shortcut's intent; the page then gets an
        // appshortcut event carrying the shortcut id.
        host = new AppHost(intent);
        assertEquals("document.dispatchEvent(new CustomEvent('appshortcut',{detail:\"movies\"}));", lastScript());
    }

    @Test
    public void settingsAreReadAndWrittenAndChangesBroadcast() throws Exception {
        host = new AppHost();
        AppSettings settings = (AppSettings) host.bridges().get("AppSettings");
        List<Intent> broadcasts = new ArrayList<>();
        // Only camera upload and subtitle preference changes are heard; broadcasts.get(1) and
        // get(2) below are the second server change and the subtitle change.
        IntentFilter filter = new IntentFilter(SyncSettingsBroadcastReceiver.ACTION_CAMERA_UPLOAD_CHANGED);
        filter.addAction(AppSettings.ACTION_SUBTITLE_PREFERENCES_CHANGED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Sync on Wi-Fi only is on before anything is written.
        assertTrue(settings.getSyncOnlyOnWifi());
        settings.setSyncOnlyOnWifi(false);
        settings.setSyncPath("/storage/sync");
        assertFalse(settings.getSyncOnlyOnWifi());
        assertEquals("/storage/sync", settings.getSyncPath());
        // remove deletes the stored key, and the getter then returns null.
        settings.remove("syncPath");
        assertNull(settings.getSyncPath());

        // Changing the camera upload servers stops the pending camera upload.
        ((AndroidSync) host.bridges().get("AndroidSync")).startCameraUpload();
        // Index 0 is this first change. Index 1 is the next, whose old and new values come as
        // arrays split at commas: "server2,server3" becomes server2 and server3.
        settings.set("cameraUploadServers", "server1");
        settings.set("cameraUploadServers", "server2,server3");
        // Writing this subtitle appearance key sends the subtitle preferences broadcast, index 2.
        settings.set("localplayersubtitleappearance3", "{\"textColor\":\"#FFFF00\"}");
        // LocalBroadcastManager delivers on the main looper, so broadcasts stays empty until the
        // looper is drained.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, broadcasts.size());
        assertEquals(Arrays.asList("server1"), Arrays.asList(broadcasts.get(1).getStringArrayExtra("oldValue")));
        assertEquals(Arrays.asList("server2", "server3"), Arrays.asList(broadcasts.get(1).getStringArrayExtra("newValue")));
        assertEquals(AppSettings.ACTION_SUBTITLE_PREFERENCES_CHANGED, broadcasts.get(2).getAction());
        // A new AppSettings reads the stored JSON back as styles.
        assertEquals("#FFFF00", new AppSettings(app).getSubtitleStyles().getTextColor());
        // The camera upload work started above is now cancelled.
        assertEquals(WorkInfo.State.CANCELLED, work("EmbyCameraUpload").getState());
    }

    @Test
    public void enabledLoggingWritesAFileThePageCanListAndRead() throws Exception {
        startWithLogging();
        String name = listedLogFile();
        // Log files are named with this prefix.
        assertTrue(name.startsWith("emby_android_"));
        assertLogged(name);
    }

    @Test
    public void withoutExternalStorageTheLogIsListedByItsPathAndReadBack() throws Exception {
        // With external storage in an unknown state, the log goes to the app's internal files
        // directory, and its listed name is the full path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        startWithLogging();
        String name = listedLogFile();
        assertEquals(app.getFilesDir().getAbsolutePath(), new File(name).getParent());
        assertLogged(name);
    }

    @Test
    public void pushMessagesReachThePageOpenTheAppAndStartSync() throws Exception {
        host = new AppHost();
        // The messaging service is built on its own, as the system would start it for a push.
        FcmFirebaseMessagingService service = Robolectric.buildService(FcmFirebaseMessagingService.class).create().get();

        // The new token is stored in the App preferences under fcmtoken.
        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("App", Context.MODE_PRIVATE).getString("fcmtoken", null));

        // A SyncJobItemReady message reaches the page as fcmdata with its data as a JSON string,
        // and it enqueues both the sync and camera upload work.
        service.onMessageReceived(message(System.currentTimeMillis(), "MessageType", "SyncJobItemReady"));
        assertEquals("document.dispatchEvent(new CustomEvent('fcmdata',{detail:\"{\\\"MessageType\\\":\\\"SyncJobItemReady\\\"}\"}));", lastScript());
        assertEquals(WorkInfo.State.ENQUEUED, work("EmbyAppSync").getState());
        assertEquals(WorkInfo.State.ENQUEUED, work("EmbyCameraUpload").getState());
        // It also marks sync active.
        assertTrue(new AppSettings(app).getSyncActive());

        // A play message only opens the app while it is younger than five seconds.
        shadowOf(host.main().getApplication()).clearNextStartedActivities();
        // A message 6000 ms old is past the five-second limit, so no activity starts.
        service.onMessageReceived(message(System.currentTimeMillis() - 6000, "MessageType", "Play", "ItemIds", "300"));
        assertNull(shadowOf(host.main().getApplication()).getNextStartedActivity());
        service.onMessageReceived(message(System.currentTimeMillis(), "MessageType", "Play", "ItemIds", "301"));
        // The fresh Play message starts MainActivity with action FcmData.
        Intent started = shadowOf(host.main().getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("FcmData", started.getAction());

        // The system starts the app with it, and the app hands the message to the page.
        host.close();
        // Relaunched with that intent, the app hands the page the message's data, including
        // ItemIds 301.
        host = new AppHost(started);
        assertTrue(lastScript().startsWith("document.dispatchEvent(new CustomEvent('fcmdata',"));
        assertTrue(lastScript().contains("\\\"ItemIds\\\":\\\"301\\\""));
    }

    private void startWithLogging() {
        // Stored before the host exists, since the app reads it at startup.
        new AppSettings(app).set("enableLogging", "true");
        // The setting is read when the app starts its logger.
        AppLogger.Current = null;
        host = new AppHost();
        // Written through the logger the app built, which writes on its own thread.
        AppLogger.getLogger(app).Info("Logged from %s", "ShellTest");
    }

    private String listedLogFile() {
        // getLogFiles returns a JSON array of objects; exactly one log file is expected here.
        JsonObject[] files = new Gson().fromJson(host.main().getLogFiles(), JsonObject[].class);
        assertEquals(1, files.length);
        return files[0].get("Name").getAsString();
    }

    /**
     * The logger writes on its own thread.
     */
    private void assertLogged(String name) throws Exception {
        // Polls for up to ten seconds, since the line appears only after the logger thread writes
        // it.
        long end = System.currentTimeMillis() + 10000;
        List<String> lines;
        do {
            lines = Arrays.asList(new Gson().fromJson(host.main().getLogLines(name), String[].class));
        } while (lines.stream().noneMatch(line -> line.endsWith(" Logged from ShellTest")) && System.currentTimeMillis() < end);
        // On failure the message shows every line read.
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.endsWith(" Logged from ShellTest")));
    }

    private String lastScript() {
        // Draining the main looper runs the scripts the app posted, so the last evaluated one is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        return host.webView().getLastEvaluatedJavascript();
    }

    private void assertKeyEvent(String type, String key, int keyCode, boolean repeat) {
        // Expected script: the event goes to the focused element or the body, keyCode and which
        // both carry the code, and it bubbles and can be cancelled.
        assertEquals(String.format("(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('%s',{key:'%s',keyCode:%d,which:%d,repeat:%s,bubbles:true,cancelable:true}));",
                type, key, keyCode, keyCode, repeat), lastScript());
    }

    /**
     * Reads the unique work's info list and returns its last entry; an empty list throws.
     */
    private WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return infos.get(infos.size() - 1);
    }

    /**
     * data is read in key-value pairs, so it must have an even length; google.sent_time is the
     * field RemoteMessage reports as the sent time.
     */
    private static RemoteMessage message(long sentTime, String... data) {
        Bundle bundle = new Bundle();
        bundle.putLong("google.sent_time", sentTime);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * A fixed main-frame GET with a gesture and no headers, enough for shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
