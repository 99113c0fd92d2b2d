package com.zendenex.app.sync;

import android.content.Context;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.model.apiclient.ConnectionMode;
import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.app.model.logging.ILogger;

public class ServerSync {

    private final ApiClient apiClient;
    private final Context context;
    private final ILogger logger;
    private final MediaSync mediaSync;

    public ServerSync(ApiClient apiClient,
                      AppSettings appSettings,
                      Context context,
                      ILogger logger) {

        this.apiClient = apiClient;
        this.context = context;
        this.logger = logger;
        this.mediaSync = new MediaSync(context, logger, apiClient, appSettings);
    }

    /**
     * Media sync starts only after a server URL has been determined. If no connection can be made,
     * onFailure is called and nothing is synced. On success the callback is passed on to
     * MediaSync.
     */
    public void startSync(final Callback callback) {
        logger.Info("ServerSync: Starting sync for server: %s '%s'", apiClient.getServerId(), apiClient.getServerName());

        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo result, String url,  ConnectionMode mode) {

                // The resolved server info, URL and connection mode are ignored here. Only the
                // fact that a URL was found matters.
                onAfterServerUrlDetermined(callback);
            }

            @Override
            public void onServerConnectionFailed(ServerInfo server) {
                callback.onFailure();
            }
        });
    }

    private void onAfterServerUrlDetermined(final Callback callback) {

        mediaSync.sync(apiClient, callback);
    }

    public interface Callback {
        void onSuccess();
        void onFailure();
    }
}
