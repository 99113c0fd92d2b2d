/*
 * Foreground download service that media3 runs for queued requests, sharing the app-wide
 * DownloadManager. It shows one progress notification listing titled downloads and posts a
 * separate completed or failed notification when a titled download ends. The listener is attached
 * in onCreate and removed in onDestroy. When downloads are paused at destroy time, the foreground
 * notification is reposted so it stays visible. Each foreground notification build also makes the
 * tracker broadcast progress to the web page.
 */
package com.zendenex.app.download.exo;

import android.app.Notification;

import androidx.annotation.Nullable;
import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;
import androidx.media3.exoplayer.workmanager.WorkManagerScheduler;

import com.zendenex.app.MainApp;
import com.zendenex.app.R;
import com.zendenex.app.download.DownloadNotificationHelper;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class ExoDownloadService extends DownloadService {
    /**
     * Also given to the notification helper, so every notification here uses this channel.
     */
    private static final String CHANNEL_ID = "download_channel";

    /**
     * Fixed id for the foreground progress notification, also used when it is reposted in
     * onDestroy.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 413;
    /**
     * Ids for completion notifications start right after the foreground id; the constructor resets
     * the counter, so a new service instance reuses ids from 414 and replaces any older
     * notifications with those ids.
     */
    private static int nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;
    /**
     * Unique WorkManager work name for rescheduling this service.
     */
    private static final String WORK_NAME = "emby_download_work";
    private DownloadManager downloadManager;

    private ILogger logger;
    private DownloadNotificationHelper notificationHelper;
    private ExoDownloadTracker downloadTracker;


    /**
     * Creates a DownloadService.
     */
    public ExoDownloadService() {
        // A description resource of 0 gives the channel no description.
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.download_notification_channel_name,
                /* channelDescriptionResourceId= */ 0);
        // Resets the shared counter to 414 for this instance.
        nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = AppLogger.getLogger(getApplicationContext());
        logger.Info("ExoDownloadService.onCreate");

        // Registered here and removed in onDestroy, so completion notifications are posted only
        // while the service is alive.
        getDownloadManager().addListener(downloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.Info("ExoDownloadService.onDestroy");
        // Paused downloads leave the progress notification visible after the service stops,
        // reusing the foreground id.
        if (getDownloadManager().getDownloadsPaused()) {
            Notification notification =
                    getForegroundNotification(getDownloadManager().getCurrentDownloads(),0);
            NotificationUtil.setNotification(this, FOREGROUND_NOTIFICATION_ID, notification);
        }
        getDownloadManager().removeListener(downloadListener);
    }

    private DownloadNotificationHelper getNotificationHelper(){
        if(notificationHelper == null)
            notificationHelper = new DownloadNotificationHelper(this, getDownloadManager(), CHANNEL_ID);

        return notificationHelper;
    }

    /**
     * Taken from the app-wide helper so the service and the rest of the app drive the same
     * manager.
     */
    protected DownloadManager getDownloadManager() {
        if(downloadManager == null)
            downloadManager = ((MainApp) getApplication()).getExoDownloadHelper().getDownloadManager();

        return downloadManager;
    }

    private ExoDownloadTracker getDownloadTracker(){
        if(downloadTracker == null)
            downloadTracker = ((MainApp) getApplication()).getExoDownloadHelper().getDownloadTracker();

        return downloadTracker;
    }

    @Override
    protected Scheduler getScheduler() {
        // Null below API 21, so there is no scheduler to restart the service there when
        // requirements become met.
        return Util.SDK_INT >= 21 ? new WorkManagerScheduler(this, WORK_NAME) : null;
    }

    @Override
    protected Notification getForegroundNotification(
            List<Download> downloads, int notMetRequirements) {
        // Progress reports are tied to notification updates, which DownloadService requests at
        // DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL.
        getDownloadTracker().reportProgress();

        StringBuilder desc = new StringBuilder();
        List<Download> filteredDownloads = new ArrayList<>();
        for (Download download : downloads) {
            // Untitled downloads are left out of both the list and the text; with titles "A" and
            // "" the description is "A\n" and one download is shown.
            String title = Util.fromUtf8Bytes(download.request.data);
            if (!title.trim().isEmpty()) {
                filteredDownloads.add(download);
                desc.append(title);
                desc.append('\n');
            }
        }

        return getNotificationHelper()
                .buildProgressNotification(R.drawable.icon_white, /* contentIntent= */ null, desc.toString(), filteredDownloads);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // This method is called when a foreground service type has a time limit.
        super.onTimeout(startId, fgsType);


        // Logged before stopping, so the system-imposed stop can be told apart from a normal one
        // in the logs.
        logger.Info("DownloadService onTimeout() called by system. Calling stopSelf() to terminate gracefully.");

        // Immediately stop the service.
        stopSelf();
    }

    private final DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager,
                Download download,
                @Nullable Exception finalException) {

            // Only finished or failed downloads post their own notification.
            if(!download.isTerminalState())
                return ;

            String title = Util.fromUtf8Bytes(download.request.data);

            // Untitled (background) downloads end without a notification.
            if(title.trim().isEmpty())
                return;
            Notification notification;

            if (download.state == Download.STATE_COMPLETED) {

                notification =
                        getNotificationHelper()
                                .buildDownloadCompletedNotification(R.drawable.icon_white, /* contentIntent= */ null, title);
            } else if (download.state == Download.STATE_FAILED) {
                notification =
                        getNotificationHelper()
                                .buildDownloadFailedNotification(R.drawable.icon_white, /* contentIntent= */ null, title);
            }
            else return;

            // Post-increment gives every finished download its own id, so notifications do not
            // replace one another within a service instance.
            NotificationUtil.setNotification(ExoDownloadService.this, nextNotificationId++, notification);
        }

    };
}
