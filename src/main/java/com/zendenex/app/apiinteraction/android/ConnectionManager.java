/*
 * Keeps one ApiClient per server id, creates or refreshes these clients from server lists sent by
 * its AndroidCredentialManager, and notifies every client when the active network type changes.
 * The constructor order matters: the credential manager may call updateApiClients at once. That
 * call needs localAssetHelper and the executor, and both are ready before it. The network callback
 * also cancels camera uploads when the active network is not Wi-Fi and the upload setting demands
 * Wi-Fi. All clients created here share one four-thread pool.
 */
package com.zendenex.app.apiinteraction.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.ApiClientEx;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.app.sync.AndroidUploadManager;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.data.LocalAssetHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionManager {

    /**
     * A concurrent map lets network callbacks iterate the clients while credential updates from
     * the JavaScript bridge insert them.
     */
    private final Map<String, ApiClient> apiClients = new ConcurrentHashMap<>();
    ExecutorService executorService = Executors.newFixedThreadPool(4);

    private final AndroidCredentialManager credentialManager;
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkListener = new ConnectivityManager.NetworkCallback() {

        // Starts at -1, the same value used when there is no active network.
        private int lastNetworkType = -1;

        @Override
        public void onAvailable(Network network) {
            onNetworkChanged();
        }

        @Override
        public void onUnavailable() {
            onNetworkChanged();
        }

        @Override
        public void onLost(Network network) {
            onNetworkChanged();
        }

        // Clients are notified only when the legacy network type changes. Moving from Wi-Fi (1) to
        // mobile (0) notifies them, and losing the network (-1) notifies them too, but moving
        // between two Wi-Fi networks does not.
        private void onNetworkChanged() {
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            int type = -1;
            if (networkInfo != null) {
                type = networkInfo.getType();
            }

            if (type != lastNetworkType) {
                lastNetworkType = type;
                for (ApiClient client : apiClients.values()) {
                    client.onNetworkChanged();
                }
            }

            // With no active network, the upload check is skipped.
            if (networkInfo == null) {
                return;
            }

            // Cancel all uploads if we're off wifi and the settings don't allow it
            AppSettings settings = new AppSettings(context);
            if (settings.getCameraUploadOnlyOnWifi() && type != ConnectivityManager.TYPE_WIFI) {
                AndroidUploadManager.cancelAllUploads();
            }
        }
    };
    private final LocalAssetHelper localAssetHelper;

    public ConnectionManager(Context context) {
        this.context = context;
        localAssetHelper = new LocalAssetHelper(context);
        // This must come after localAssetHelper is assigned, because the credential manager's
        // constructor may reach addOrUpdateApiClient straight away.
        credentialManager = new AndroidCredentialManager(this, context, AppLogger.getLogger(context));
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // On API 24 and later only default-network changes are reported. If registration
                // throws, the exception is swallowed and the clients get no network notifications.
                connectivityManager.registerDefaultNetworkCallback(networkListener);
            } catch (SecurityException | IllegalArgumentException ex) {

            }
        } else {
            // Older devices listen to every network with internet capability; the type comparison
            // in onNetworkChanged filters out repeats.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            connectivityManager.registerNetworkCallback(request, networkListener);
        }
    }

    public ApiClient getApiClient(String serverId) {
        return apiClients.get(serverId);
    }

    public ApiClient getLastUsedApiClient() {

        // values() is a live view, so it is copied before sorting. Clients are ordered newest
        // access first, and the first one with a non-empty access token is returned, or null if no
        // client has one.
        ArrayList<ApiClient> clients = new ArrayList<>(getApiClients());

        Collections.sort(clients, (a, b) -> {
            return Long.compare(b.getDateLastAccessed(), a.getDateLastAccessed());
        });

        for (ApiClient client : clients) {
            if (!TextUtils.isEmpty(client.getAccessToken())) {
                return client;
            }
        }

        return null;
    }

    public Collection<ApiClient> getApiClients() {
        return apiClients.values();
    }

    public void updateApiClients(List<ServerInfo> servers) {
        // A null or empty list leaves the clients unchanged.
        if (servers == null || servers.isEmpty()) {
            return;
        }

        for (ServerInfo server : servers) {
            this.addOrUpdateApiClient(server);
        }
    }

    private ApiClient addOrUpdateApiClient(ServerInfo server) {

        // An existing client for the id is reused and updated in place. If ids repeat in one list,
        // the last ServerInfo given is the one the client ends up with.
        ApiClient client = this.apiClients.get(server.getId());

        if (client == null) {
            client = new ApiClientEx(server, this.context, AppLogger.getLogger(this.context), executorService, localAssetHelper);
        }

        AppLogger.getLogger(this.context).Info("Updating apiclient serverinfo id: %s, Name: %s", server.getId(), server.getName());
        client.setServerInfo(server);

        this.apiClients.put(server.getId(), client);

        return client;
    }

    public AndroidCredentialManager getCredentialManager() {
        return credentialManager;
    }
}
