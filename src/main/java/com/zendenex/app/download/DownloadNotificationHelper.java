/*
 * Builds the download progress, completed and failed notifications for a media3 DownloadManager,
 * and also receives the broadcasts sent by their Pause and Resume buttons. The constructor creates
 * immutable broadcast PendingIntents for the two actions, limited to this package, and registers
 * this object as a non-exported receiver for them. onReceive forwards each action to
 * ExoDownloadService as a foreground pause or resume command. The manager's paused flag decides
 * whether the progress notification is ongoing, which downloads count as active, and which button
 * is shown.
 */
package com.zendenex.app.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;

import com.zendenex.app.R;
import com.zendenex.app.download.exo.ExoDownloadService;
import com.zendenex.app.media.ResourceHelper;

import java.util.List;
import java.util.Locale;

public class DownloadNotificationHelper extends BroadcastReceiver {
    /**
     * Title resource id meaning "no title", checked in buildEndStateNotification.
     */
    private static final int NULL_STRING_ID = 0;
    /**
     * Both PendingIntents share this request code but differ in action, so the system keeps them
     * apart, and FLAG_CANCEL_CURRENT replaces any earlier intent with the same action.
     */
    private static final int REQUEST_CODE = 111;

    private final Context context;
    private final DownloadManager downloadManager;
    private final String channelId;
    private final int mNotificationColor;
    private final PendingIntent pauseIntent;
    private final PendingIntent resumeIntent;

    public DownloadNotificationHelper(Context context, DownloadManager downloadManager, String channelId) {
        // The application context keeps the registered receiver and the PendingIntents from being
        // tied to a shorter-lived caller context.
        this.context = context.getApplicationContext();
        this.downloadManager = downloadManager;
        this.channelId = channelId;
        mNotificationColor = ResourceHelper.getThemeColor(this.context, R.attr.colorPrimary, Color.DKGRAY);

        String packageName = this.context.getPackageName();
        Intent pauseIntent = new Intent(
                DownloadService.ACTION_PAUSE_DOWNLOADS).setPackage(packageName);
        this.pauseIntent =
                PendingIntent.getBroadcast(
                        this.context,
                        REQUEST_CODE,
                        pauseIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent resumeIntent =
                new Intent(DownloadService.ACTION_RESUME_DOWNLOADS).setPackage(packageName);
        this.resumeIntent =
                PendingIntent.getBroadcast(
                        this.context,
                        REQUEST_CODE,
                        resumeIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_PAUSE_DOWNLOADS);
        filter.addAction(DownloadService.ACTION_RESUME_DOWNLOADS);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to this receiver.
        ContextCompat.registerReceiver(this.context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Merges all active downloads into one notification. Downloads being removed only affect the
     * title, and any other state that doesn't count as active is skipped.
     */
    public Notification buildProgressNotification(
            int smallIcon, PendingIntent contentIntent, String message, List<Download> downloads) {
        float totalPercentage = 0;
        int downloadTaskCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        boolean haveDownloadedBytes = false;
        boolean haveDownloadTasks = false;
        boolean haveRemoveTasks = false;

        long totalDownloadedBytes = 0;
        long totalContentLength = 0;

        for (int i = 0; i < downloads.size(); i++) {
            Download download = downloads.get(i);
            if (download.state == Download.STATE_REMOVING) {
                haveRemoveTasks = true;
                continue;
            }

            // Queued downloads count as active only while the manager is paused, so a paused queue
            // still shows in the progress and item count.
            boolean isDownloadTask =
                    download.state == Download.STATE_RESTARTING
                            || download.state == Download.STATE_DOWNLOADING
                            || (downloadManager.getDownloadsPaused()
                            && download.state == Download.STATE_QUEUED);
            if (!isDownloadTask) {
                continue;
            }

            haveDownloadTasks = true;
            float downloadPercentage = download.getPercentDownloaded();
            if (downloadPercentage != C.PERCENTAGE_UNSET) {
                allDownloadPercentagesUnknown = false;
                totalPercentage += downloadPercentage;
            }

            if (download.contentLength != C.LENGTH_UNSET) {
                totalContentLength += (float) download.contentLength;
            }

            totalDownloadedBytes += download.getBytesDownloaded();
            // Becomes true once any bytes have been counted across the active downloads seen so
            // far.
            haveDownloadedBytes |= totalDownloadedBytes > 0;

            downloadTaskCount += 1;
        }

        // With no active downloads the title is "Removing Downloads" if a removal is running,
        // otherwise null. With active downloads it reads, e.g., "Downloading 3 items" or
        // "Downloading 1 item".
        String title = !haveDownloadTasks
                ? (haveRemoveTasks ? "Removing Downloads" : null)
                : String.format(Locale.US, "Downloading %d %s", downloadTaskCount, downloadTaskCount > 1 ? "items" : "item");

        boolean indeterminateProgress = !haveDownloadTasks;
        int progress = 0;
        if (haveDownloadTasks) {
            // Averages over every active download, including those with an unknown percentage,
            // e.g. 40% plus one unknown → 40 / 2 = 20.
            progress = (int) (totalPercentage / downloadTaskCount);
            // Progress is indeterminate when there are no active downloads, or when every
            // percentage is unknown but some bytes have arrived.
            indeterminateProgress = allDownloadPercentagesUnknown && haveDownloadedBytes;
            message += progress + "%";

            // Sizes are in decimal megabytes, truncated, e.g. 12,500,000 of 300,000,000 bytes → "
            // (12 MB/300 MB)".
            message += " (" + (int)(totalDownloadedBytes / 1e6) + " MB/" + (int)(totalContentLength / 1e6) + " MB)";
        }

        return buildNotification(
                smallIcon,
                contentIntent,
                message,
                title,
                100,
                progress,
                indeterminateProgress,
                /* ongoing= */ !downloadManager.getDownloadsPaused(),
                /* showWhen= */ false);
    }

    public Notification buildDownloadCompletedNotification(
            int smallIcon, PendingIntent contentIntent, String message) {
        return buildEndStateNotification(smallIcon, contentIntent, message, R.string.download_completed);
    }

    public Notification buildDownloadFailedNotification(
            int smallIcon, PendingIntent contentIntent, String message) {
        return buildEndStateNotification(smallIcon, contentIntent, message, R.string.download_failed);
    }

    /**
     * Final-state notifications are not ongoing, show their timestamp, and have no progress bar or
     * action buttons.
     */
    private Notification buildEndStateNotification(
            int smallIcon, PendingIntent contentIntent, String message, int titleStringId) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder
                .setSmallIcon(smallIcon)
                .setContentTitle(titleStringId == NULL_STRING_ID ? null : context.getResources().getString(titleStringId))
                .setContentIntent(contentIntent)
                .setColor(mNotificationColor)
                .setContentText(message)
                .setOngoing(false)
                .setShowWhen(true);
        return notificationBuilder.build();
    }

    private Notification buildNotification(
            int smallIcon,
            PendingIntent contentIntent,
            String message,
            String titleString,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder
                .setSmallIcon(smallIcon)
                .setContentTitle(titleString)
                .setContentIntent(contentIntent)
                .setColor(mNotificationColor)
                .setStyle(message == null ? null : new NotificationCompat.BigTextStyle().bigText(message))
                .setProgress(maxProgress, currentProgress, indeterminateProgress)
                .setOngoing(ongoing)
                .setShowWhen(showWhen);

        // The button reflects the paused state at build time, so the notification must be rebuilt
        // after pausing or resuming for the label to change.
        if (downloadManager.getDownloadsPaused()) {
            notificationBuilder.addAction(0, "Resume", resumeIntent);
        } else {
            notificationBuilder.addAction(0, "Pause", pauseIntent);
        }

        return notificationBuilder.build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadService.ACTION_PAUSE_DOWNLOADS.equals(action)) {
            // foreground=true lets the service be started from this broadcast as a foreground
            // service.
            DownloadService.sendPauseDownloads(context, ExoDownloadService.class, /* foreground= */ true);
        } else if (DownloadService.ACTION_RESUME_DOWNLOADS.equals(action)) {
            DownloadService.sendResumeDownloads(context, ExoDownloadService.class, /* foreground= */ true);
        }
    }
}
