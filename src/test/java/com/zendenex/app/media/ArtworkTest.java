/*
 * Tests both sources of an item's artwork. The image URL that MediaSource builds points at the
 * server until the item's image exists at the path LocalAssetHelper gives for synced files, and
 * from then on points at an ArtworkProvider content URI. The test downloads the server's image,
 * writes it to that path and reads it back through the content resolver and BitmapHelper. It then
 * fetches the remote URL through AlbumArtCache twice, with the server stopped in between.
 */
package com.zendenex.app.media;

import static com.zendenex.app.TestSupport.await;
import static com.zendenex.app.TestSupport.signIn;
import static com.zendenex.app.media.BrowseTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.AlbumArtCache;
import com.zendenex.app.apiinteraction.android.BitmapHelper;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.sync.data.LocalAssetHelper;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {

    private StandInServer server;
    private ApiClient apiClient;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // Signing in resolves the server address, which the image URLs are built from.
        apiClient = signIn(server);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Bitmap[] fetch(String url) {
        AtomicReference<Bitmap[]> result = new AtomicReference<>();
        // The listener receives the large bitmap and the icon bitmap; index 0 of the returned
        // array is the large one.
        AlbumArtCache.getInstance().fetch(url, new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage) {
                result.set(new Bitmap[]{bigImage, iconImage});
            }
        });
        return waitFor(result::get);
    }

    @Test
    public void localArtworkIsServedByTheArtworkProviderAndRemoteArtworkIsFetchedAndCached() throws Exception {
        BaseItemDto album = await(r -> apiClient.getItem(server.userId(), "32", r));
        String remote = MediaSource.getImageUrl(apiClient, album);
        // The URL is passed as the assertion message, so a failure shows it.
        assertTrue(remote, remote.startsWith(server.address() + "/emby/Items/32/Images/Primary?"));

        // The sync stores the item's image where LocalAssetHelper says; from then on it is local.
        byte[] png;
        try (InputStream in = new URL(remote).openStream()) {
            png = in.readAllBytes();
        }
        File file = new File(new LocalAssetHelper(app).getLocalMetadataPath(server.serverId(), "32", "Primary", 0));
        // The parent folders are created first because Files.write does not create missing
        // directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png);
        // This is the same call as before and only the file on disk has changed, so the choice
        // between local and remote is made on each call.
        String local = MediaSource.getImageUrl(apiClient, album);
        assertTrue(local, local.startsWith("content://com.zendenex.app.media.ArtworkProvider/"));
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(local))) {
            assertArrayEquals(png, in.readAllBytes());
        }
        // The content URI also works as a bitmap source: asked for at most 800 x 800, the bitmap
        // comes back 400 pixels wide.
        assertEquals(400, BitmapHelper.fetchAndRescaleBitmap(local, 800, 800).getWidth());
        File outside = new File(app.getCacheDir(), "x.png");
        Files.write(outside.toPath(), png);
        try {
            // A path under the app's cache directory is refused with FileNotFoundException, even
            // though the file exists.
            app.getContentResolver().openInputStream(Uri.parse("content://com.zendenex.app.media.ArtworkProvider/" + Uri.encode(outside.getPath())));
            fail();
        } catch (FileNotFoundException expected) {
        }

        // Remote artwork, once fetched, comes from the cache.
        Bitmap art = fetch(remote)[0];
        // With the server stopped only a cached copy can answer, and assertSame shows it is the
        // very Bitmap object from the first fetch.
        server.stop();
        assertSame(art, fetch(remote)[0]);
    }
}
