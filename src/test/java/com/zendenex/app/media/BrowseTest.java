/*
 * Robolectric tests that connect a MediaBrowserCompat to MediaService inside the test application,
 * then check root selection, the browse tree, paging, search and playback against a StandInServer
 * that serves a JSON library. setUp starts the server, signs in, creates the AppHost whose service
 * reference the tests read, and blocks until the browser connects; tearDown releases these in
 * reverse order. Every asynchronous answer (loaded children, search results, playback state,
 * session metadata) is stored in an AtomicReference and polled through waitFor, which idles the
 * main looper between checks so that callbacks posted there get delivered. Per-server media ids
 * are the server id sid followed by path segments such as "/__ARTISTS__/10" or "/30".
 */
package com.zendenex.app.media;

import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;


import com.zendenex.app.AppHost;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * A car or watch client connecting to MediaService: browsing, searching and playing, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private StandInServer server;
    private AppHost host;
    private MediaBrowserCompat browser;
    /**
     * Server id read once in setUp and used as the prefix of every per-server media id; the paging
     * test restarts the server without re-reading it, so its ids rely on the new server reporting
     * the same id.
     */
    private String sid;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        sid = server.serverId();
        signIn(server);
        host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        browser = new MediaBrowserCompat(app, new ComponentName(app, MediaService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        // connect() is asynchronous, and MediaBrowserCompat rejects getRoot and getExtras before
        // it is connected, so setUp waits for isConnected.
        browser.connect();
        waitFor(browser::isConnected);
    }

    @After
    public void tearDown() {
        // Released in the reverse order of setUp, so the browser lets go of the service before the
        // host and server go away.
        browser.disconnect();
        host.close();
        server.stop();
    }

    /** Runs the main looper until the value is there (not null, not false). */
    static <T> T waitFor(Supplier<T> value) {
        // 500 rounds with a 20 ms sleep give roughly ten seconds before the test fails;
        // Boolean.FALSE counts as "not there yet", so boolean suppliers such as isConnected can be
        // polled too.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        // fail always throws, so this return is never reached.
        return null;
    }

    /**
     * Subscribes, takes the first onChildrenLoaded list and unsubscribes, so a later call for the
     * same id starts a fresh subscription; an empty list is non-null and ends the wait, which is
     * how the empty-root and unknown-server checks get their answer.
     */
    private List<MediaItem> children(String id) {
        AtomicReference<List<MediaItem>> result = new AtomicReference<>();
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                result.set(children);
            }
        });
        List<MediaItem> items = waitFor(result::get);
        browser.unsubscribe(id);
        return items;
    }

    private List<String> titles(String id) {
        return titles(children(id));
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> l = new ArrayList<>();
        for (MediaItem item : items) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            l.add(String.valueOf(item.getDescription().getTitle()));
        }
        return l;
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> l = new ArrayList<>();
        for (MediaItem item : items) {
            l.add(item.getMediaId());
        }
        return l;
    }

    @Test
    public void ownAppCarWearAndAssistantGetTheRootOthersTheEmptyRoot() {
        assertEquals(MediaService.MEDIA_ID_ROOT, browser.getRoot());
        assertTrue(browser.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        assertTrue(browser.getExtras().getBoolean("android.media.browse.AUTO_TABS_OPT_IN_HINT"));

        MediaService service = host.service.get();
        // Incremented before use, so the four packages get uids 10101 to 10104, and each onGetRoot
        // call passes the same package and uid pair that was installed.
        int uid = 10100;
        for (String pkg : Arrays.asList("com.google.android.projection.gearhead", "com.google.android.wearable.app",
                "com.google.android.googlequicksearchbox", "com.example.other")) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.uid = ++uid;
            shadowOf(service.getPackageManager()).installPackage(info);
            // Of the four packages, only com.example.other is expected to get the empty root; the
            // other three get the full root.
            assertEquals(pkg, pkg.equals("com.example.other") ? MediaService.MEDIA_ID_EMPTY_ROOT : MediaService.MEDIA_ID_ROOT,
                    service.onGetRoot(pkg, uid, null).getRootId());
        }
        // A known package name from another uid is refused; the system uid is let in.
        assertEquals(MediaService.MEDIA_ID_EMPTY_ROOT, service.onGetRoot("com.google.android.projection.gearhead", 10200, null).getRootId());
        // The platform package "android" with SYSTEM_UID gets the full root even though it was
        // never installed here.
        assertEquals(MediaService.MEDIA_ID_ROOT, service.onGetRoot("android", android.os.Process.SYSTEM_UID, null).getRootId());
        // The empty root still answers a subscription, with no children.
        assertTrue(children(MediaService.MEDIA_ID_EMPTY_ROOT).isEmpty());
    }

    @Test
    public void browsingWalksSuggestionsLibraryViewsSectionsAndItems() {
        assertEquals(Arrays.asList("Suggestions", "Library", "Playlists"), titles(MediaService.MEDIA_ID_ROOT));
        assertEquals(Arrays.asList("Latest Music", "Recently Played", "Continue Listening", "Favorites", "Frequently Played"),
                titles(MediaService.MEDIA_ID_SUGGESTIONS));
        assertEquals("Late Trains", titles(sid + "/__LATEST__").get(2));
        assertEquals(Arrays.asList("Lanterns"), titles(sid + "/__RECENT__"));
        assertEquals(Arrays.asList("Rope and Sail"), titles(sid + "/__CONTINUE__"));
        assertEquals(Arrays.asList("Lanterns"), titles(sid + "/__FREQUENT__"));
        assertEquals(Arrays.asList("Favorite Albums", "Favorite Artists", "Favorite Songs"), titles("__FAVORITE__"));
        assertEquals(Arrays.asList("Morning Tide"), titles(sid + "/__FAVORITE_SONGS__"));
        // A favorite artist is listed under the artists section id of the same server, so it
        // browses like any other artist.
        assertEquals(Arrays.asList(sid + "/__ARTISTS__/10"), ids(children(sid + "/__FAVORITE_ARTISTS__")));
        assertEquals(Arrays.asList("Evening Mix"), titles(MediaService.MEDIA_ID_PLAYLIST));

        List<MediaItem> library = children(MediaService.MEDIA_ID_LIBRARY);
        // The library lists one node per server, whose media id is the bare server id.
        assertEquals(Arrays.asList(sid), ids(library));
        assertEquals(Arrays.asList(sid + "/__USER_VIEW__/1", sid + "/__PLAYLIST__/2"), ids(children(sid)));
        List<MediaItem> sections = children(sid + "/__USER_VIEW__/1");
        assertEquals(Arrays.asList("Albums", "Album Artists", "Artists", "Composers", "Playlists", "Genres", "Songs", "Tags", "Folders"), titles(sections));

        // Rows line up by index with the nine sections above; every row except Playlists and
        // Genres opens with "Play All" and "Shuffle" entries, and the Composers row has nothing
        // after them.
        String[][] expected = {
                {"Play All", "Shuffle", "First Light", "Harbour Songs", "Late Trains"},
                {"Play All", "Shuffle", "Aurora Lane", "The Night Ferries"},
                {"Play All", "Shuffle", "Aurora Lane", "The Night Ferries"},
                {"Play All", "Shuffle"},
                {"Evening Mix"},
                {"Ambient"},
                {"Play All", "Shuffle", "Dawn", "Fog Horn", "Lanterns", "Morning Tide", "Night Express", "Noon Glare", "Platform Four", "Rope and Sail"},
                {"Play All", "Shuffle", "Seaside"},
                {"Play All", "Shuffle", "First Light", "Harbour Songs", "Late Trains", "Seaside"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(Arrays.asList(expected[i]), titles(sections.get(i).getMediaId()));
        }

        List<MediaItem> album = children(sid + "/30");
        // An album's children are its own id (Play All), its shuffle id, then its tracks 300, 301
        // and 302, so index 3 is track 301.
        assertEquals(Arrays.asList(sid + "/30", sid + "/__SHUFFLE__/30", sid + "/300", sid + "/301", sid + "/302"), ids(album));
        MediaItem track = album.get(3);
        assertEquals("Morning Tide", track.getDescription().getTitle());
        assertEquals("Aurora Lane", track.getDescription().getSubtitle());
        assertTrue(track.isPlayable());
        // The track's icon is the album's primary image (item 30) on the server address, not an
        // image of the track id.
        assertTrue(track.getDescription().getIconUri().toString().startsWith(server.address() + "/emby/Items/30/Images/Primary?"));
        assertTrue(album.get(1).getDescription().getIconUri().toString().endsWith("/drawable/ic_shuffle_white_24dp"));

        assertEquals(Arrays.asList("Play All", "Shuffle", "First Light"), titles(sid + "/__ARTISTS__/10"));
        assertEquals(Arrays.asList("Play All", "Shuffle", "First Light", "Harbour Songs"), titles(sid + "/__GENRES__/20"));
        assertEquals(Arrays.asList("Play All", "Shuffle", "Harbour Songs"), titles(sid + "/__TAGS__/60"));
        List<MediaItem> playlist = children(sid + "/__PLAYLIST__/40");
        // Playlist entries carry both the playlist id and the track id, and keep the playlist's
        // order (311, 300, 321) rather than sorting.
        assertEquals(Arrays.asList(sid + "/40", sid + "/__SHUFFLE__/40", sid + "/__PLAYLIST__/40/311", sid + "/__PLAYLIST__/40/300",
                sid + "/__PLAYLIST__/40/321"), ids(playlist));
        assertEquals(Arrays.asList("Play All", "Shuffle", "Evening Mix"), titles(sid + "/__PLAYLIST__/2"));
    }

    /**
     * Page size follows from the numbers below: 1000 tracks make pages of 500. The first page
     * holds Play All, Shuffle, a Next Page entry, tracks 1 to 500 and the same Next Page entry
     * again, 504 items in all.
     */
    @Test
    public void pagedListsOfferNextPageAndIdsParseTheirPage() throws Exception {
        // A library with a 1000-track album: two pages of PAGE_SIZE.
        StringBuilder tracks = new StringBuilder("{\"Id\": \"33\", \"Name\": \"Long Album\", \"Type\": \"MusicAlbum\", \"ParentId\": \"1\"},\n");
        for (int n = 1; n <= 1000; n++) {
            // Ids run from "330001" to "331000"; the trailing comma is safe because the generated
            // text is inserted in front of the existing items.
            tracks.append(String.format("{\"Id\": \"33%04d\", \"Name\": \"Track %d\", \"Type\": \"Audio\", \"ParentId\": \"33\", \"IndexNumber\": %d},%n", n, n, n));
        }
        Path data = Files.createTempFile("library", ".json");
        data.toFile().deleteOnExit();
        // Prepends the album and its tracks to the "Items" array of a copy of the stock library,
        // then restarts the server on that copy.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/library.json")).replace("\"Items\": [", "\"Items\": [" + tracks));
        server.stop();
        server = StandInServer.start(0, data);
        signIn(server);

        List<MediaItem> first = children(sid + "/33");
        assertEquals(Arrays.asList("Play All", "Shuffle", "Next Page (2/2)", "Track 1"), titles(first.subList(0, 4)));
        assertEquals(504, first.size());
        assertEquals(sid + "/33?page=1", first.get(2).getMediaId());
        assertEquals(first.get(2).getMediaId(), first.get(503).getMediaId());

        List<MediaItem> second = children(sid + "/33?page=1");
        // The second page opens with Play All and Shuffle and goes straight to Track 501: no Next
        // Page entry, since there is no third page.
        assertEquals(Arrays.asList("Play All", "Shuffle", "Track 501"), titles(second.subList(0, 3)));
        assertEquals("Track 1000", second.get(second.size() - 1).getDescription().getTitle());
        // An unreadable page number is page 0; unknown servers and "@empty@" are empty.
        assertEquals(titles(first), titles(sid + "/33?page=x"));
        assertTrue(children("other/33").isEmpty());
        assertTrue(children("@empty@").isEmpty());
    }

    /**
     * Same polling pattern as children; onError stores an empty list so a failed search ends the
     * wait instead of timing out.
     */
    private List<MediaItem> search(String query) {
        AtomicReference<List<MediaItem>> result = new AtomicReference<>();
        MediaBrowserCompat.SearchCallback callback = new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaItem> items) {
                result.set(items);
            }

            @Override
            public void onError(String query, Bundle extras) {
                result.set(new ArrayList<>());
            }
        };
        browser.search(query, null, callback);
        return waitFor(result::get);
    }

    @Test
    public void searchAnswersPlaylistsArtistsAlbumsAndSongsInGroups() {
        List<MediaItem> items = search("n");
        // Results come in groups: the matching playlist, artist 10, albums 31 and 32, then songs.
        assertEquals(Arrays.asList(sid + "/__PLAYLIST__/40", sid + "/__ARTISTS__/10", sid + "/31", sid + "/32"), ids(items.subList(0, 4)));
        List<String> groups = new ArrayList<>();
        for (MediaItem item : items) {
            String group = item.getDescription().getExtras().getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT");
            // Only items in the "Songs" group are playable; the assertion message names the group
            // on failure.
            assertEquals(group, "Songs".equals(group), item.isPlayable());
            groups.add(group);
        }
        assertEquals(Arrays.asList("Playlists", "Artists", "Albums", "Albums", "Songs"), groups.subList(0, 5));
        // Song order is not checked, hence the comparison as sets.
        assertEquals(new HashSet<>(Arrays.asList("Dawn", "Morning Tide", "Noon Glare", "Lanterns", "Rope and Sail", "Fog Horn", "Night Express")),
                new HashSet<>(titles(items.subList(4, items.size()))));

        assertTrue(search("no such thing").isEmpty());
    }

    /** "current item: queued item ids" while the session is buffering or playing, else null. */
    private static String playing(Playback playback, MediaControllerCompat controller, boolean sorted) {
        PlaybackStateCompat state = controller.getPlaybackState();
        if (state == null || (state.getState() != PlaybackStateCompat.STATE_BUFFERING && state.getState() != PlaybackStateCompat.STATE_PLAYING)
                || playback.getCurrentItem() == null) {
            return null;
        }
        List<String> queue = new ArrayList<>();
        for (MediaMetadataCompat item : playback.getPlaylist()) {
            queue.add(item.getString("itemId"));
        }
        if (sorted) {
            Collections.sort(queue);
        }
        return playback.getCurrentItem().getDescription().getTitle() + ": " + String.join(" ", queue);
    }

    @Test
    public void playFromMediaIdStaysBehindThePremiereCheckAndSearchQueuesTheServersItems() {
        MediaControllerCompat controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
        // Reaches the service's private mPlaybackManager through reflection to read the queue and
        // current item directly.
        Playback playback = ReflectionHelpers.<PlaybackManager>getField(host.service.get(), "mPlaybackManager").getPlayback();

        // A car's media id needs the server's Premiere status, which nothing here grants.
        controller.getTransportControls().playFromMediaId(sid + "/30", new Bundle());
        // The refusal shows only as an error playback state, so the test waits for STATE_ERROR and
        // then checks that nothing became current.
        PlaybackStateCompat refused = waitFor(() -> {
            PlaybackStateCompat state = controller.getPlaybackState();
            return state != null && state.getState() == PlaybackStateCompat.STATE_ERROR ? state : null;
        });
        assertTrue(String.valueOf(refused.getErrorMessage()).contains("Premiere is required"));
        assertNull(playback.getCurrentItem());

        // A voice search that reports its events is not a car's, so it plays.
        Bundle voice = new Bundle();
        // The "reportEvents" extra is what makes this request count as not coming from a car.
        voice.putBoolean("reportEvents", true);
        controller.getTransportControls().playFromSearch("Aurora Lane", voice);
        String artist = waitFor(() -> playing(playback, controller, true));
        // Searching the artist queues tracks 300, 301, 302 and 321, shown sorted.
        assertTrue(artist, artist.endsWith(": 300 301 302 321"));
        // The session shows the playing item, with its artwork fetched and scaled by AlbumArtCache.
        String title = artist.substring(0, artist.indexOf(':'));
        // Artwork loads after playback starts, so this waits until the session metadata has both
        // the playing title and an album-art bitmap.
        MediaMetadataCompat metadata = waitFor(() -> {
            // Reads the metadata stored in the session through the private fields mSession, mImpl
            // and mMetadata.
            MediaMetadataCompat m = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(host.service.get(), "mSession"), "mImpl"), "mMetadata");
            return m != null && title.equals(m.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    && m.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null ? m : null;
        });
        // Album art is 400 pixels wide and the display icon 128.
        assertEquals(400, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());
        assertEquals(128, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON).getWidth());

        // An empty query queues all eight songs of the Songs section; because waitFor keeps
        // polling on false, a mismatch here fails as a timeout rather than as an assertion.
        controller.getTransportControls().playFromSearch("", voice);
        waitFor(() -> String.valueOf(playing(playback, controller, true)).endsWith(": 300 301 302 310 311 312 320 321"));
    }
}
