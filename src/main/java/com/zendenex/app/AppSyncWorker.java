/*
 * Started by WorkManager, startWork picks the clients that hold an access token, then starts one
 * ServerSync per client on a pool thread and settles the future from the sync callbacks. The
 * fields nServers, nSuccesses and nErrors are shared by all of those callbacks, and the future is
 * set by whichever callback brings nSuccesses + nErrors up to nServers. With two servers, a
 * failure followed by a success ends in Result.success(). A periodic run ends at once with success
 * when sync is turned off in the app settings.
 */
package com.zendenex.app;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.app.sync.ServerSync;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the offline sync for every server whose client has an access token. The future completes
 * once each of those servers has reported success or failure.
 */
public class AppSyncWorker extends ListenableWorker {

    final Context context;
    private final ConnectionManager connectionManager;
    private ILogger logger;

    /**
     * These start at zero for each run, since WorkManager builds a new worker instance every time
     * the work runs.
     */
    int nServers, nErrors, nSuccesses;

    public AppSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        // The cast needs the application object to be MainApp; any other Application class throws
        // ClassCastException here.
        this.connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The lambda runs at once on the calling thread; its returned string only labels the
        // future for debugging.
        return CallbackToFutureAdapter.getFuture(completer -> {
            logger = AppLogger.getLogger(context);
            AppSettings appSettings = new AppSettings(context);

            // The flag defaults to false, so a request without input data is never skipped by this
            // check.
            if (getInputData().getBoolean(AppJobScheduler.KEY_IS_WORK_PERIODIC, false) && !appSettings.getSyncActive()) {
                completer.set(Result.success());
                return "App Sync";
            }

            logger.Info("AppSyncWorker: Start executing job.");

            List<ApiClient> apiClients = new ArrayList<>();
            for (ApiClient apiClient : connectionManager.getApiClients()) {
                // Clients without an access token are left out and do not count towards nServers.
                if (apiClient.getAccessToken() != null) {
                    apiClients.add(apiClient);
                }
            }

            nServers = apiClients.size();
            // With no servers, no callback would ever arrive, so the future has to be completed
            // here.
            if (nServers == 0) {
                logger.Info("AppSyncWorker: no server to sync");
                completer.set(Result.success());
                return "App Sync";
            }

            // startWork runs on the main thread, and ServerSync reaches the Room database at once
            // when the server's address is known; Room refuses the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // The loop does not wait for one sync to end before starting the next; completion
                // is counted only in the callbacks.
                for (ApiClient apiClient : apiClients) {
                    new ServerSync(apiClient, appSettings, context, logger).startSync(new ServerSync.Callback() {
                        @Override
                        public void onSuccess() {
                            nSuccesses++;
                            // Until the count reaches nServers, a success or failure only adds to
                            // its counter.
                            if (nSuccesses + nErrors >= nServers) {
                                logger.Info("AppSyncWorker: Exit SUCCESS");
                                completer.set(Result.success());
                            }
                        }

                        @Override
                        public void onFailure() {
                            nErrors++;
                            if (nSuccesses + nErrors >= nServers) {
                                logger.Info("AppSyncWorker: Exit FAILED");
                                completer.set(Result.failure());
                            }
                        }
                    });
                }
            });

            return "App Sync";
        });
    }
}
