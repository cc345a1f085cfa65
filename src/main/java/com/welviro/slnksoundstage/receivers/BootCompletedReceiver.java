/*
 * Reacts to system broadcasts sent after boot and after this app is updated. On locked-boot
 * completion or replacement of this package it shifts stored rules, schedules the job and starts
 * the service. On full boot completion it queues a one-time migration worker when migration is not
 * yet recorded as done and the other package is installed. Any other action matches no case and
 * does nothing.
 */
package com.welviro.slnksoundstage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.rules.RuleManager;
import app.soundprofile.AppUtils;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;

import com.welviro.slnksoundstage.common.MivoRoApp;
import com.welviro.slnksoundstage.common.MivoRoService;
import com.welviro.slnksoundstage.worker.MigrationWorker;

import java.lang.invoke.MethodHandles;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug("MivoRoApp", TAG, "onReceive", "action - " + action);

        // The setup branch never runs on BOOT_COMPLETED, and the migration branch never runs on
        // locked boot or package replacement. Because there is no default case, other actions are
        // ignored.
        switch (action) {
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // The same three steps run in the same order for both actions that fall into this
                // case.
                RuleManager.shiftRules();

                MivoRoService.scheduleJob();
                MivoRoService.startMivoRo(context);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                // Migration runs only when it has not been recorded as done and the newer app
                // (com.welviro.mivoro) is installed.
                if(!AppSettings.getInstance().isMigrationDone() &&
                        AppUtils.isPackageInstalled("com.welviro.mivoro")) {
                    AppLog.debug("MivoRoApp", TAG, "onReceive",
                            "Initiating the migration worker");
                    // The worker receives launchNewApp as false from this receiver.
                    Data inputData = new Data.Builder().putBoolean("launchNewApp", false).build();
                    OneTimeWorkRequest migrationCheckWorkRequest = new OneTimeWorkRequest.
                            Builder(MigrationWorker.class).
                            setInputData(inputData)
                            .addTag("MigrationCheckWork")
                            .build();
                    // Cancelling everything tagged MigrationCheckWork before enqueueing drops any
                    // earlier request not yet finished, so repeated boots do not stack migration
                    // checks from this receiver.
                    WorkManager.getInstance(MivoRoApp.getAppContext())
                            .cancelAllWorkByTag("MigrationCheckWork");

                    WorkManager.getInstance(MivoRoApp.getAppContext()).enqueue(migrationCheckWorkRequest);
                } else {
                    // Both conditions are queried again here only so that the log shows why
                    // migration was skipped.
                    AppLog.debug("MivoRoApp", TAG, "onReceive", "Ignoring 22r2 migration process" +
                            ", isMigrationDone = " + AppSettings.getInstance().isMigrationDone() +
                            " isNewMivoRoAppInstalled = " + AppUtils.isPackageInstalled("com.welviro.mivoro"));
                }
                break;
        }
    }
}
