/*
 * Stand-in for media3's WorkManager scheduler (media3-exoplayer-workmanager), which no registry
 * serves. Written from this app's callers and the stock Scheduler interface; not the library's
 * code.
 */
package androidx.media3.exoplayer.workmanager;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.exoplayer.scheduler.Scheduler;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Schedules one unique WorkManager work whose constraints are the requirements. When it runs with
 * the requirements met, it starts the service with the given action as a foreground service.
 */
public final class WorkManagerScheduler implements Scheduler {

    private static final String KEY_SERVICE_ACTION = "service_action";
    private static final String KEY_SERVICE_PACKAGE = "service_package";
    private static final String KEY_REQUIREMENTS = "requirements";
    private static final int SUPPORTED_REQUIREMENTS =
            Requirements.NETWORK
                    | Requirements.NETWORK_UNMETERED
                    | Requirements.DEVICE_IDLE
                    | Requirements.DEVICE_CHARGING
                    | Requirements.DEVICE_STORAGE_NOT_LOW;

    private final WorkManager workManager;
    private final String workName;

    public WorkManagerScheduler(Context context, String workName) {
        this.workManager = WorkManager.getInstance(context.getApplicationContext());
        this.workName = workName;
    }

    @Override
    public boolean schedule(Requirements requirements, String servicePackage, String serviceAction) {
        Constraints.Builder constraints = new Constraints.Builder();
        if (requirements.isUnmeteredNetworkRequired()) {
            constraints.setRequiredNetworkType(NetworkType.UNMETERED);
        } else if (requirements.isNetworkRequired()) {
            constraints.setRequiredNetworkType(NetworkType.CONNECTED);
        }
        // This stub sets the device-idle constraint on every API level; media3's
        // WorkManagerScheduler sets it only from API 23 on.
        constraints.setRequiresDeviceIdle(requirements.isIdleRequired());
        constraints.setRequiresCharging(requirements.isChargingRequired());
        constraints.setRequiresStorageNotLow(requirements.isStorageNotLowRequired());

        Data inputData = new Data.Builder()
                .putInt(KEY_REQUIREMENTS, requirements.getRequirements())
                .putString(KEY_SERVICE_PACKAGE, servicePackage)
                .putString(KEY_SERVICE_ACTION, serviceAction)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SchedulerWorker.class)
                .setConstraints(constraints.build())
                .setInputData(inputData)
                .build();
        workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request);
        return true;
    }

    @Override
    public boolean cancel() {
        workManager.cancelUniqueWork(workName);
        return true;
    }

    @Override
    public Requirements getSupportedRequirements(Requirements requirements) {
        return requirements.filterRequirements(SUPPORTED_REQUIREMENTS);
    }

    /**
     * Starts the scheduled service once the requirements are met; until then it asks to be retried.
     */
    public static final class SchedulerWorker extends Worker {

        public SchedulerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            Data inputData = getInputData();
            Requirements requirements = new Requirements(inputData.getInt(KEY_REQUIREMENTS, 0));
            if (!requirements.checkRequirements(getApplicationContext())) {
                return Result.retry();
            }
            Intent intent = new Intent(inputData.getString(KEY_SERVICE_ACTION))
                    .setPackage(inputData.getString(KEY_SERVICE_PACKAGE));
            Util.startForegroundService(getApplicationContext(), intent);
            return Result.success();
        }
    }
}
