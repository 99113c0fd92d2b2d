/*
 * Tests camera upload under Robolectric against a local server. setUp fills an in-memory media
 * store provider with six files in five folders, one of them owned by the app's package. Each test
 * turns upload on through the page's settings bridges, then drives the background work with
 * WorkManager's test driver and starts the upload service by hand, collecting its foreground
 * notification texts into progress. Results are read from the server's upload list and checked
 * byte for byte against the local files. The files map, uploadService and startId are shared by
 * the helpers and carry state from one run of the service to the next within a test.
 */
package com.zendenex.app.sync;

import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.Gson;
import com.zendenex.app.AndroidAppHost;
import com.zendenex.app.AppHost;
import com.zendenex.app.MainApp;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.standin.StandInServer;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Camera upload from the page's calls to the stand-in server. The test plays the platform: a media
 * store provider with files in the app's storage, the system's start of the upload service, and
 * the job scheduler's constraints and content triggers.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {

    /**
     * Name of the unique work the tests look up; its content-trigger tag is this name with a
     * suffix.
     */
    private static final String WORK = "EmbyCameraUpload";

    private StandInServer server;
    private MainApp app;
    private AppHost host;
    private String camera, screenshots;
    /**
     * Maps folder/name to the written file, sorted by key, so uploadedPaths lists paths in
     * alphabetical order.
     */
    private final Map<String, File> files = new TreeMap<>();
    /**
     * Built on the service's first start and set back to null once it has stopped itself and been
     * destroyed.
     */
    private ServiceController<UploadService> uploadService;
    /**
     * Incremented for each startCommand and compared with the id the service last stopped itself
     * with.
     */
    private int startId;
    /**
     * Holds each distinct foreground notification text seen while the service ran; a text equal to
     * the one before it is not added again.
     */
    private final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        app = (MainApp) RuntimeEnvironment.getApplication();
        // Registers the provider under the media store authority, so the app's queries and file
        // opens reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Camera gets IMG_1, IMG_2 and VID_1; Screenshots, Download and the app's own folder get
        // one image each.
        camera = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "IMG_1.jpg", "image/jpeg", null);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "IMG_2.jpg", "image/jpeg", null);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "VID_1.mp4", "video/mp4", null);
        screenshots = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Screenshots", "SCR_1.png", "image/png", null);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Download", "DL_1.jpg", "image/jpeg", null);
        // Owned by the app's package; the listing test expects this folder to be left out.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Zendenex", "OWN_1.jpg", "image/jpeg", app.getPackageName());
    }

    @After
    public void tearDown() {
        // host stays null in the test that builds its own upload manager without a page.
        if (host != null) {
            host.close();
        }
        server.stop();
    }

    @Test
    public void theMediaFoldersAreListedWithTheirIdsAndNames() {
        host = new AppHost();
        String json = ((CameraRoll) host.bridges().get("CameraRoll")).getMediaBuckets();

        Map<String, String> buckets = new TreeMap<>();
        // The bridge returns a JSON array of objects; each Id is mapped to its Name.
        for (Map<?, ?> pair : new Gson().fromJson(json, Map[].class)) {
            buckets.put((String) pair.get("Id"), (String) pair.get("Name"));
        }
        // The folder of the app's own media is not offered.
        assertEquals(Map.of(camera, "Camera", screenshots, "Screenshots", bucketId(new File(app.getFilesDir(), "Download")), "Download"), buckets);
    }

    @Test
    public void theFilesTheServerLacksAreUploadedWithProgressAndCompletion() throws Exception {
        // The two folder ids are joined with the separator the setting is given in.
        turnOn(camera + "||" + screenshots);
        ((AppSettings) host.bridges().get("AppSettings")).setCameraUploadProgressEnabled(true);
        AndroidSync sync = (AndroidSync) host.bridges().get("AndroidSync");

        sync.startCameraUpload();
        // The work scans the folders and queues the uploads; runUploadService then carries them
        // out.
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        runUploadService();

        // Download and the app-owned folder are not chosen, so only these four arrive, listed in
        // key order.
        assertEquals(List.of("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg", "DCIM/Camera/VID_1.mp4", "Pictures/Screenshots/SCR_1.png"), uploadedPaths());
        Map<String, Object> video = upload("VID_1.mp4");
        assertEquals("Camera", video.get("Album"));
        assertEquals("video/mp4", video.get("MimeType"));
        // VID_1 was the third file added, so its datetaken is 1700000000000 + 3 × 1000 ms, which
        // is 2023-11-14T22:13:23Z.
        assertEquals("2023-11-14T22:13:23Z", video.get("DateCreated"));
        assertEquals(AndroidAppHost.getDeviceId(app), video.get("DeviceId"));
        // The files are about 3 KB each, so both megabyte figures show 0; the first text may show
        // 0 to 3 of the 4 items done.
        assertTrue(progress.get(0), progress.get(0).matches("Emby Camera Upload [0-3] of 4: \\d+% \\(0 MB/0 MB\\)"));
        assertEquals(List.of("Uploaded 4 items successfully"), completedNotifications());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the page message, which reports 4 of 4 at 100 percent.
        assertEquals("if(window.CameraUpload){window.CameraUpload.onProgress(4,4,100.000000);}", host.webView().getLastEvaluatedJavascript());

        // The second run finds every file already on the server, so nothing is queued and the
        // server still holds four.
        sync.startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        assertTrue(UploadService.getTaskList().isEmpty());
        assertEquals(4, server.uploads.size());
    }

    @Test
    public void aForbiddingPolicyGetsNothingAndARefusedUploadIsTriedAgainAtTheNextTrigger() throws Exception {
        turnOn(camera + "||" + screenshots);
        AndroidSync sync = (AndroidSync) host.bridges().get("AndroidSync");

        // With the server's policy forbidding upload, the work still succeeds but queues nothing.
        server.setAllowCameraUpload(false);
        sync.startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        assertTrue(UploadService.getTaskList().isEmpty());

        server.setAllowCameraUpload(true);
        // Allowed but refused: four tasks are queued and all fail, so no upload lands and no
        // completion notification appears.
        server.setRefuseUploads(true);
        sync.startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        assertEquals(4, UploadService.getTaskList().size());
        runUploadService();
        assertTrue(server.uploads.isEmpty());
        // The first text shows 0 done at 0 percent; the pattern lets the total be anything from 1
        // to 4.
        assertTrue(progress.get(0), progress.get(0).matches("Emby Camera Upload 0 of [1-4]: 0% \\(0 MB/0 MB\\)"));
        assertTrue(completedNotifications().isEmpty());

        server.setRefuseUploads(false);
        // After the failed run the work is enqueued again with the content-trigger tag, and
        // running it retries all four files.
        assertTrue(pendingWork().getTags().contains(WORK + ".contentTrigger"));
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        runUploadService();
        assertEquals(4, server.uploads.size());
        assertEquals(List.of("Uploaded 4 items successfully"), completedNotifications());
    }

    @Test
    public void aNewPhotoTriggersTheWorkAndTurningUploadOffCancelsIt() throws Exception {
        turnOn(camera);
        ((AndroidSync) host.bridges().get("AndroidSync")).startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        runUploadService();
        // Only the camera folder is chosen, which holds three files.
        assertEquals(3, server.uploads.size());

        WorkInfo trigger = pendingWork();
        List<Uri> uris = new ArrayList<>();
        // Plays the job scheduler: for each content URI trigger an observer is registered, with
        // the trigger's descendants flag, that meets the work's constraints when the URI changes.
        for (Constraints.ContentUriTrigger contentTrigger : trigger.getConstraints().getContentUriTriggers()) {
            uris.add(contentTrigger.getUri());
            app.getContentResolver().registerContentObserver(contentTrigger.getUri(), contentTrigger.isTriggeredForDescendants(), new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(trigger.getId());
                }
            });
        }
        // Both the images and the video collections must be watched.
        assertTrue(uris.containsAll(List.of(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));

        // The insert notifies the new item's URI, a descendant of the images collection, which
        // fires the observer and runs the work.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "IMG_3.jpg", "image/jpeg", null);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(trigger.getId()));
        assertEquals(1, UploadService.getTaskList().size());
        // A task id is the server id, a dash, then the item's content URI.
        assertTrue(UploadService.getTaskList().get(0).startsWith(server.serverId() + "-content://media/external/images/media/"));
        UUID next = pendingWork().getId();

        ((AppSettings) host.bridges().get("AppSettings")).set("cameraUploadServers", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The next pending work is cancelled, and no work is left enqueued.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(next).get().getState());
        assertNull(pendingWork());
        // The queued IMG_3 task does not reach the server, so the count stays at three.
        runUploadService();
        assertEquals(3, server.uploads.size());
    }

    @Test
    public void leavingWifiCancelsTheRunningUploadsWhenUploadIsOnlyOnWifi() throws Exception {
        turnOn(camera);
        AppSettings settings = (AppSettings) host.bridges().get("AppSettings");
        ((AndroidSync) host.bridges().get("AndroidSync")).startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        assertEquals(3, UploadService.getTaskList().size());

        // A move to mobile while wifi-only is off, and a move back to wifi after it is turned on,
        // both leave the three tasks in place.
        settings.set("cameraUploadOnlyOnWifi", "false");
        switchNetwork(ConnectivityManager.TYPE_MOBILE);
        settings.set("cameraUploadOnlyOnWifi", "true");
        switchNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(3, UploadService.getTaskList().size());

        // Leaving wifi with the setting on cancels the running uploads, so none arrives.
        switchNetwork(ConnectivityManager.TYPE_MOBILE);
        runUploadService();
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void filesTheServerListsByPathOrUriAreSkippedAndOnlyChosenFoldersAreRead() throws Exception {
        turnOn(camera);
        File earlier = files.get("DCIM/Camera/IMG_1.jpg");
        // The id is the Base64 of the file's path followed by the character 1.
        String pathId = Base64.getEncoder().encodeToString((earlier.getPath() + "1").getBytes());
        // Posts IMG_1 straight to the server under that id, so the server already lists it before
        // the work runs.
        HttpURLConnection post = (HttpURLConnection) new URL(server.address() + "/Devices/CameraUploads?DeviceId=" + AndroidAppHost.getDeviceId(app)
                + "&Name=IMG_1.jpg&Id=" + URLEncoder.encode(pathId, StandardCharsets.UTF_8) + "&api_key=" + server.accessToken()).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(Files.readAllBytes(earlier.toPath()));
        assertEquals(204, post.getResponseCode());

        AndroidSync sync = (AndroidSync) host.bridges().get("AndroidSync");
        sync.startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        runUploadService();
        // IMG_1 still appears because the earlier post stored it under the same name; a total of
        // three shows it was not sent again.
        assertEquals(List.of("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg", "DCIM/Camera/VID_1.mp4"), uploadedPaths());
        assertEquals(3, server.uploads.size());

        ((AppSettings) host.bridges().get("AppSettings")).set("cameraUploadFolders", screenshots + "||" + bucketId(new File(app.getFilesDir(), "Download")));
        sync.startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        runUploadService();
        assertEquals(5, server.uploads.size());

        ((AppSettings) host.bridges().get("AppSettings")).set("cameraUploadFolders", "");
        sync.startCameraUpload();
        assertEquals(WorkInfo.State.SUCCEEDED, runPendingWork());
        assertTrue(UploadService.getTaskList().isEmpty());
    }

    @Test
    public void theNotificationAveragesTheItemsAndCompletionEndsTheBatch() throws Exception {
        // Collects the messages the manager sends towards the page.
        List<String> page = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                page.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.zendenex.app.ACTION_SEND_MESSAGE"));
        new AppSettings(app).setCameraUploadProgressEnabled(true);
        AndroidUploadManager manager = new AndroidUploadManager(app, AppLogger.getLogger(app));
        // The service is built so that the manager's foreground notifications have a target to
        // read back.
        uploadService = Robolectric.buildService(UploadService.class).create();

        // Item a is at 25 percent and b is done: the notification averages (25 + 100) / 2 = 62
        // percent and shows 3.5 of 11 MB as 3 MB/11 MB.
        manager.onProgress(new UploadInfo("a", 0, 2_500_000, 10_000_000, 0), 1, null);
        manager.onSuccess(new UploadInfo("b", 0, 1_000_000, 1_000_000, 0), 2, null, null);
        assertEquals("Emby Camera Upload 1 of 2: 62% (3 MB/11 MB)", foreground());
        shadowOf(Looper.getMainLooper()).idle();
        // The page instead gets the byte ratio, 3.5 / 11 × 100 = 31.818182, with 2 items and 1
        // done.
        assertEquals("if(window.CameraUpload){window.CameraUpload.onProgress(2,1,31.818182);}", page.get(1));

        // After a fails and completes, only b remains in the batch: 1 of 1 at 100 percent, 1 MB.
        manager.onError(new UploadInfo("a", 0, 2_500_000, 10_000_000, 0), 1, null, new IOException("refused"));
        manager.onCompleted(new UploadInfo("a", 0, 2_500_000, 10_000_000, 0), 1, null);
        assertEquals("Emby Camera Upload 1 of 1: 100% (1 MB/1 MB)", foreground());
        // Once the batch has ended, the last foreground notification is no longer ongoing.
        assertFalse((shadowOf(uploadService.get()).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(List.of("Uploaded 1 items successfully"), completedNotifications());

        // A start reported before the upload was registered (or to the observer of an earlier run)
        // shows nothing until its progress comes; a batch whose last upload fails ends without one.
        manager.onStart(new UploadInfo("c", 0, 0, 100, 0), 3, null);
        // c's progress of 50 of 100 bytes opens a new batch, shown as 0 of 1 at 50 percent.
        manager.onProgress(new UploadInfo("c", 0, 50, 100, 0), 3, null);
        assertEquals("Emby Camera Upload 0 of 1: 50% (0 MB/0 MB)", foreground());
        manager.onError(new UploadInfo("c", 0, 50, 100, 0), 3, null, new IOException("refused"));
        // c's failure ends that batch without a second completion notification.
        assertEquals(1, completedNotifications().size());
    }

    /** The page names the stand-in as camera-upload server and the chosen folders. */
    private void turnOn(String folders) throws Exception {
        // Idling at the end lets the app act on the settings it has just been given.
        host = new AppHost();
        signIn(server);
        AppSettings settings = (AppSettings) host.bridges().get("AppSettings");
        settings.set("cameraUploadFolders", folders);
        settings.set("cameraUploadServers", server.serverId());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the enqueued entry of the unique work, or null if none is enqueued.
     */
    private WorkInfo pendingWork() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                return info;
            }
        }
        return null;
    }

    /** The system meets the pending work's constraints; the work runs to its end. */
    private WorkInfo.State runPendingWork() throws Exception {
        // Throws NullPointerException when no work is enqueued.
        UUID id = pendingWork().getId();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
        return awaitFinished(id);
    }

    private WorkInfo.State awaitFinished(UUID id) throws Exception {
        // The worker runs on another thread, so the state is polled up to 200 times at 50 ms,
        // about ten seconds.
        for (int i = 0; i < 200; i++) {
            WorkInfo.State state = WorkManager.getInstance(app).getWorkInfoById(id).get().getState();
            if (state.isFinished()) {
                return state;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("work " + id + " did not finish");
    }

    /**
     * The system's part of the upload service: it creates the service for the first start, passes
     * each start on, and destroys it once it has stopped itself. Returns when no upload is left.
     */
    private void runUploadService() throws Exception {
        // Up to 400 rounds with a 25 ms pause between them, since the uploads finish on other
        // threads.
        for (int i = 0; i < 400; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Starts meant for other services are taken off the queue and ignored.
                if (intent.getComponent() == null || !UploadService.class.getName().equals(intent.getComponent().getClassName())) {
                    continue;
                }
                if (uploadService == null) {
                    uploadService = Robolectric.buildService(UploadService.class, intent).create();
                }
                // Each start gets the next start id, as the system would number them.
                uploadService.withIntent(intent).startCommand(0, ++startId);
                recordProgress();
            }
            // Runs work posted to the main thread, then records any new notification text.
            shadowOf(Looper.getMainLooper()).idle();
            recordProgress();
            if (UploadService.getTaskList().isEmpty()) {
                // The service is destroyed only if it stopped itself with the latest start id;
                // otherwise it is kept for the next run.
                if (uploadService != null && shadowOf(uploadService.get()).getStopSelfId() == startId) {
                    uploadService.destroy();
                    uploadService = null;
                }
                return;
            }
            Thread.sleep(25);
        }
        fail("uploads did not end");
    }

    private void recordProgress() {
        String text = uploadService == null ? null : foreground();
        // A text is added only if it differs from the last one recorded.
        if (text != null && (progress.isEmpty() || !progress.get(progress.size() - 1).equals(text))) {
            progress.add(text);
        }
    }

    private String foreground() {
        Notification notification = shadowOf(uploadService.get()).getLastForegroundNotification();
        // Joins title and text with ": "; returns null before any foreground notification.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private List<String> completedNotifications() {
        List<String> texts = new ArrayList<>();
        // Completion notifications are those whose text begins with Uploaded.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            String text = notification.extras.getString(Notification.EXTRA_TEXT);
            if (text != null && text.startsWith("Uploaded")) {
                texts.add(text);
            }
        }
        return texts;
    }

    private void switchNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given type the active, connected network and calls onAvailable on every
        // registered callback, as a network change would.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
    }

    /** The uploads the stand-in holds, as the local files they came from, each checked byte for byte. */
    private List<String> uploadedPaths() throws IOException {
        List<String> paths = new ArrayList<>();
        // A file is listed only if an upload with its name exists, and its bytes must then match
        // the upload exactly.
        for (Map.Entry<String, File> file : files.entrySet()) {
            Map<String, Object> upload = upload(file.getValue().getName());
            if (upload != null) {
                assertArrayEquals(Files.readAllBytes(file.getValue().toPath()), server.uploadedBytes((String) upload.get("Id")));
                paths.add(file.getKey());
            }
        }
        return paths;
    }

    private Map<String, Object> upload(String name) {
        // Scans the uploads list under its lock and returns the first upload whose Name equals the
        // given name, or null if none does.
        synchronized (server.uploads) {
            for (Map<String, Object> upload : server.uploads) {
                if (name.equals(upload.get("Name"))) {
                    return upload;
                }
            }
        }
        return null;
    }

    /** Writes a file into the app's storage and adds it to the media store, as a camera would. Returns its folder's id. */
    private String addMedia(Uri collection, String folder, String name, String mimeType, String owner) throws IOException {
        File file = new File(new File(app.getFilesDir(), folder), name);
        file.getParentFile().mkdirs();
        // Each file is 100 bytes longer than the one added before it (3000 for the first), and its
        // byte pattern depends on its name.
        byte[] bytes = new byte[3000 + files.size() * 100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (name.hashCode() + i);
        }
        Files.write(file.toPath(), bytes);
        files.put(folder + "/" + name, file);

        ContentValues values = new ContentValues();
        // The bucket id is derived from the parent folder, so files in one folder share it.
        values.put("bucket_id", bucketId(file.getParentFile()));
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("_display_name", name);
        values.put("title", name.substring(0, name.indexOf('.')));
        values.put("mime_type", mimeType);
        // Each file is dated one second after the one before it; the first added gets
        // 1700000000000 + 1000 ms.
        values.put("datetaken", 1700000000000L + files.size() * 1000L);
        values.put("_size", bytes.length);
        values.put("_data", file.getPath());
        values.put("owner_package_name", owner);
        app.getContentResolver().insert(collection, values);
        return bucketId(file.getParentFile());
    }

    /** As the platform makes it: the hash of the folder's lower-case path. */
    private static String bucketId(File folder) {
        // Decimal string of the hash of the lower-case path; the tests build their expected ids
        // the same way.
        return String.valueOf(folder.getPath().toLowerCase().hashCode());
    }

    /**
     * The platform's media store, reduced to what the app reads: images and videos with their
     * columns, and their files.
     */
    public static class MediaStoreProvider extends ContentProvider {

        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A fresh in-memory database for each provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                    + " datetaken INTEGER, mime_type TEXT, title TEXT, _display_name TEXT, _size INTEGER, _data TEXT, owner_package_name TEXT)");
            // The images and video views select rows by media_type 1 and 3, which insert sets from
            // the collection named in the URI.
            db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
            db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String table = uri.getPathSegments().get(1);
            if (uri.getPathSegments().size() > 3) {
                return db.query(table, projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            }
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("media_type", "images".equals(uri.getPathSegments().get(1)) ? 1 : 3);
            // Notifies the new item's URI, which observers registered with descendants on the
            // collection receive.
            Uri item = ContentUris.withAppendedId(uri, db.insert("files", null, values));
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Looks up the row's _data path and opens that file read-only; a missing row gives
            // FileNotFoundException.
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!cursor.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
