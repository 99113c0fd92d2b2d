/*
 * Handles Firebase Cloud Messaging token refreshes and incoming push messages. A new token is
 * saved in the "App" shared preferences under "fcmtoken". A message that carries data has its
 * payload logged. The payload is the "msgJson" entry, or else the whole data map serialized to
 * JSON. The message may then open MainActivity or start a sync, and is finally broadcast
 * in-process with action "FcmData" and extra "msg". onCreate must run before onMessageReceived,
 * because it sets the broadcaster used at the end.
 */
package com.zendenex.app.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendenex.app.MainActivity;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.AndroidSync;
import com.zendenex.app.sync.AppSettings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FcmFirebaseMsgService";

    private LocalBroadcastManager broadcaster;

    private IJsonSerializer jsonSerializer = new GsonJsonSerializer();

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }
    private void sendRegistrationToServer(String token) {

        // commit() writes synchronously, so the token is on disk before onNewToken returns.
        final SharedPreferences.Editor sharedPreferencesEditor = this.getSharedPreferences("App", Context.MODE_MULTI_PROCESS).edit();
        sharedPreferencesEditor.putString("fcmtoken", token);
        sharedPreferencesEditor.commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String,String> data = message.getData();
        // Messages with an empty data map are ignored entirely: no log, no activity and no
        // broadcast.
        if (data.size() > 0) {
            // Prefer the json payload, otherwise serialize the whole data map
            String payload;
            if (data.containsKey("msgJson")) {
                payload = data.get("msgJson");
            } else {
                payload = jsonSerializer.SerializeToString(data);
            }
            // The lowercased copy serves only the sync keyword checks below; the activity and the
            // broadcast get the payload in its original case.
            String lower = payload.toLowerCase();

            final ILogger logger = AppLogger.getLogger(this);
            logger.Info("FCM Message: %s", payload);

            String messageType = data.get("MessageType");

            if (messageType != null) {

                messageType = messageType.toLowerCase();

                if (messageType.contains("play")) {

                    long now = (new Date()).getTime();
                    // Integer division truncates: a message sent 4999 ms ago gives 4 and opens the
                    // activity, while 5000 ms gives 5 and does not. A sent time ahead of the
                    // device clock gives a negative value, which also passes.
                    long diffSeconds = (now - message.getSentTime()) / 1000;

                    // Only open the activity for messages sent less than five seconds ago
                    if (diffSeconds < 5) {

                        final Intent fullscreenActivityIntent = new Intent(this,
                                MainActivity.class);
                        fullscreenActivityIntent.setAction("FcmData");
                        fullscreenActivityIntent.putExtra("msg", payload);
                        fullscreenActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(fullscreenActivityIntent);
                    }
                }
            }

            final Intent fcmIntent = new Intent("FcmData");
            fcmIntent.putExtra("msg", payload);

            // Matched anywhere in the payload text, so any key or value containing "sync" counts.
            // For example, "SyncJobItemReady" sets the flag and, being one of the four listed
            // kinds, also starts a sync before the broadcast goes out.
            if (lower.contains("sync")) {

                new AppSettings(this).setSyncActive(true);
                if (lower.contains("syncjobitemready") || lower.contains("syncjobitemsready") || lower.contains("syncjobcancelled") || lower.contains("syncjobitemcancelled")) {

                    AndroidSync oSync = new AndroidSync(null, this);
                    oSync.startSync();
                }
            }

            broadcaster.sendBroadcast(fcmIntent);

        }
    }
}
