/*
 * Drives the local library bridge from the page's side. Items reported as synced are read,
 * filtered, updated and deleted, with their files. Sync queues each download once, and queues it
 * again after a failure or when a completed item's file is gone. An empty sync data answer fails
 * the sync, and a version 2 database keeps its rows when opened by the app. Bridge calls run
 * through host.page, and the helpers parse their JSON text or drain the intents the app started.
 */
package com.zendenex.app.sync;

import static com.zendenex.app.TestSupport.await;
import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenex.app.AndroidAppHost;
import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.download.exo.ExoDownloadTracker;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

    private StandInServer server;
    private OfflineHost host;
    private MainApp app;
    private AndroidLocalDatabaseBridge library;
    private String serverId;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        host = new OfflineHost();
        app = (MainApp) RuntimeEnvironment.getApplication();
        library = (AndroidLocalDatabaseBridge) host.bridges().get("AndroidLocalDatabaseBridge");
        // Every library call below is keyed by this server id.
        serverId = server.serverId();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void thePageReadsUpdatesAndDeletesTheLocalLibrary() throws Exception {
        // Two tracks and the movie, saved on the device and reported to the server as synced.
        ApiClient apiClient = signIn(server);
        MediaSync mediaSync = new MediaSync(app, AppLogger.getLogger(app), apiClient, new AppSettings(app));
        Map<String, File> files = new HashMap<>();
        // The expected set starts with the album 30, because the first wait already needs it
        // listed beside the track.
        Set<String> stored = new HashSet<>(Set.of("30"));
        for (String id : List.of("300", "301", "50")) {
            BaseItemDto item = await(r -> apiClient.getItem(server.userId(), id, r));
            File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getType() + "/" + item.getName() + ".wav");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1, 2, 3});
            files.put(id, file);
            mediaSync.reportItemSynced(item, file.getPath());
            stored.add(id);
            // Polls until the library lists exactly the ids saved so far, so each item is in place
            // before the next is reported.
            host.runUntil(() -> ids(page(() -> library.getAllLibraryItems(serverId))).equals(stored));
        }

        // Three types: 300 and 301 are Audio, 50 is a Movie and 30 a MusicAlbum.
        assertEquals(Set.of("Audio", "Movie", "MusicAlbum"), strings(page(() -> library.getLibraryItemTypes(serverId))));
        assertEquals(Set.of("300", "301"), ids(page(() -> library.getLibraryItemsByType(serverId, "[\"Audio\"]"))));
        JsonObject movie = JsonParser.parseString(host.page(() -> library.getLibraryItem(serverId, "50"))).getAsJsonObject();
        assertEquals(files.get("50").getPath(), movie.get("LocalPath").getAsString());
        assertEquals("The Quiet Harbour", itemName(movie));
        // 302 was never saved, so the lookup gives null rather than an empty object.
        assertNull(host.page(() -> library.getLibraryItem(serverId, "302")));
        // The result follows the order of the requested ids, 301 before 300, so a list rather than
        // a set is compared.
        assertEquals(List.of("301", "300"), orderedIds(page(() -> library.getLibraryItemsByIds(serverId, "[\"301\",\"300\"]"))));
        JsonArray paths = page(() -> library.getLibraryItemPathsByIds(serverId, "[\"50\",\"300\"]"));
        assertEquals(List.of("50", "300"), orderedIds(paths));
        // Entry 1 is 300, since paths keep the request order of 50 then 300.
        assertEquals(files.get("300").getPath(), paths.get(1).getAsJsonObject().get("LocalPath").getAsString());

        // The answer arrives through the page callback, which libraryItems unwraps; album 30 has
        // two children.
        JsonObject response = libraryItems("{\"SearchParentId\":\"30\",\"Filters\":[],\"EnableTotalRecordCount\":true}");
        assertEquals(2, response.get("TotalRecordCount").getAsInt());
        assertEquals(List.of("300", "301"), orderedIds(response.getAsJsonArray("Items")));
        // A track has no children, recursively or not.
        assertEquals(0, libraryItems("{\"SearchParentId\":\"300\",\"Recursive\":true,\"Filters\":[],\"EnableTotalRecordCount\":true}").get("TotalRecordCount").getAsInt());

        // The page gets the item as its JSON text and hands it back changed.
        JsonObject item = JsonParser.parseString(movie.get("ItemJson").getAsString()).getAsJsonObject();
        // ItemJson is a JSON string inside the local item, so it is parsed, changed and written
        // back as text before the whole object is sent.
        item.addProperty("Name", "The Quiet Harbour (Director's Cut)");
        movie.addProperty("ItemJson", item.toString());
        host.page(() -> library.updateLibraryItem(serverId, "50", movie.toString()));
        assertEquals("The Quiet Harbour (Director's Cut)", itemName(JsonParser.parseString(host.page(() -> library.getLibraryItem(serverId, "50"))).getAsJsonObject()));

        // Deleting the album takes its tracks from the library and removes their files and their
        // folder; the movie and its file stay.
        host.page(() -> library.deleteLibraryItem(serverId, "30"));
        assertEquals(Set.of("50"), ids(page(() -> library.getAllLibraryItems(serverId))));
        assertFalse(files.get("300").exists());
        assertFalse(files.get("301").getParentFile().exists());
        assertTrue(files.get("50").exists());
    }

    @Test
    public void anItemIsQueuedOnceAndQueuedAgainWhenItsDownloadFailedOrItsFileIsGone() throws Exception {
        ApiClient apiClient = signIn(server);
        // Job 1 is replaced by one for this device that holds only 300 and 301.
        server.removeSyncJob(1);
        server.addSyncJob(AndroidAppHost.getDeviceId(app), "Offline", "300", "301");
        MediaSync mediaSync = new MediaSync(app, AppLogger.getLogger(app), apiClient, new AppSettings(app));

        // The first sync queues both items and asks the service for one media download each, keyed
        // by LocalItem Id; neither is a library item yet.
        assertTrue(sync(mediaSync, apiClient));
        Map<String, LocalItem> queued = items();
        assertEquals(SyncJobStatus.Queued, queued.get("300").Status);
        assertEquals(SyncJobStatus.Queued, queued.get("301").Status);
        assertEquals(Set.of(queued.get("300").Id + "", queued.get("301").Id + ""), mediaDownloads());
        assertNull(host.page(() -> library.getLibraryItem(serverId, "300")));

        // mediaDownloads drained the earlier requests, so an empty set means this sync asked for
        // nothing new.
        assertTrue(sync(mediaSync, apiClient));
        assertEquals(Set.of(), mediaDownloads());

        // 301's download fails; 300's finished, but its file is gone.
        DownloadManager downloadManager = app.getExoDownloadHelper().getDownloadManager();
        LocalItem failed = queued.get("301");
        // The failed download carries 301's LocalItem Id as id and its LocalPath as cache key; the
        // status change below shows the tracker finds the item from them.
        new ExoDownloadTracker(app, downloadManager).onDownloadChanged(downloadManager, new Download(
                new DownloadRequest.Builder(failed.Id + "", Uri.parse("http://127.0.0.1:9/File")).setCustomCacheKey(failed.LocalPath)
                        .setData(Util.getUtf8Bytes("Morning Tide")).build(),
                Download.STATE_FAILED, 0, 0, C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_UNKNOWN), null);
        host.runUntil(() -> items().get("301").Status == SyncJobStatus.Failed);
        // 300 is marked completed though no file was ever written, which is the case of a finished
        // download whose file is gone.
        host.page(() -> new AndroidLocalDatabase(app, null).updateSyncStatusForItem(queued.get("300"), SyncJobStatus.Completed));
        assertEquals("300", JsonParser.parseString(host.page(() -> library.getLibraryItem(serverId, "300"))).getAsJsonObject().get("ItemId").getAsString());

        assertTrue(sync(mediaSync, apiClient));
        Map<String, LocalItem> requeued = items();
        assertEquals(SyncJobStatus.Queued, requeued.get("300").Status);
        assertEquals(SyncJobStatus.Queued, requeued.get("301").Status);
        assertEquals(Set.of(requeued.get("300").Id + "", requeued.get("301").Id + ""), mediaDownloads());
        // 300 gets a new LocalItem Id, so its entry was made again rather than reused.
        assertNotEquals(queued.get("300").Id, requeued.get("300").Id);

        // Sync/data answered with no body ends the sync as failed.
        server.setEmptySyncData(true);
        // The callback reports failure, so sync returns false.
        assertFalse(sync(mediaSync, apiClient));
    }

    @Test
    public void aVersion2DatabaseKeepsItsItemsAndActionsOnTheWayTo3() throws Exception {
        // Built before the app opens the file, so the app finds version 2 and must upgrade it to
        // 3.
        File file = app.getDatabasePath("offline_action_db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            v2.execSQL("CREATE TABLE local_item (Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ServerId TEXT, ItemId TEXT, LocalPath TEXT, SyncGuid INTEGER,"
                    + " SyncJobItemId INTEGER, Status INTEGER, Type TEXT, ParentId TEXT, MediaType TEXT, SeriesId TEXT, AlbumId TEXT, SeasonId TEXT,"
                    + " IsFolder INTEGER, DateCreated INTEGER, ItemJson TEXT)");
            v2.execSQL("CREATE UNIQUE INDEX index_local_item_ServerId_ItemId ON local_item (ServerId, ItemId)");
            v2.execSQL("CREATE TABLE offline_action (ActionId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Date INTEGER, ItemId TEXT, ServerId TEXT,"
                    + " PositionTicks INTEGER, Type INTEGER NOT NULL, UserId TEXT)");
            // The version 2 row has no SortName or IndexNumber columns; the checks below expect
            // those values read back from this ItemJson.
            v2.execSQL("INSERT INTO local_item (ServerId, ItemId, LocalPath, Status, Type, IsFolder, ItemJson) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {serverId, "300", "/music/Dawn.wav", SyncJobStatus.Completed.getValue(), "Audio", 0,
                            "{\"Id\":\"300\",\"Name\":\"Dawn\",\"SortName\":\"dawn\",\"Type\":\"Audio\",\"IndexNumber\":1}"});
            // Date, PositionTicks and UserId stay null.
            v2.execSQL("INSERT INTO offline_action (ItemId, ServerId, Type) VALUES (?, ?, ?)", new Object[] {"300", serverId, 1});
            v2.setVersion(2);
        }

        AndroidLocalDatabase db = new AndroidLocalDatabase(app, null);
        LocalItem item = host.page(() -> db.getLocalItem(serverId, "300"));
        assertEquals("/music/Dawn.wav", item.LocalPath);
        assertEquals("dawn", item.getSortName());
        assertEquals(1, (int) item.getIndexNumber());
        assertEquals("300", host.page(() -> db.getAllOfflineActions(serverId)).get(0).ItemId);
    }

    /**
     * host.page returns when sync returns, but the callback may come later, so the future waits up
     * to 10 seconds and a TimeoutException fails the test.
     */
    private boolean sync(MediaSync mediaSync, ApiClient apiClient) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        host.page(() -> mediaSync.sync(apiClient, new ServerSync.Callback() {
            @Override
            public void onSuccess() {
                done.complete(true);
            }

            @Override
            public void onFailure() {
                done.complete(false);
            }
        }));
        return done.get(10, TimeUnit.SECONDS);
    }

    private Map<String, LocalItem> items() throws Exception {
        AndroidLocalDatabase db = new AndroidLocalDatabase(app, null);
        // Keyed by ItemId; Collectors.toMap throws IllegalStateException if two rows share one.
        return host.page(() -> db.getAllLocalItems(serverId)).stream().collect(Collectors.toMap(item -> item.ItemId, Function.identity()));
    }

    /** The media downloads the app asked the download service for since the last call, by id. */
    private Set<String> mediaDownloads() {
        Set<String> ids = new HashSet<>();
        Intent intent;
        // Each call drains the started-service queue. Only requests whose uri path ends in /File
        // count, so other downloads the app starts are left out.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            DownloadRequest request = intent.getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST);
            if (request != null && request.uri.getPath().endsWith("/File")) {
                ids.add(request.id);
            }
        }
        return ids;
    }

    /** The answer that the page's getLibraryItemsCallback gets for a query. */
    private JsonObject libraryItems(String query) throws Exception {
        host.page(() -> library.getLibraryItems(serverId, query));
        // Idling the main looper makes sure the script has been evaluated before the WebView's
        // last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        String callback = host.webView().getLastEvaluatedJavascript();
        assertTrue(callback, callback.startsWith("if(window.getLibraryItemsCallback){window.getLibraryItemsCallback({"));
        // Cuts out the object between the wrapper's parentheses: for a script ending with
        // ({"A":1});}, the text from just after "(" up to the last ");}" is {"A":1}.
        return JsonParser.parseString(callback.substring(callback.indexOf("({") + 1, callback.lastIndexOf(");}"))).getAsJsonObject();
    }

    /**
     * Fails with an IllegalStateException if the bridge's text is not a JSON array.
     */
    private JsonArray page(java.util.concurrent.Callable<String> call) throws Exception {
        return JsonParser.parseString(host.page(call)).getAsJsonArray();
    }

    private static String itemName(JsonObject localItem) {
        return JsonParser.parseString(localItem.get("ItemJson").getAsString()).getAsJsonObject().get("Name").getAsString();
    }

    private static Set<String> strings(JsonArray array) {
        Set<String> values = new HashSet<>();
        array.forEach(value -> values.add(value.getAsString()));
        return values;
    }

    /**
     * Order is dropped for checks where the bridge's order does not matter.
     */
    private static Set<String> ids(JsonArray items) {
        return new HashSet<>(orderedIds(items));
    }

    private static List<String> orderedIds(JsonArray items) {
        List<String> ids = new ArrayList<>();
        for (JsonElement item : items) {
            ids.add(item.getAsJsonObject().get("ItemId").getAsString());
        }
        return ids;
    }
}
