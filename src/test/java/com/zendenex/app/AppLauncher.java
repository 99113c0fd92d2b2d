package com.zendenex.app;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.AndroidCredentialManager;
import com.zendenex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * Starts the app under Robolectric, the host here: launches the real MainActivity and prints the
 * page it loaded and the names of the bridges the page got. Then it starts the stand-in server on a
 * free port and hands the app its address through the credentials bridge, as the page would, and
 * prints the server the app found. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        System.out.println("Loaded page: " + host.webView().getLastLoadedUrl());
        System.out.println("Bridges: " + String.join(", ", new TreeSet<>(host.bridges().keySet())));

        StandInServer server = StandInServer.start(0);
        AndroidCredentialManager credentials = (AndroidCredentialManager) host.bridges().get("AndroidCredentialManager");
        credentials.updateCredentials(TestSupport.credentialsJson(server, server.address(), null, server.accessToken()));
        ApiClient apiClient = ((MainApp) host.main().getApplication()).getConnectionManager().getApiClient(server.serverId());
        System.out.println("Server: " + apiClient.getServerName() + " (" + apiClient.getServerId() + ") at " + TestSupport.resolve(apiClient));

        host.close();
        server.stop();
    }
}
