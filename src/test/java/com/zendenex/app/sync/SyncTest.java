/*
 * Robolectric test of offline sync end to end against a StandInServer, with an OfflineHost
 * supplying the page's bridges. A favourite action is queued through the local-database bridge,
 * and runSync starts the sync through the AndroidSync bridge and lets WorkManager's test driver
 * run the enqueued work. The test then checks the server, the local database and the downloaded
 * files. It removes the job and syncs again to check that all of it is gone locally. setUp makes
 * every field afresh and tearDown closes the host and server.
 */
package com.zendenex.app.sync;

import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zendenex.app.AndroidAppHost;
import com.zendenex.app.MainApp;
import com.zendenex.app.model.dlna.SubtitleDeliveryMethod;
import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.sync.data.AndroidLocalDatabaseBridge;
import com.zendenex.app.sync.data.SyncJobStatus;
import com.zendenex.app.sync.data.database.AndroidLocalDatabase;
import com.zendenex.app.sync.data.database.LocalItem;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private StandInServer server;
    private OfflineHost host;
    private MainApp app;
    private AndroidLocalDatabase db;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        host = new OfflineHost();
        app = (MainApp) RuntimeEnvironment.getApplication();
        // A separate handle on the app's local database, through which the test reads items and
        // queued actions.
        db = new AndroidLocalDatabase(app, null);
        // Needs the server from the line above, so it must come after it.
        signIn(server);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void startSyncBringsTheDevicesJobHomeAndLaterDeletesWhatTheServerDropped() throws Exception {
        // The user replaces the server's job for any device by one for this device.
        server.removeSyncJob(1);
        // The job names "300", "301" and "50". The check below also expects "30" locally, with its
        // own primary image.
        long job = server.addSyncJob(AndroidAppHost.getDeviceId(app), "Offline", "300", "301", "50");
        AndroidLocalDatabaseBridge library = (AndroidLocalDatabaseBridge) host.bridges().get("AndroidLocalDatabaseBridge");
        // A Type 1 action on item 301 is queued offline. The assertions after runSync expect it to
        // reach the server as a favourite and to leave the local queue.
        host.page(() -> library.addUserAction(String.format("{\"ItemId\":\"301\",\"ServerId\":\"%s\",\"UserId\":\"%s\",\"Type\":1,\"Date\":\"2024-06-01T10:00:00Z\"}",
                server.serverId(), server.userId())));

        runSync();

        assertEquals("301", server.offlineActions.get(0).get("ItemId"));
        assertEquals(true, server.userData("301").get("IsFavorite"));
        assertTrue(host.page(() -> db.getAllOfflineActions(server.serverId())).isEmpty());

        File images = new File(app.getFilesDir(), "metadata/images");
        List<String> imageNames = List.of("30_Primary_0", "50_Primary_0", "50_Backdrop_0", "50_Chapter_0", "50_Chapter_1");
        // runSync returns once the worker has finished, yet completed items, all five image files
        // and the movie's subtitle are checked only after this wait.
        host.runUntil(() -> items().values().stream().allMatch(item -> item.Status == SyncJobStatus.Completed)
                && imageNames.stream().allMatch(name -> new File(images, name).length() > 0) && subtitle(items().get("50")).length() > 0);
        Map<String, LocalItem> items = items();
        assertEquals(Set.of("30", "300", "301", "50"), items.keySet());
        // The first four bytes are read as ISO-8859-1, so each byte becomes exactly one char of
        // the magic string.
        for (String id : List.of("300", "301", "50")) {
            // WAV for the tracks, Matroska (its EBML header) for the movie.
            assertEquals(id.equals("50") ? "\u001aE\u00df\u00a3" : "RIFF",
                    new String(Files.readAllBytes(new File(items.get(id).LocalPath).toPath()), StandardCharsets.ISO_8859_1).substring(0, 4));
        }
        assertTrue(new String(Files.readAllBytes(subtitle(items.get("50")).toPath())).contains("The boats come in at dusk."));
        // Only the server's job items of this test's job are checked, not those of other jobs.
        assertTrue(server.syncJobItems().stream().filter(ji -> ji.get("SyncJobId").equals(job)).allMatch(ji -> "Transferred".equals(ji.get("Status"))));

        server.removeSyncJob(job);
        runSync();

        assertTrue(items().isEmpty());
        // Uses the map from the first sync, since items() is now empty but the old file paths are
        // still needed.
        assertFalse(new File(items.get("300").LocalPath).exists());
        assertFalse(new File(items.get("50").LocalPath).exists());
        assertFalse(subtitle(items.get("50")).exists());
        assertFalse(new File(images, "50_Primary_0").exists());
    }

    private Map<String, LocalItem> items() throws Exception {
        // Collectors.toMap throws IllegalStateException if two local items share an ItemId.
        return host.page(() -> db.getAllLocalItems(server.serverId())).stream().collect(Collectors.toMap(item -> item.ItemId, Function.identity()));
    }

    private static File subtitle(LocalItem movie) {
        // Stream index 3 of the first media source is taken as the subtitle. The assertion on
        // External delivery makes sure its path is a file on disk.
        MediaStream stream = movie.getItem().getMediaSources().get(0).getMediaStreams().get(3);
        assertEquals(SubtitleDeliveryMethod.External, stream.getDeliveryMethod());
        return new File(stream.getPath());
    }

    /** The page starts the sync; WorkManager runs the worker once its constraints are met. */
    private void runSync() throws Exception {
        AndroidSync sync = (AndroidSync) host.bridges().get("AndroidSync");
        host.page(sync::startSync);
        WorkManager workManager = WorkManager.getInstance(app);
        // Filtering on ENQUEUED picks the request this call just made, not work that finished in
        // an earlier call; get() throws if none is enqueued.
        UUID id = workManager.getWorkInfosForUniqueWork("EmbyAppSync").get().stream()
                .filter(info -> info.getState() == WorkInfo.State.ENQUEUED).findFirst().get().getId();
        // Until this call the test driver holds the work back, however its constraints stand.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        host.runUntil(() -> workManager.getWorkInfoById(id).get().getState().isFinished());
        // Fails if the work ended FAILED or CANCELLED instead.
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(id).get().getState());
    }
}
