/*
 * Builds a media-style notification from the MediaService session's metadata and playback state,
 * and uses it to move the service into and out of the foreground. startNotification builds the
 * first notification and registers a controller callback on the main looper. From then on, that
 * callback rebuilds and reposts the notification on every metadata or state change, and tears it
 * down when playback stops, reaches STATE_NONE, or the session is destroyed. The started flag is
 * read and written under this object's lock, so the callback is registered once per start and
 * removed once per stop. The buttons fire media-button pending intents built by
 * MediaButtonReceiver, and dismissing the notification fires the stop broadcast.
 */
package com.zendenex.app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.zendenex.app.R;
import com.zendenex.app.model.logging.ILogger;

/**
 * Shows the media-style playback notification of the MediaService session and keeps the service in
 * the foreground while it plays. Once started, the notification follows the session's metadata and
 * playback state until playback stops.
 */
public class MediaNotificationManager {

    /**
     * From API 26 every notification needs a channel, and the same id must be used by
     * createNotificationChannel and by each Builder.
     */
    private static final String CHANNEL_ID = "com.zendenex.app.mediaPlaybackChannel";
    /**
     * One id is shared by startForeground, notify and cancel, so every call replaces or removes
     * the same single notification.
     */
    private static final int NOTIFICATION_ID = 412;
    /**
     * With FLAG_UPDATE_CURRENT, a pending intent with this request code and the same intent is
     * reused and updated, not duplicated.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * MediaService registers its stop receiver for this action.
     */
    private static final String ACTION_STOP = "com.emby.stop";

    private final MediaService service;
    private final ILogger logger;
    private final NotificationManager notificationManager;
    /**
     * Used both to connect the controller and to link the MediaStyle to the session.
     */
    private final MediaSessionCompat.Token sessionToken;
    private final MediaControllerCompat controller;

    /**
     * Serves as both the cancel-button intent and the delete intent, so either way of dismissing
     * sends the same broadcast.
     */
    private final PendingIntent stopIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent playIntent;
    private final PendingIntent pauseIntent;
    private final PendingIntent nextIntent;

    /**
     * True between callback registration and removal, and touched only inside synchronized
     * methods, so a repeated start cannot register the callback twice.
     */
    private boolean started = false;

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // A null state, STATE_STOPPED and STATE_NONE end the notification. Any other state,
            // such as paused or error, only rebuilds it. For example, STATE_PAUSED reaches show,
            // which leaves the foreground but keeps the notification posted.
            if (state == null
                    || state.getState() == PlaybackStateCompat.STATE_STOPPED
                    || state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
            } else {
                updateNotification();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Rebuilds so the title, artist text and art follow the new metadata.
            updateNotification();
        }

        @Override
        public void onSessionDestroyed() {
            stopNotification();
        }
    };

    /**
     * The service's session token must be set before this is created.
     */
    public MediaNotificationManager(MediaService service, ILogger logger) throws RemoteException {
        this.service = service;
        this.logger = logger;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        sessionToken = service.getSessionToken();
        controller = new MediaControllerCompat(service, sessionToken);

        // The stop broadcast goes to this app only. It is sent when the notification is dismissed
        // or its cancel button is pressed.
        Intent stop = new Intent(ACTION_STOP).setPackage(service.getPackageName());
        // FLAG_IMMUTABLE is required for pending intents from Android 12 on, and the broadcast
        // needs no changes filled in by the receiver.
        stopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        previousIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        playIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY);
        pauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE);
        nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

        // The NotificationChannel API only exists from API 26, so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // A notification left over from an earlier run of the service is removed.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Shows the notification and from then on keeps it in step with the session. While the session
     * plays or buffers, the service runs in the foreground; while paused, it leaves the foreground
     * and the notification can be dismissed. With foreground set, the service goes into the
     * foreground whatever the state, with what the session has so far (a service started as a
     * foreground service must do this in time).
     */
    public synchronized void startNotification(boolean foreground) {
        // With foreground set, buildNotification never returns null, so a foreground start always
        // reaches show.
        Notification notification = buildNotification(foreground);
        if (notification == null) {
            logger.Info("MediaNotificationManager: nothing to show yet");
            return;
        }

        if (!started) {
            // The callbacks run on the main thread and then take this object's lock through the
            // synchronized methods.
            controller.registerCallback(controllerCallback, new Handler(Looper.getMainLooper()));
            started = true;
        }

        show(notification, foreground);
    }

    /**
     * Also works when the notification was never started: the callback is only unregistered when
     * it was registered, and the removal calls still run.
     */
    public synchronized void stopNotification() {
        if (started) {
            controller.unregisterCallback(controllerCallback);
            started = false;
        }

        // STOP_FOREGROUND_REMOVE ends the foreground state together with its notification. The
        // cancel then also removes a copy that was posted through notify after a detach.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Callbacks arriving after stopNotification are ignored. Building without forcing means
     * missing metadata leaves the current notification as it is.
     */
    private synchronized void updateNotification() {
        if (!started) {
            return;
        }

        Notification notification = buildNotification(false);
        if (notification != null) {
            show(notification, false);
        }
    }

    private void show(Notification notification, boolean foreground) {
        // Example: foreground false with a paused session takes the else branch. foreground true,
        // or a playing or buffering session, runs in the foreground.
        if (foreground || isPlaying(controller.getPlaybackState())) {
            // The foreground-service-type argument applies from API 29, and media playback is the
            // declared type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, 0);
            }
        } else {
            // Posting first and detaching second keeps the notification on screen once the service
            // leaves the foreground, where it can then be swiped away.
            notificationManager.notify(NOTIFICATION_ID, notification);
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }

    /**
     * Buffering counts as playing, so a stall neither drops the foreground state nor switches the
     * button to Play.
     */
    private static boolean isPlaying(PlaybackStateCompat state) {
        return state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
    }

    /**
     * Returns null when the session has no metadata yet, unless always is set.
     */
    private Notification buildNotification(boolean always) {
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null && !always) {
            return null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);

        // The order of addAction fixes the indices 0, 1 and 2 that setShowActionsInCompactView
        // refers to: previous, play or pause, next.
        builder.addAction(android.R.drawable.ic_media_previous, "Previous", previousIntent);
        // The middle button offers the opposite of the current state.
        if (isPlaying(controller.getPlaybackState())) {
            builder.addAction(android.R.drawable.ic_media_pause, "Pause", pauseIntent);
        } else {
            builder.addAction(android.R.drawable.ic_media_play, "Play", playIntent);
        }
        builder.addAction(android.R.drawable.ic_media_next, "Next", nextIntent);

        // setOnlyAlertOnce keeps reposts after each state or metadata change from alerting again.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(sessionToken)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopIntent))
                .setSmallIcon(R.drawable.icon_white)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(stopIntent);

        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle());
            // The artist may be missing, which leaves the content text empty.
            builder.setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

            // Album art comes first and the description's icon is the fallback. With neither, no
            // large icon is set.
            Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            if (art == null) {
                art = description.getIconBitmap();
            }
            if (art != null) {
                builder.setLargeIcon(art);
            }
        } else {
            // Reached only through a forced build with no metadata, so a foreground start still
            // has a title.
            builder.setContentTitle(service.getString(R.string.app_name));
        }

        return builder.build();
    }

    private void createNotificationChannel() {
        // An existing channel is left untouched, and recreating it would not change its importance
        // anyway.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
