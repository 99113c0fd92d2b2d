package com.zendenex.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.zendenex.app.MainApp;
import com.zendenex.app.download.exo.ExoDownloadManager;
import com.zendenex.app.sync.data.AndroidFileRepository;
import com.zendenex.app.sync.data.ExternalStorageInfoList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileRepositoryTest {

    private OfflineHost host;
    private MainApp app;
    private AndroidFileRepository files;

    @Before
    public void setUp() {
        host = new OfflineHost();
        app = (MainApp) RuntimeEnvironment.getApplication();
        files = (AndroidFileRepository) host.bridges().get("AndroidFileRepository");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void thePageFindsSizesAndDeletesItsFiles() throws Exception {
        File downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String folder = host.page(() -> files.getFullPath("Music##First Light", false, false, false));
        String path = host.page(() -> files.combinePath(folder, files.getValidFileName("Dawn: Live?.wav")));
        assertEquals(new File(downloads, "Music/First Light/Dawn_ Live_.wav").getPath(), path);
        assertEquals(folder, host.page(() -> files.getParentPath(path)));
        assertFalse(host.page(() -> files.fileExists(path)));

        new File(folder).mkdirs();
        Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
        assertTrue(host.page(() -> files.fileExists(path)));
        assertEquals(3L, (long) host.page(() -> files.getItemFileSize(path)));

        // While a download to that path waits (here for Wi-Fi), the file counts as empty.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ExoDownloadManager downloadManager = (ExoDownloadManager) host.bridges().get("ExoDownloadManager");
        host.page(() -> downloadManager.queueDownload("http://127.0.0.1:9/Audio/300/universal", path, "Dawn", true, ""));
        host.runUntil(() -> host.page(() -> files.getItemFileSize(path)) == 0);

        host.page(() -> files.deleteFile(path));
        assertFalse(new File(path).exists());
        assertTrue(new File(folder).exists());
        host.page(() -> files.deleteDirectory(new File(downloads, "Music").getPath()));
        assertFalse(new File(downloads, "Music").exists());
        assertEquals(0L, (long) host.page(() -> files.getItemFileSize(path)));
    }

    @Test
    public void validFileNamesAndFullPaths() throws Exception {
        assertEquals("AC_DC_ Live _1_ - _Best_ of_ _ Vol_2", files.getValidFileName("AC/DC: Live <1> - *Best* of? | Vol\\2"));
        assertEquals("50_ off_ the _price_ list", files.getValidFileName("50% off\u0007 the \"price\" list"));
        assertEquals("Vol. 2", files.getValidFileName("Vol. 2..."));
        assertEquals("(invalid)", files.getValidFileName(".."));
        assertEquals("(invalid)", files.getValidFileName(""));
        try {
            files.getValidFileName(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        assertEquals(new File(app.getFilesDir(), "metadata/images/50_Primary_0").getPath(), files.getFullPath("images##50_Primary_0", true, true, false));
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Videos/The Quiet Harbour").getPath(),
                files.getFullPath("Videos##The Quiet Harbour", false, false, false));

        // With emulated storage only, the page's storage list offers it, then the public downloads.
        File cardFiles = app.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageEmulated(cardFiles, true);
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", cardFiles, "Shared storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsEmulated(true).build());
        assertEquals(List.of("%externalstorage% Shared storage " + cardFiles.getPath(),
                "%publicdownloads% Downloads content://media/external/downloads/Download"), storageList());

        // The app's external storage is a removable card: the storage list offers it first, and the
        // sync path chosen on it puts the downloads in a folder of their own there.
        ShadowEnvironment.setExternalStorageRemovable(cardFiles, true);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", cardFiles, "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        assertEquals(List.of("%externalstorage% SD card " + cardFiles.getPath(),
                "%publicdownloads% Downloads content://media/external/downloads/Download"), storageList());
        new AppSettings(app).setSyncPath("%externalstorage%");
        assertEquals(new File(cardFiles, "emby_downloads/Music/Dawn.wav").getPath(), files.getFullPath("Music##Dawn.wav", true, false, false));
    }

    /** The storage list as the page gets it from the bridge: uuid, name and path of each entry. */
    private List<String> storageList() throws Exception {
        ExternalStorageInfoList storages = host.page(() -> files.getExternalStorageDirs());
        List<String> list = new ArrayList<>();
        for (int i = 0; i < storages.size(); i++) {
            list.add(storages.get(i).getUuid() + " " + storages.get(i).getName() + " " + storages.get(i).getPath());
        }
        return list;
    }
}
