package com.welviro.slnksoundstage.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;

/**
 * Hands the phone over to the newer app (com.welviro.mivoro): records the migration as done and,
 * when the input "launchNewApp" asks for it, opens that app. Enqueued under the tag
 * "MigrationCheckWork" by MainActivity and BootCompletedReceiver.
 */
public class MigrationWorker extends Worker {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    public MigrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean launchNewApp = getInputData().getBoolean("launchNewApp", false);
        AppLog.debug("MivoRoApp", TAG, "doWork", "launchNewApp - " + launchNewApp);

        AppSettings.getInstance().setMigrationDone(true);

        if (launchNewApp) {
            Intent intent = getApplicationContext().getPackageManager()
                    .getLaunchIntentForPackage("com.welviro.mivoro");
            if (intent == null) {
                AppLog.error("MivoRoApp", TAG, "doWork", "No launcher activity in com.welviro.mivoro");
                return Result.failure();
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
        return Result.success();
    }
}
