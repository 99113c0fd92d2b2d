/*
 * Helpers that let the tests act as the web page does and then wait on the app's asynchronous
 * callbacks. credentialsJson builds the one-server credentials document that the page hands to the
 * credential bridge. signIn feeds that document to the application's connection manager, takes the
 * ApiClient for the server id and resolves its address. resolve and await each turn a callback
 * into a CompletableFuture and block on it for up to 10 seconds, so a callback that never arrives
 * fails the test with a TimeoutException.
 */
package com.zendenex.app;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.android.AndroidCredentialManager;
import com.zendenex.app.model.apiclient.ConnectionMode;
import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * What the tests share: the page's part of signing in, and waiting for the app's callbacks.
 */
public class TestSupport {

    public static String credentialsJson(StandInServer server, String manualAddress, String localAddress, String token) {
        return String.format("{\"Servers\":[{\"Id\":\"%s\",\"Name\":\"Stand-in\",\"UserId\":\"%s\",\"AccessToken\":\"%s\",\"ManualAddress\":%s,\"LocalAddress\":%s}]}",
                server.serverId(), server.userId(), token, quote(manualAddress), quote(localAddress));
    }

    private static String quote(String value) {
        // Gives the JSON literal null for a missing value, otherwise the value wrapped in double
        // quotes.
        return value == null ? "null" : "\"" + value + "\"";
    }

    /**
     * Signs in to the stand-in through the credentials bridge, as the page does, and resolves the
     * server's address.
     */
    public static ApiClient signIn(StandInServer server) throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        AndroidCredentialManager credentials = app.getConnectionManager().getCredentialManager();
        credentials.updateCredentials(credentialsJson(server, server.address(), null, server.accessToken()));
        ApiClient apiClient = app.getConnectionManager().getApiClient(server.serverId());
        // Resolving here means callers get a client whose server address is already set; the
        // description that resolve returns is ignored.
        resolve(apiClient);
        return apiClient;
    }

    public static String resolve(ApiClient apiClient) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo serverInfo, String url, ConnectionMode mode) {
                // The result is the mode name, a space and the URL, e.g. "Local " followed by the
                // server's address; a failed connection yields null instead.
                result.complete(mode + " " + url);
            }

            @Override
            protected void onServerConnectionFailed(ServerInfo serverInfo) {
                result.complete(null);
            }
        });
        // Waits at most 10 seconds; a callback that never comes surfaces as a TimeoutException.
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Calls the app and waits for its Response; an onError is thrown as the exception.
     */
    public static <T> T await(Consumer<Response<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(new Response<T>() {
            @Override
            public void onResponse(T response) {
                result.complete(response);
            }

            @Override
            public void onError(Exception ex) {
                result.completeExceptionally(ex);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The failure is unwrapped, so tests see the Exception given to onError, such as one
            // whose message holds 401, rather than an ExecutionException; the cast holds because
            // completeExceptionally only ever receives that Exception.
            throw (Exception) e.getCause();
        }
    }
}
