/*
 * Stand-in for the upload service library's UploadServiceConfig (net.gotev uploadservice 4.x),
 * which no registry serves. Written from this app's callers; not the library's code.
 */
package net.gotev.uploadservice;

import android.app.Application;

import net.gotev.uploadservice.observer.task.UploadTaskObserver;
import net.gotev.uploadservice.okhttp.OkHttpStack;

/**
 * Process-wide settings of the upload service.
 */
public final class UploadServiceConfig {

    /**
     * Makes the observer of a running UploadService. The observer is told about every upload the
     * service runs and shows the notifications.
     */
    public interface NotificationHandlerFactory {
        UploadTaskObserver create(UploadService service);
    }

    private static volatile boolean debug;
    private static volatile OkHttpStack httpStack;
    private static volatile NotificationHandlerFactory notificationHandlerFactory;
    private static volatile int uploadProgressNotificationIntervalMillis = 1000;

    private UploadServiceConfig() {
    }

    /**
     * With debug set, the service logs each upload's start and end. The channel id is the one the
     * notification handler posts to; this stand-in posts no notifications of its own, and requests
     * bring their own context, so neither the channel nor the application is kept.
     */
    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.debug = debug;
    }

    public static void setHttpStack(OkHttpStack httpStack) {
        UploadServiceConfig.httpStack = httpStack;
    }

    public static void setNotificationHandlerFactory(NotificationHandlerFactory factory) {
        notificationHandlerFactory = factory;
    }

    /**
     * The least time between two progress reports of one upload.
     */
    public static void setUploadProgressNotificationIntervalMillis(int millis) {
        uploadProgressNotificationIntervalMillis = millis;
    }

    static boolean isDebug() {
        return debug;
    }

    static OkHttpStack getHttpStack() {
        return httpStack;
    }

    static NotificationHandlerFactory getNotificationHandlerFactory() {
        return notificationHandlerFactory;
    }

    static int getUploadProgressNotificationIntervalMillis() {
        return uploadProgressNotificationIntervalMillis;
    }
}
