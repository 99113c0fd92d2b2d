package com.zendenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zendenex.app.media.MediaService;
import com.zendenex.app.sync.data.database.ExoAwareLocalDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric: what the system would do for the app (WorkManager's start,
 * binding the media browser to the service, the start page finishing its load) and no more. The
 * platform's media session service is PlatformMediaSessions, set for every test in
 * robolectric.properties.
 */
public class AppHost {

    public final ServiceController<MediaService> service;
    public final ActivityController<MainActivity> activity;

    public AppHost() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public AppHost(Intent launchIntent) {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);

        service = Robolectric.buildService(MediaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        WebView webView = (WebView) ((ViewGroup) main().findViewById(R.id.webViewContainer)).getChildAt(0);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    }

    /**
     * One app process per test: the process-wide singletons (the Room database, media3's download
     * service helpers) start afresh, as they would in a new process.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), "com.zendenex.app.sync.data.database.AppDatabase"), "instance", null);
        ReflectionHelpers.setStaticField(ExoAwareLocalDatabase.class, "removedStaleDownloads", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    /**
     * Hands the intents the app started the media service with to the running service, as the
     * system does, and returns them.
     */
    public List<Intent> deliverServiceStarts() {
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MediaService.class.getName().equals(intent.getComponent().getClassName())) {
                service.get().onStartCommand(intent, 0, 0);
                delivered.add(intent);
            }
        }
        return delivered;
    }

    public MainActivity main() {
        return activity.get();
    }

    public ShadowWebView webView() {
        return shadowOf((WebView) ((ViewGroup) main().findViewById(R.id.webViewContainer)).getChildAt(0));
    }

    public Map<String, Object> bridges() {
        return ReflectionHelpers.getField(webView(), "javascriptInterfaces");
    }

    public void close() {
        activity.pause().stop().destroy();
        service.destroy();
    }
}
