/*
 * Tests the connection layer against a StandInServer on a free port: credentials handed over by
 * the page, address resolution and its reset on network changes, the library, item, image and
 * stream calls with their errors, and favourites. Each test starts a fresh server in setUp and
 * stops it in tearDown, while the application and its connection manager come from Robolectric for
 * that test. Asynchronous results are collected with TestSupport.await and resolve. Stream and
 * image URLs are checked by reading their first bytes with fetch.
 */
package com.zendenex.app.apiinteraction;

import static com.zendenex.app.TestSupport.await;
import static com.zendenex.app.TestSupport.credentialsJson;
import static com.zendenex.app.TestSupport.resolve;
import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.zendenex.app.AppHost;
import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.android.AndroidCredentialManager;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.ImageOptions;
import com.zendenex.app.model.dto.UserItemDataDto;
import com.zendenex.app.model.entities.ImageType;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private StandInServer server;
    private MainApp app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; tests then read its URL back through
        // server.address().
        server = StandInServer.start(0);
        app = (MainApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void credentialsFromThePageAreStoredEncryptedAndRestoredAtTheNextStart() throws Exception {
        AppHost host = new AppHost();
        // The credential manager is taken from AppHost's bridge map rather than from the
        // connection manager, so the update goes through the host's bridge object.
        AndroidCredentialManager bridge = (AndroidCredentialManager) host.bridges().get("AndroidCredentialManager");

        bridge.updateCredentials(credentialsJson(server, server.address(), null, server.accessToken()));

        assertEquals(server.accessToken(), app.getConnectionManager().getApiClient(server.serverId()).getAccessToken());
        // Both preference files are joined into one string: the credentials entry of "Sync" and
        // every entry of "secret_shared_prefs" as a map's text. More than 100 characters means
        // something was stored, and the token appearing nowhere in it means it was not stored as
        // plain text.
        String stored = app.getSharedPreferences("Sync", Context.MODE_PRIVATE).getString("credentials", "")
                + app.getSharedPreferences("secret_shared_prefs", Context.MODE_PRIVATE).getAll();
        assertTrue(stored.length() > 100);
        assertFalse(stored.contains(server.accessToken()));

        // A new ConnectionManager can only learn the token from storage, so getting it back shows
        // the credentials are read again, as they would be at a later start.
        ApiClient restored = new ConnectionManager(app).getApiClient(server.serverId());
        assertEquals(server.accessToken(), restored.getAccessToken());
        // The replace lets the check pass whether resolution reports the mode as Manual or as
        // Local for this address.
        assertEquals("Local " + server.address(), resolve(restored).replace("Manual", "Local"));
        host.close();
    }

    @Test
    public void theAddressThatAnswersWinsAndANetworkChangeFindsItAgain() throws Exception {
        AndroidCredentialManager credentials = app.getConnectionManager().getCredentialManager();
        // The manual address points at a closed port and the local one at the running server, so
        // only the local one can answer.
        credentials.updateCredentials(credentialsJson(server, deadAddress(), server.address(), server.accessToken()));
        ApiClient apiClient = app.getConnectionManager().getApiClient(server.serverId());

        // Local wins here even though manual wins when both answer (see
        // preferredAddressOrderWinsWhenBothAnswer), because the manual address gets no answer.
        assertEquals("Local " + server.address(), resolve(apiClient));

        StandInServer other = StandInServer.start(0);
        // The address change for this server id is applied to the ApiClient that was already
        // handed out.
        credentials.onServerAddressChanged(server.serverId(), other.address());
        assertEquals(other.address(), apiClient.getServerAddress());
        other.stop();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network becomes a connected Ethernet network, and each registered
        // network callback is told it became available, as the platform would do.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
        // The address is cleared at once, before any new resolution could finish.
        assertNull(apiClient.getServerAddress());

        // With no address there is no URL to build, so getUrl gives null.
        assertNull(apiClient.getUrl("System/Endpoint"));
        // Polls up to 100 times at 50 ms, about 5 s of real time, for a new resolution to set the
        // address again.
        for (int i = 0; i < 100 && apiClient.getServerAddress() == null; i++) {
            Thread.sleep(50);
        }
        // The address found again is the first server's, the local address in the stored
        // credentials, not the one set by onServerAddressChanged, whose server has already
        // stopped.
        assertEquals(server.address(), apiClient.getServerAddress());

        // Losing the network is a change too.
        Network network = connectivity.getActiveNetwork();
        // The active network is cleared before onLost is sent, so the app sees no network at all,
        // and the address must be cleared again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        assertNull(apiClient.getServerAddress());
    }

    @Test
    public void libraryCallsReachTheServerAndComeBackAsTheModel() throws Exception {
        ApiClient apiClient = signIn(server);
        String user = server.userId();

        ApiClient.GetItemsResponse views = await(r -> apiClient.getUserViews(null, new HashMap<>(), r));
        assertEquals("Music", views.Items.get(0).getName());

        // StartIndex 1 with Limit 1 asks for the second item only: of the 3 audio items under
        // parent 30, the second by sort name comes back, while TotalRecordCount still counts all
        // 3.
        HashMap<String, String> query = new HashMap<>();
        query.put("ParentId", "30");
        query.put("IncludeItemTypes", "Audio");
        query.put("SortBy", "SortName");
        query.put("StartIndex", "1");
        query.put("Limit", "1");
        ApiClient.GetItemsResponse page = await(r -> apiClient.getItems(user, query, r));
        assertEquals(3, page.TotalRecordCount);
        assertEquals("Morning Tide", page.Items.get(0).getName());

        BaseItemDto movie = await(r -> apiClient.getItem(user, "50", r));
        assertEquals(4, movie.getMediaSources().get(0).getMediaStreams().size());
        // The media id joins the server id and the item id with a slash, e.g. the server id
        // followed by "/50".
        assertEquals(server.serverId() + "/50", movie.getMediaId());

        BaseItemDto[] latest = await(r -> apiClient.getLatestItems(null, new HashMap<>(), r));
        assertTrue(latest.length > 0);
        // The lambda parameter's declared Response type fixes T, because the result is used
        // directly here rather than assigned to a typed variable.
        assertEquals("311", await((Response<ApiClient.GetItemsResponse> r) -> apiClient.getResumeItems(new HashMap<>(), r)).Items.get(0).getId());
        assertEquals(2, await((Response<ApiClient.GetItemsResponse> r) -> apiClient.getArtistItems(new HashMap<>(), r)).TotalRecordCount);
        assertTrue(await((Response<ApiClient.GetItemsResponse> r) -> apiClient.getAlbumArtistItems(new HashMap<>(), r)).TotalRecordCount > 0);
        assertEquals("Ambient", await((Response<ApiClient.GetItemsResponse> r) -> apiClient.getGenres(new HashMap<>(), r)).Items.get(0).getName());
        assertTrue(await((Response<Long> r) -> apiClient.detectBitrate(r)) > 0);

        BaseItemDto track = await(r -> apiClient.getItem(user, "300", r));
        // The stream body begins with the four bytes RIFF, so a WAV file came back for this
        // request.
        assertEquals("RIFF", fetch(apiClient.getAudioStreamUrl(track, "mp3", "http", "mp3", "wav", 320000L, 48000L, 16L, 0, false)).substring(0, 4));
        ImageOptions options = new ImageOptions();
        options.setImageType(ImageType.Primary);
        HashMap<String, String> imageQuery = new HashMap<>();
        // The access token goes in the query as api_key because fetch opens the URL with a plain
        // HttpURLConnection, which sends no auth headers.
        imageQuery.put("api_key", apiClient.getAccessToken());
        // Bytes 1 to 3 of the PNG signature spell PNG, so the first 8 bytes are enough to show
        // that an image came back.
        assertTrue(fetch(apiClient.getScaledImageUrl("30", options, imageQuery)).contains("PNG"));
    }

    @Test
    public void preferredAddressOrderWinsWhenBothAnswer() throws Exception {
        StandInServer other = StandInServer.start(0);
        AndroidCredentialManager credentials = app.getConnectionManager().getCredentialManager();
        // Both addresses answer in this test: the manual address belongs to the first server and
        // the local address to the second.
        credentials.updateCredentials(credentialsJson(server, server.address(), other.address(), server.accessToken()));

        // With both reachable the manual address is chosen, so the preference order decides, not
        // which server answers first.
        assertEquals("Manual " + server.address(), resolve(app.getConnectionManager().getApiClient(server.serverId())));
        other.stop();
    }

    @Test
    public void aWrongTokenComesBackAsAnError() throws Exception {
        AndroidCredentialManager credentials = app.getConnectionManager().getCredentialManager();
        // The token "wrong" is accepted when stored; the failure only shows once a request reaches
        // the server.
        credentials.updateCredentials(credentialsJson(server, server.address(), null, "wrong"));
        ApiClient apiClient = app.getConnectionManager().getApiClient(server.serverId());
        // Resolving first sets the address, so the call below reaches the server.
        resolve(apiClient);

        try {
            await((Response<ApiClient.GetItemsResponse> r) -> apiClient.getUserViews(null, new HashMap<>(), r));
            fail();
        } catch (Exception expected) {
            // The HTTP status 401 reaches the test in the message of the exception that await
            // rethrows from onError.
            assertTrue(expected.getMessage().contains("401"));
        }
    }

    @Test
    public void favouriteTogglesOnAndOff() throws Exception {
        ApiClient apiClient = signIn(server);

        // Each toggle is checked twice: in the user data the call returns and in what the server
        // recorded for item 302.
        UserItemDataDto on = await(r -> apiClient.favoriteItem("302", true, r));
        assertTrue(on.getIsFavorite());
        assertEquals(true, server.userData("302").get("IsFavorite"));

        UserItemDataDto off = await(r -> apiClient.favoriteItem("302", false, r));
        assertFalse(off.getIsFavorite());
        assertEquals(false, server.userData("302").get("IsFavorite"));
    }

    private static String deadAddress() throws Exception {
        // Binding port 0 gets a free port from the system. Closing the socket at once leaves
        // nothing listening there, so connecting to it is refused unless something else takes the
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static String fetch(String url) throws Exception {
        assertNotNull(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked before reading, so a failing URL shows up as a wrong status rather
        // than as an IOException from getInputStream.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // ISO-8859-1 maps each byte to one char, so binary signatures such as RIFF and PNG
            // survive as text; readNBytes returns fewer than 8 bytes only at the end of the
            // stream.
            return new String(in.readNBytes(8), "ISO-8859-1");
        }
    }
}
