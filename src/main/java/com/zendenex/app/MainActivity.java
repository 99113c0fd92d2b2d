/*
 * onCreate builds the NativeWebView, registers the bridge objects, registers the local broadcast
 * receivers, connects a MediaBrowserCompat to MediaService and then loads START_URL. Messages from
 * the service and other app components arrive as local broadcasts and are turned into JavaScript
 * run in the page. Calls from the page arrive through @JavascriptInterface methods and reach
 * MediaService as start-service intents. The launch intent is held until the page reports that it
 * has loaded, while later intents go through at once. onDestroy undoes the registrations and
 * releases the video manager and the WebView.
 */
package com.zendenex.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.download.exo.ExoDownloadManager;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.media.MediaPlayerBridge;
import com.zendenex.app.media.MediaService;
import com.zendenex.app.media.VideoManager;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.AndroidSync;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.CameraRoll;
import com.zendenex.app.sync.SyncSettingsBroadcastReceiver;
import com.zendenex.app.sync.data.AndroidFileRepository;
import com.zendenex.app.sync.data.AndroidLocalDatabaseBridge;
import com.zendenex.app.webviews.NativeWebView;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

/**
 * Hosts the web client in a WebView, hands it the JavaScript bridges and passes messages between
 * the page and the media service.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * A page packaged in the app's assets, not fetched from a server.
     */
    public static final String START_URL = "file:///android_asset/www/index.html";
    /**
     * ACTION_APP_READY goes out only after the media controller is attached; RESUME and PAUSE
     * follow the activity's own onResume and onPause.
     */
    public static final String ACTION_APP_READY = "com.zendenex.app.ACTION_APP_READY";
    public static final String ACTION_APP_RESUME = "com.zendenex.app.ACTION_APP_RESUME";
    public static final String ACTION_APP_PAUSE = "com.zendenex.app.ACTION_APP_PAUSE";

    private ILogger logger;
    private final IJsonSerializer jsonSerializer = new GsonJsonSerializer();
    private NativeWebView webView;
    private VideoManager videoManager;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Stays true until the page calls setPlayback.
     */
    private boolean isPlaybackLocal = true;
    /**
     * Guards handleIntent so that the launch intent is handed to the page only on the first
     * onPageLoaded call.
     */
    private boolean pageLoaded;

    private SurfaceView surfaceView;
    private AspectRatioFrameLayout surfaceFrame;
    private FrameLayout videoFrame;

    private final SyncSettingsBroadcastReceiver syncSettingsReceiver = new SyncSettingsBroadcastReceiver();

    /**
     * Handles only the actions added to the filter in onCreate, and it is unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("beforePlayVideo".equals(action)) {
                // LocalBroadcastManager delivers on the main thread, where runOnUiThread runs its
                // task at once, so videoManager is set by the next line.
                ensureVideoManager();
                MediaSourceInfo mediaSource = jsonSerializer.DeserializeFromString(intent.getStringExtra("mediaSource"), MediaSourceInfo.class);
                // A missing or unparsable mediaSource extra is replaced by an empty
                // MediaSourceInfo, so VideoManager always gets an object.
                videoManager.onBeforePlayVideo(surfaceView, surfaceFrame, videoFrame, mediaSource == null ? new MediaSourceInfo() : mediaSource);
            } else if ("videoDestroy".equals(action)) {
                // A videoDestroy that comes before any beforePlayVideo does nothing.
                if (videoManager != null) {
                    videoManager.onVideoDestroy();
                }
            } else if ("verifyCurrentCertificate".equals(action)) {
                verifyCurrentCertificate();
            } else if (MediaService.ACTION_SEND_MESSAGE.equals(action)) {
                // The message is sent to the page as script text, unchanged.
                webView.sendJavaScript(intent.getStringExtra("message"));
            } else if (MediaService.ACTION_SEND_COMMAND.equals(action)) {
                sendCommand(intent.getStringExtra("command"));
            } else if ("FcmData".equals(action)) {
                sendFcmData(intent.getStringExtra("msg"));
            }
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            logger.Info("MainActivity: connected to MediaService");
            // The session token can only be read once the browser is connected, which is why the
            // controller is built in this callback.
            MediaControllerCompat controller = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
            MediaControllerCompat.setMediaController(MainActivity.this, controller);
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(ACTION_APP_READY));
        }

        @Override
        public void onConnectionFailed() {
            logger.Error("MainActivity: connection to MediaService failed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        logger = AppLogger.getLogger(this);
        surfaceView = findViewById(R.id.surfaceView);
        surfaceFrame = findViewById(R.id.surfaceFrame);
        videoFrame = findViewById(R.id.videoFrame);

        webView = new NativeWebView(this, logger, this, findViewById(R.id.webViewContainer));
        // The bridges are added before loadUrl, so that the first page load already sees them.
        addJavascriptInterfaces();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("beforePlayVideo");
        filter.addAction("videoDestroy");
        filter.addAction("verifyCurrentCertificate");
        filter.addAction(MediaService.ACTION_SEND_MESSAGE);
        filter.addAction(MediaService.ACTION_SEND_COMMAND);
        filter.addAction("FcmData");
        // Registering here, before the media browser connects, means ACTION_SEND_MESSAGE and
        // ACTION_SEND_COMMAND from the service are not missed.
        broadcastManager.registerReceiver(localReceiver, filter);

        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction(SyncSettingsBroadcastReceiver.ACTION_PLAYBACK_END);
        syncFilter.addAction(SyncSettingsBroadcastReceiver.ACTION_CAMERA_UPLOAD_CHANGED);
        broadcastManager.registerReceiver(syncSettingsReceiver, syncFilter);

        requestNotificationPermission();

        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), connectionCallback, null);
        // The connection is made asynchronously; the result comes to connectionCallback.
        mediaBrowser.connect();

        webView.loadUrl(START_URL);
    }

    /**
     * The page can take what the launch intent carries once it has loaded.
     */
    public void onPageLoaded() {
        // A reload calls this again, but the launch intent is handed over only once.
        if (!pageLoaded) {
            pageLoaded = true;
            handleIntent(getIntent());
        }
    }

    private void addJavascriptInterfaces() {
        ConnectionManager connectionManager = ((MainApp) getApplication()).getConnectionManager();

        webView.addJavascriptInterface(connectionManager.getCredentialManager(), "AndroidCredentialManager");
        webView.addJavascriptInterface(new AppSettings(this), "AppSettings");
        webView.addJavascriptInterface(new AndroidSync(logger, this), "AndroidSync");
        webView.addJavascriptInterface(new CameraRoll(this), "CameraRoll");
        webView.addJavascriptInterface(new AndroidFileRepository(this, logger), "AndroidFileRepository");
        webView.addJavascriptInterface(new AndroidLocalDatabaseBridge(this, logger, jsonSerializer, webView), "AndroidLocalDatabaseBridge");
        webView.addJavascriptInterface(new ExoDownloadManager(this, logger), "ExoDownloadManager");
        webView.addJavascriptInterface(new MediaPlayerBridge(logger, this), "MediaPlayerBridge");
        webView.addJavascriptInterface(new ShortcutHelper(this, jsonSerializer), "ShortcutHelper");
        // Exposes this activity's @JavascriptInterface methods to the page as "MainActivity".
        webView.addJavascriptInterface(this, "MainActivity");
    }

    private void requestNotificationPermission() {
        AppSettings settings = new AppSettings(this);
        // The flag is stored before the request, so the user is asked at most once, whatever they
        // answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !settings.getHasRequestedNotificationPermission()) {
            settings.setHasRequestedNotificationPermission(true);
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch intent.
        setIntent(intent);
        // Unlike the launch intent, a new intent is not held back waiting for onPageLoaded.
        handleIntent(intent);
    }

    /**
     * An app shortcut hands its id to the page, a push message its text, a TV search suggestion its
     * "{serverId}/{itemId}".
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("ACTION_APPSHORTCUT".equals(intent.getAction())) {
            String shortcutId = intent.getStringExtra("shortcutid");
            if (!TextUtils.isEmpty(shortcutId)) {
                // The id is serialized to JSON so that it enters the script as a JavaScript string
                // value rather than as bare text.
                webView.sendJavaScript(String.format("document.dispatchEvent(new CustomEvent('appshortcut',{detail:%s}));", jsonSerializer.SerializeToString(shortcutId)));
            }
        } else if ("FcmData".equals(intent.getAction())) {
            sendFcmData(intent.getStringExtra("msg"));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // The whole data URI string, such as "{serverId}/{itemId}", becomes the event detail.
            webView.sendJavaScript(String.format("document.dispatchEvent(new CustomEvent('showitem',{detail:%s}));", jsonSerializer.SerializeToString(intent.getDataString())));
        }
    }

    private void sendFcmData(String msg) {
        // A null message sends nothing to the page.
        if (msg != null) {
            webView.sendJavaScript(String.format("document.dispatchEvent(new CustomEvent('fcmdata',{detail:%s}));", jsonSerializer.SerializeToString(msg)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        if (videoManager != null) {
            videoManager.onAppResume();
        }
        // Sent after the WebView and video manager have resumed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APP_RESUME));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoManager != null) {
            // Only the setting's text "true", in any letter case, keeps video playing in the
            // background; null or any other value passes false.
            videoManager.onAppPause("true".equalsIgnoreCase(new AppSettings(this).getBackgroundVideoEnabled()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APP_PAUSE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(localReceiver);
        broadcastManager.unregisterReceiver(syncSettingsReceiver);
        // Receivers are unregistered before disconnecting, so a late broadcast does not reach a
        // WebView that is being destroyed.
        mediaBrowser.disconnect();
        if (videoManager != null) {
            videoManager.release();
        }
        // The WebView is destroyed last, just before super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    public void sendKeyEvent(String type, String key, int keyCode, boolean repeat) {
        // keyCode fills both keyCode and which, and repeat prints as true or false; the event goes
        // to the focused element, or to the body when nothing has focus.
        webView.sendJavaScript(String.format("(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('%s',{key:'%s',keyCode:%d,which:%d,repeat:%s,bubbles:true,cancelable:true}));",
                type, key, keyCode, keyCode, repeat));
    }

    public void sendCommand(String command) {
        // The command reaches the page nested as detail.command.
        webView.sendJavaScript(String.format("document.dispatchEvent(new CustomEvent('command',{detail:{command:%s}}));", jsonSerializer.SerializeToString(command)));
    }

    /**
     * Opens the link outside the app.
     */
    public void launchIntent(Uri uri, String mimeType, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a MIME type only the data is set, so the system resolves the type from the URI.
        if (mimeType != null) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }
        // A package name limits the intent to that one app; when no app can take it, the failure
        // is only logged.
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            logger.ErrorException("No activity found for %s", ex, uri);
        }
    }

    /**
     * Asks the user whether to trust the page's certificate. Yes stores it, and its host among the
     * accepted ones, before the page proceeds.
     */
    public void handleSslError(final SslError error, final Response<Boolean> response) {
        // The dialog must be built on the UI thread, whatever thread calls this method.
        runOnUiThread(() -> {
            SslCertificate certificate = error.getCertificate();
            String host = Uri.parse(error.getUrl()).getHost();
            String message = String.format("The certificate of %s is not trusted.\n\nIssued to: %s\nIssued by: %s\n\nContinue anyway?",
                    host, certificate.getIssuedTo().getDName(), certificate.getIssuedBy().getDName());

            new AlertDialog.Builder(this)
                    .setTitle("Untrusted certificate")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        try {
                            // The certificate is stored before the page is told to proceed; if
                            // storing throws, the response gets the error instead of true.
                            acceptCertificate(error.getUrl(), host, certificate);
                            response.onResponse(true);
                        } catch (Exception ex) {
                            logger.ErrorException("Error storing certificate", ex);
                            response.onError(ex);
                        }
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> response.onResponse(false))
                    .setOnCancelListener(dialog -> response.onResponse(false))
                    .show();
        });
    }

    private void acceptCertificate(String url, String host, SslCertificate certificate) throws Exception {
        ((MainApp) getApplication()).getCertificateManager().storeSSLCertificate(url, certificate);

        AppSettings settings = new AppSettings(this);
        String accepted = settings.getAcceptedCertificates(this);
        // Wrapping both sides in commas matches whole entries only: with accepted "a.com,b.com",
        // ",a.com,b.com," contains ",b.com," so b.com is not added again, while host "com" finds
        // no match. The check ignores letter case.
        if (!("," + accepted + ",").toLowerCase().contains("," + host.toLowerCase() + ",")) {
            // An empty list takes the host alone, without a leading comma.
            settings.setAcceptedCertificates(TextUtils.isEmpty(accepted) ? host : accepted + "," + host);
        }
    }

    /**
     * Stores the certificate of the page's current https connection, so that the app's own
     * requests to that server trust it too.
     */
    private void verifyCurrentCertificate() {
        SslCertificate certificate = webView.getCurrentCertificate();
        String url = webView.getURL();
        // Nothing is stored unless the WebView reports both a certificate and a URL.
        if (certificate == null || url == null) {
            return;
        }
        try {
            ((MainApp) getApplication()).getCertificateManager().storeSSLCertificate(url, certificate);
        } catch (Exception ex) {
            logger.ErrorException("Error verifying current certificate", ex);
        }
    }

    public void ensureVideoManager() {
        // When called off the UI thread, this returns before the manager exists, and
        // getVideoManager can still return null until the posted task runs.
        runOnUiThread(() -> {
            if (videoManager == null) {
                videoManager = new VideoManager(this, logger);
            }
        });
    }

    public VideoManager getVideoManager() {
        return videoManager;
    }

    /**
     * Starting a service from the background throws IllegalStateException on API 26 and later;
     * callers handle it.
     */
    public void tryStartService(Intent intent) {
        startService(intent);
    }

    public boolean getIsPlaybackLocal() {
        return isPlaybackLocal;
    }

    @JavascriptInterface
    public void setPlayback(boolean isLocal, String playerId) {
        // Set before the service is told, so getIsPlaybackLocal reflects the page's choice at
        // once.
        isPlaybackLocal = isLocal;

        Intent intent = new Intent(this, MediaService.class);
        intent.setAction(MediaService.ACTION_CMD);
        // MediaService reads the command from CMD_NAME and the remaining values from the extras
        // named here.
        intent.putExtra(MediaService.CMD_NAME, MediaService.SET_PLAYBACK);
        intent.putExtra("isLocalPlayer", isLocal);
        intent.putExtra("playerId", playerId);
        tryStartService(intent);
    }

    @JavascriptInterface
    public void reportRemotePlayback(String itemId, String title, String artist, String imageUrl, boolean isPaused,
                                     boolean canSeek, int position, int duration, int volume) {
        Intent intent = new Intent(this, MediaService.class);
        intent.setAction(MediaService.ACTION_CMD);
        // position, duration and volume are passed as ints, as given by the page.
        intent.putExtra(MediaService.CMD_NAME, MediaService.ACTION_REPORT);
        intent.putExtra("itemId", itemId);
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("isPaused", isPaused);
        intent.putExtra("canSeek", canSeek);
        intent.putExtra("position", position);
        intent.putExtra("duration", duration);
        intent.putExtra("volume", volume);
        tryStartService(intent);
    }

    @JavascriptInterface
    public void reportRemotePlaybackStopped() {
        Intent intent = new Intent(this, MediaService.class);
        intent.setAction(MediaService.ACTION_CMD);
        intent.putExtra(MediaService.CMD_NAME, MediaService.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED);
        tryStartService(intent);
    }

    @JavascriptInterface
    public String getLogFiles() {
        // The list is returned to the page as a JSON string.
        return jsonSerializer.SerializeToString(AppLogger.getLogFiles(this));
    }

    /**
     * Read on the UI thread, since read failures are shown as toasts.
     */
    @JavascriptInterface
    public String getLogLines(String name) throws Exception {
        // The FutureTask runs AppLogger.getLogLines on the UI thread, and get blocks the calling
        // bridge thread until it has finished.
        FutureTask<ArrayList<String>> task = new FutureTask<>(() -> AppLogger.getLogLines(this, name));
        runOnUiThread(task);
        // An exception thrown inside getLogLines comes out of get wrapped in an
        // ExecutionException.
        return jsonSerializer.SerializeToString(task.get());
    }
}
