/*
 * Restores the saved server credentials when it is built, and takes new credentials from the
 * WebView's JavaScript bridge, turning them into a server list for the shared ConnectionManager.
 * The raw JSON is written to the encrypted settings before it is parsed. A later instance
 * therefore parses the same JSON again in its constructor and rebuilds the same clients.
 */
package com.zendenex.app.apiinteraction.android;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.model.apiclient.NativeCredentials;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.EncryptedAppSettings;

public class AndroidCredentialManager {

    private final ConnectionManager connectionManager;
    private Context context;
    private final IJsonSerializer jsonSerializer;
    private final ILogger logger;
    /**
     * Holds the encrypted raw credentials JSON. It is read once at construction and replaced on
     * each updateCredentials call.
     */
    private final EncryptedAppSettings appSettings;

    public AndroidCredentialManager(ConnectionManager connectionManager, Context context, ILogger logger){
        this.connectionManager = connectionManager;
        this.context = context;
        this.logger = logger;
        this.jsonSerializer = new GsonJsonSerializer();
        this.appSettings = new EncryptedAppSettings(context);

        // This runs while ConnectionManager is still inside its own constructor, so clients can
        // exist before the web layer sends any credentials.
        String json = appSettings.getCredentialsJson();

        if (!TextUtils.isEmpty(json)) {
            updateConnectionManager(json);
        }
    }

    @JavascriptInterface
    public void updateCredentials(String json) {
        // The JSON is saved before parsing, so even JSON that fails to parse is kept and parsed
        // again at the next construction.
        appSettings.setCredentialsJson(json);
        this.updateConnectionManager(json);
        // Signal that sync is active
        AppSettings settings = new AppSettings(this.context);
        // The sync flag is set however parsing turns out, including for empty JSON.
        settings.setSyncActive(true);
    }

    @JavascriptInterface
    public void onServerAddressChanged(String serverId, String newAddress) {
        this.logger.Info("AndroidCredentialManager: onServerAddressChanged %s - %s", serverId, newAddress);
        // Only a client already registered under serverId is changed; an unknown id is only
        // logged. The stored credentials JSON is not rewritten here.
        ApiClient apiClient = this.connectionManager.getApiClient(serverId);
        if (apiClient != null) {
            apiClient.setServerAddress(newAddress);
        }
    }

    private void updateConnectionManager(String text) {
        // Empty credentials mean no server has been connected yet
        if (TextUtils.isEmpty(text)) {
            this.logger.Info("AndroidCredentialManager: Connecting to server for the first time. Creating new credentials...");
            return;
        }

        NativeCredentials credentials;
        try {
            // A parse failure is logged and swallowed, and the existing clients stay as they are.
            credentials = this.jsonSerializer.DeserializeFromString(text, NativeCredentials.class);

            if (credentials != null) {
                // ConnectionManager adds or updates clients by server id. Servers missing from
                // this list keep their existing clients.
                connectionManager.updateApiClients(credentials.getServers());
            }

        } catch (Exception e) {
            this.logger.ErrorException("AndroidCredentialManager: Failed to deserialize native credentials", e);
        }

    }

}
