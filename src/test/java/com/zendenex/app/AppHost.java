package com.zendenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zendenex.app.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The host's part under Robolectric: what the system would do for the app (WorkManager's start,
 * binding the media browser to the service) and no more.
 */
public class AppHost {

    public final ServiceController<MediaService> service;
    public final ActivityController<MainActivity> activity;

    public AppHost() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public AppHost(Intent launchIntent) {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);

        service = Robolectric.buildService(MediaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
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
