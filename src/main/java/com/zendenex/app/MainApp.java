/*
 * Application object that owns the app-wide network and connection singletons and creates each one
 * lazily on first request. getOkHttpClient builds a single shared OkHttp client wired to the
 * CertificateManager's socket factory, trust manager and hostname verifier. Both the upload
 * service configured in onCreate and the ExoDownloadHelper use this client, so uploads and
 * downloads share one CertificateManager.
 */
package com.zendenex.app;

import android.app.Application;

import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.download.exo.ExoDownloadHelper;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.networking.CertificateManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class MainApp extends Application {

    private ExoDownloadHelper exoDownloadHelper;
    private ConnectionManager connectionManager;
    private OkHttpClient okHttpClient;
    private CertificateManager certificateManager;

    @Override
    public void onCreate() {
        super.onCreate();
		
		// Sets up the upload library with its notification channel id and a 250 ms interval
		// between progress notification updates.
		UploadServiceConfig.initialize(this, "com.emby.cameraUploadChannel", false);
		UploadServiceConfig.setUploadProgressNotificationIntervalMillis(250);

        // Calling getOkHttpClient here builds the shared client, and with it the
        // CertificateManager, during application start.
        UploadServiceConfig.setHttpStack(new OkHttpStack(getOkHttpClient()));
    }

    /**
     * Synchronized, so concurrent first callers still get one helper, built on the shared client.
     */
    public synchronized ExoDownloadHelper getExoDownloadHelper() {
        if(exoDownloadHelper == null){
            exoDownloadHelper = new ExoDownloadHelper(this, getOkHttpClient());
        }
        return exoDownloadHelper;
    }

    /**
     * Created once per process; workers such as CameraUploadWorker reach it through the
     * application context.
     */
    public synchronized ConnectionManager getConnectionManager(){
        if(connectionManager == null) {
            connectionManager = new ConnectionManager(this);
        }

        return connectionManager;
    }

    /**
     * One store of accepted certificates, so the clients built with its trust manager see what is
     * stored later.
     */
    public synchronized CertificateManager getCertificateManager() throws GeneralSecurityException, IOException {
        if(certificateManager == null) {
            certificateManager = new CertificateManager(this);
        }

        return certificateManager;
    }

    public OkHttpClient getOkHttpClient(){
        if(okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Uses 30-second connect, read and write timeouts, and the custom dispatcher allows up
            // to 15 concurrent requests to one host.
            builder.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequestsPerHost(15);
            builder.dispatcher(dispatcher);

            // If any certificate step throws, the error is logged and the client is still built,
            // with OkHttp's default TLS settings for whatever part was not yet applied.
            try {
                CertificateManager certificateManager = getCertificateManager();
                builder.sslSocketFactory(certificateManager.getSslSocketFactory(), certificateManager.getX509TrustManager());
                builder.hostnameVerifier(certificateManager.getHostnameVerifier());
                certificateManager.setDefaultTrustedCertificateAuthorities();
            } catch (Throwable e) {
                AppLogger.getLogger(this).ErrorException("Failed to set OkHttpClient certificate manager", e);
            }

            okHttpClient = builder.build();
        }

        return okHttpClient;
    }
}
