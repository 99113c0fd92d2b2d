package com.zendenex.app;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * Starts the app under Robolectric, the host here: launches the real MainActivity and prints the
 * page it loaded and the names of the bridges the page got. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("Loaded page: " + host.webView().getLastLoadedUrl());
        System.out.println("Bridges: " + String.join(", ", new TreeSet<>(host.bridges().keySet())));
        host.close();
    }
}
