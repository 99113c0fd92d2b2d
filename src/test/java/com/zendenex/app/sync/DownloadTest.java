/*
 * Checks two things. First, a download queued through the page's download bridge is listed, shown
 * in the foreground notification, and written byte for byte to its target path with the download
 * cache left empty, and it raises exactly one completion notice; an internal download adds no
 * notice. Second, the cache evictor trims only keys under the cache folder. Each test gets a fresh
 * server and OfflineHost, both closed in tearDown. runUntil runs the main looper one task at a
 * time and starts the download service until a condition holds.
 */
package com.zendenex.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;

import com.zendenex.app.MainApp;
import com.zendenex.app.download.ManagerDownloadInfo;
import com.zendenex.app.download.exo.CustomCacheEvictor;
import com.zendenex.app.download.exo.ExoDownloadManager;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private StandInServer server;
    private OfflineHost host;
    private MainApp app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        host = new OfflineHost();
        // The cast needs the test application to be MainApp, since the download helper and cache
        // are read from it later.
        app = (MainApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void aDownloadFromThePageIsListedAndShownAndEndsAtItsTargetPath() throws Exception {
        ExoDownloadManager downloads = (ExoDownloadManager) host.bridges().get("ExoDownloadManager");
        String url = server.address() + "/Audio/301/universal?api_key=" + server.accessToken();
        String target = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Page/Morning Tide.wav").getPath();

        // Runs on the bridge thread as a page call would, and is checked before the looper runs,
        // so the status is still queued.
        ManagerDownloadInfo queued = host.page(() -> downloads.queueDownload(url, target, "Morning Tide", true, ""));

        assertEquals(Download.STATE_QUEUED, queued.getStatus());
        assertEquals(target, queued.getLocalFilename());
        Set<String> listed = new HashSet<>();
        Set<String> shown = new HashSet<>();
        // The expected bytes come straight from the server, so the comparison does not depend on
        // the app.
        byte[] expected = fetch(url);
        // The condition is tested between single looper tasks, so listed and shown gather every
        // state the download passes through. It ends only when the file matches and the download
        // cache holds no keys.
        host.runUntil(() -> {
            host.page(downloads::getCurrentDownloads).forEach(info -> listed.add(info.getTitle() + " " + info.getLocalFilename()));
            // Early polls can come before the app asks for the service, so there may be no service
            // yet.
            Notification progress = host.downloadService() == null ? null : shadowOf(host.downloadService()).getLastForegroundNotification();
            if (progress != null) {
                shown.add(progress.extras.get(Notification.EXTRA_TITLE) + ": " + progress.extras.get(Notification.EXTRA_BIG_TEXT));
            }
            return Arrays.equals(expected, read(target)) && app.getExoDownloadHelper().getDownloadCache().getKeys().isEmpty();
        });
        assertTrue(listed.contains("Morning Tide " + target));
        // The set is the failure message, so every text that was shown appears when no entry
        // matches.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Downloading 1 item: Morning Tide\n")));
        assertEquals(List.of("Download completed: Morning Tide"), completedNotifications());

        String internalTarget = new File(app.getFilesDir(), "metadata/images/301_Primary_0").getPath();
        String imageUrl = server.address() + "/Items/301/Images/Primary?api_key=" + server.accessToken();
        host.page(() -> downloads.queueInternalDownload(imageUrl, internalTarget));
        byte[] image = fetch(imageUrl);
        host.runUntil(() -> Arrays.equals(image, read(internalTarget)));
        // The list is unchanged, so the internal download raised no completion notice.
        assertEquals(List.of("Download completed: Morning Tide"), completedNotifications());
    }

    @Test
    public void theEvictorCapsWhatIsMeantForTheCacheFolderAndLeavesDownloadsAlone() throws Exception {
        SimpleCache cache = new SimpleCache(new File(app.getFilesDir(), "capped"), new CustomCacheEvictor(app, 1000), new StandaloneDatabaseProvider(app));
        String older = new File(app.getCacheDir(), "audio/b").getPath();
        String newer = new File(app.getCacheDir(), "audio/a").getPath();
        String download = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Dawn.wav").getPath();
        // Worked case with a 1000 byte cap: 400 + 900 + 400 all stay, because only the two
        // cache-folder keys count (800) and the download path lies outside that folder.
        write(cache, older, 400);
        write(cache, download, 900);
        write(cache, newer, 400);
        assertEquals(Set.of(older, newer, download), cache.getKeys());

        String latest = new File(app.getCacheDir(), "audio/c").getPath();
        // Cache-folder total becomes 1200, over 1000, so the earliest written key goes, older at
        // audio/b, even though it sorts after audio/a, leaving 800; the larger download stays.
        write(cache, latest, 400);
        assertEquals(Set.of(newer, latest, download), cache.getKeys());
        // Release frees the cache folder so another SimpleCache may open it in the same process.
        cache.release();
    }

    private static void write(Cache cache, String key, int length) throws Exception {
        // The pause keeps consecutive writes from sharing a time, which the eviction order relies
        // on.
        SystemClock.sleep(10);
        // The key, not the uri, names the cache entry; the bytes are zeros of the given length.
        new CacheWriter(new CacheDataSource(cache, new ByteArrayDataSource(new byte[length])),
                new DataSpec.Builder().setUri("data:").setKey(key).build(), null, null).cache();
    }

    private List<String> completedNotifications() {
        // Only notifications carrying EXTRA_TEXT are kept, each as "title: text".
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> n.extras.get(Notification.EXTRA_TEXT) != null)
                .map(n -> n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT))
                .collect(Collectors.toList());
    }

    private static byte[] read(String path) throws Exception {
        File file = new File(path);
        // Gives null while the file is missing, and Arrays.equals against a real array is then
        // false.
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
