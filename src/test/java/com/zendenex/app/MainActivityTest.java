/*
 * Two Robolectric checks of MainActivity's launch. The first goes through AppHost, so the media
 * service is bound and the page is reported loaded, then reads the start URL and the JavaScript
 * bridges from the WebView's shadow. The second builds the activity by hand, with the media
 * service unbindable and no page-loaded signal, and checks that the media bridge then refuses a
 * stop.
 */
package com.zendenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.zendenex.app.media.MediaPlayerBridge;
import com.zendenex.app.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsStartPageAndHandsOverBridges() {
        AppHost host = new AppHost();

        assertEquals("file:///android_asset/www/index.html", host.webView().getLastLoadedUrl());
        // containsAll lets the app register further bridges without failing this check.
        assertTrue(host.bridges().keySet().containsAll(Arrays.asList("AndroidCredentialManager", "AppSettings", "AndroidSync",
                "CameraRoll", "AndroidFileRepository", "AndroidLocalDatabaseBridge", "ExoDownloadManager", "MediaPlayerBridge", "ShortcutHelper")));
        host.close();
    }

    @Test
    public void withoutTheMediaServiceThePagesStopIsNotDone() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Any bindService to MediaService now fails, so the activity never gets a media
        // connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) main.findViewById(R.id.webViewContainer)).getChildAt(0);
        // javascriptInterfaces is a private ShadowWebView field mapping each bridge name to its
        // object.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");

        // With no media connection, stop reports false.
        assertFalse(((MediaPlayerBridge) bridges.get("MediaPlayerBridge")).stop("", true));
    }
}
