package com.zendenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsStartPageAndHandsOverBridges() {
        AppHost host = new AppHost();

        assertEquals("file:///android_asset/www/index.html", host.webView().getLastLoadedUrl());
        assertTrue(host.bridges().keySet().containsAll(Arrays.asList("AndroidCredentialManager", "AppSettings", "AndroidSync",
                "CameraRoll", "AndroidFileRepository", "AndroidLocalDatabaseBridge", "ExoDownloadManager", "MediaPlayerBridge", "ShortcutHelper")));
        host.close();
    }
}
