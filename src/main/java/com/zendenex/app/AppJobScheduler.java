package com.zendenex.app;

import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Schedules the sync and camera upload workers with WorkManager, as unique work under the given
 * name. The flags reach the worker through its input data.
 */
public class AppJobScheduler {

    public static final String KEY_IS_WORK_PERIODIC = "is_work_periodic";
    public static final String KEY_IS_CONTENT_URI_TRIGGER = "is_content_uri_trigger";

    /**
     * Runs the worker once, as soon as a network is connected. A request under the same name
     * replaces the one before it.
     */
    public static void scheduleOneTimeWork(Context context, Class<? extends ListenableWorker> workerClass, String name, boolean isPeriodic, boolean isContentUriTrigger) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(inputData(isPeriodic, isContentUriTrigger))
                .addTag(name)
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Runs the worker when a photo or video is added to the media store (API 24 and later).
     */
    public static void scheduleContentUriTriggerWork(Context context, Class<? extends ListenableWorker> workerClass, String name, boolean isContentUriTrigger, ExistingWorkPolicy policy) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(constraints)
                .setInputData(inputData(false, isContentUriTrigger))
                .addTag(name)
                .addTag(contentTriggerTag(name))
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork(name, policy, request);
    }

    public static void cancelOneTimeWork(Context context, String name) {
        WorkManager.getInstance(context).cancelUniqueWork(name);
    }

    /**
     * Cancels the content-triggered requests of that name, or all of its requests when
     * isContentUriTrigger is false.
     */
    public static void cancelContentTriggerWork(Context context, String name, boolean isContentUriTrigger) {
        WorkManager.getInstance(context).cancelAllWorkByTag(isContentUriTrigger ? contentTriggerTag(name) : name);
    }

    private static String contentTriggerTag(String name) {
        return name + ".contentTrigger";
    }

    private static Data inputData(boolean isPeriodic, boolean isContentUriTrigger) {
        return new Data.Builder()
                .putBoolean(KEY_IS_WORK_PERIODIC, isPeriodic)
                .putBoolean(KEY_IS_CONTENT_URI_TRIGGER, isContentUriTrigger)
                .build();
    }
}
