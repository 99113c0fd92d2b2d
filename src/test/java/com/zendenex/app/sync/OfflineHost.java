package com.zendenex.app.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zendenex.app.AppHost;
import com.zendenex.app.MainActivity;
import com.zendenex.app.download.exo.ExoDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for sync and downloads: the page's bridge thread, the download service the
 * system starts for the app's intents, and a running main looper.
 */
public class OfflineHost extends AppHost {

    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    private ServiceController<ExoDownloadService> downloadService;
    private int startId;

    public OfflineHost() {
        super(newProcess());
    }

    private static Intent newProcess() {
        // A device on a working Wi-Fi network: downloads wait for an unmetered one by default.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Runs a bridge call as the page does, on the WebView's bridge thread. */
    public <T> T page(Callable<T> call) throws Exception {
        return bridgeThread.submit(call).get(10, TimeUnit.SECONDS);
    }

    public void page(Runnable call) throws Exception {
        page(Executors.callable(call));
    }

    public ExoDownloadService downloadService() {
        return downloadService == null ? null : downloadService.get();
    }

    /**
     * Lets the main looper run and starts the download service for the intents the app sent, until
     * the condition holds.
     */
    public void runUntil(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (ExoDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (downloadService == null) {
                        downloadService = Robolectric.buildService(ExoDownloadService.class).create();
                    }
                    downloadService.withIntent(intent).startCommand(0, ++startId);
                }
            }
            // One task at a time, so the condition sees every state the app passes through.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Override
    public void close() {
        super.close();
        if (downloadService != null) {
            downloadService.destroy();
        }
        bridgeThread.shutdown();
    }
}
