/*
 * A JobService that also runs as a started service. scheduleJob registers a content-URI job on the
 * sound stage enabled preference. Each time it fires, onStartJob starts or stops the service
 * according to AppSettings and then schedules itself again, because a content-triggered job runs
 * once per scheduling. While started, onCreate brings up volume handling, settings observers,
 * saved time alarms, the power receiver and, when installed, the PTT listener; onDestroy releases
 * them. The static running flag lets startMivoRo skip duplicate start requests.
 */
package com.welviro.slnksoundstage.common;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;

import app.soundprofile.AppUtils;
import app.soundprofile.StreamVolumes;

import com.cisco.soundstage.R;

import java.lang.invoke.MethodHandles;
import java.util.List;

import app.rules.RuleManager;
import app.mivoro.AlarmScheduler;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.ErrorToast;
import app.mivoro.NotificationHelper;
import app.mivoro.PttStateListener;
import app.mivoro.SettingsObserverManager;
import app.mivoro.VolumeChangeQueue;
import app.mivoro.VolumeManager;
import receiver.ChargingReceiver;
import rule.SoundRule;

/**
 * Main service of this application i.e MivoRo
 * <p>
 * The job is triggered when the sound stage enabled preference changes and starts or stops
 * this service accordingly. The service also listens to power connect and disconnect events.
 */
public class MivoRoService extends JobService {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Created by registerPowerListener during onCreate and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    private ChargingReceiver powerReceiver;
    /**
     * Static so that startMivoRo can check it without a service instance. It is set only in
     * onStartCommand and cleared in onDestroy.
     */
    private static boolean running;

    private void registerPowerListener() {
        AppLog.debug("MivoRoApp", TAG, "registerPowerSourceListener", "");
        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        powerReceiver = new ChargingReceiver();
        registerReceiver(powerReceiver, powerFilter);
    }

    public static void scheduleJob() {

        AppLog.debug("MivoRoApp", TAG, "scheduleJob", "");

        JobScheduler mScheduler = (JobScheduler) MivoRoApp.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(1119881679, new ComponentName(MivoRoApp.getAppContext()
                .getApplicationContext(), MivoRoService.class));

        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(Uri.parse("content://" + MivoRoApp.getAppContext()
                .getPackageName() + "/boolean/preferences/" + MivoRoApp.getAppContext().getApplicationContext().
                getResources().getString(R.string.pref_key_sound_stage_enabled)),
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // After a content change, the job runs within at most 500 ms.
        builder.setTriggerContentMaxDelay(500);
        mScheduler.schedule(builder.build());
    }


    /**
     * The rule lookup runs on AsyncTask's background executor, keeping it off the main thread
     * during onCreate. For each enabled rule, ruleVal is parsed as a millisecond time. A time
     * already in the past is handed to scheduleNow, and a future time becomes a normal alarm keyed
     * by the rule's key. Disabled rules are skipped.
     */
    private void restoreSavedAlarms() {
        AppLog.debug("MivoRoApp", TAG, "setSavedAlarms", "");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // rules of the time condition type
                List<SoundRule> timerList = RuleManager.getRulesByType(1);
                AppLog.debug("MivoRoApp", TAG, "setSavedAlarms", "Going to set alarms - " + timerList.size());
                for (SoundRule soundRule : timerList) {
                    if (soundRule.enabled) {
                        long timeInMillis = Long.parseLong(soundRule.ruleVal);
                        boolean isTimePassed = AppUtils.isTimeInPast(timeInMillis);
                        AppLog.debug("MivoRoApp", TAG, "setSavedAlarms", "isTimePassed - " + isTimePassed);
                        if (isTimePassed) {
                            AlarmScheduler.getInstance().scheduleNow(soundRule.key, Long.parseLong(soundRule.ruleVal));
                        } else {
                            AlarmScheduler.getInstance().scheduleAlarm(soundRule.key, Long.parseLong(soundRule.ruleVal));
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns without action when the flag says the service is already running or when AppSettings
     * reports it disabled. Otherwise startService leads to onCreate (if the service is not yet
     * created) and then onStartCommand.
     */
    public static void startMivoRo(Context context) {

        if (isRunning()) {
            AppLog.info("MivoRoApp", TAG, "startService", "service is already running");
            return;
        }

        if (!AppSettings.getInstance().isMivoRoEnabled()) {
            AppLog.info("MivoRoApp", TAG, "startService", "service is not enabled" +
                    " by admin");
            return;
        }

        AppLog.debug("MivoRoApp", TAG, "startService", "");
        Intent intent = new Intent(context, MivoRoService.class);
        context.startService(intent);
    }

    /**
     * No running check is needed here; stopping a service that isn't started does nothing.
     */
    public static void stopMivoRo(Context context) {
        AppLog.debug("MivoRoApp", TAG, "stopService", "");
        Intent intent = new Intent(context, MivoRoService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug("MivoRoApp", TAG, "onCreate", "");
        // onDestroy writes the same -1, so every service lifetime starts and ends with this saved
        // ringer mode value.
        AppSettings.getInstance().setSavedRingerMode(-1);
        // The personal profile values are loaded only while AppSettings reports not initialized.
        // Setting the flag afterwards makes later service creations skip the load.
        if (!AppSettings.getInstance().isInitialized()) {
            StreamVolumes.loadPersonalProfileValues();
            AppSettings.getInstance().setInitialized(true);
        }

        // Obtains the volume singletons before the observers and alarms are set up.
        VolumeManager.getInstance();
        VolumeChangeQueue.getInstance();
        SettingsObserverManager.getInstance().initObservers();
        restoreSavedAlarms();
        registerPowerListener();
        if (AppUtils.isPttInstalled()) {
            PttStateListener.getInstance().registerReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("MivoRoApp", TAG, "onDestroy", "");
        // Teardown mirrors onCreate: the volume queue looper is quit and the manager released
        // before the observers and alarms are stopped.
        VolumeChangeQueue.getInstance().quitLooper();
        VolumeManager.getInstance().release();
        SettingsObserverManager.getInstance().tearDown();
        AlarmScheduler.getInstance().stopAll();
        unregisterReceiver(powerReceiver);
        // Cleared here so a later startMivoRo call actually starts the service again.
        running = false;
        AppSettings.getInstance().setSavedRingerMode(-1);
        NotificationHelper.clearConfigNotifications();
        if (AppUtils.isPttInstalled()) {
            PttStateListener.getInstance().unregisterReceiver();
        }
        ErrorToast.getInstance().cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug("MivoRoApp", TAG, "onStartCommand", "");
        // This is the only place that sets the flag, so a service created without a start command
        // is not counted as running.
        running = true;
        // If service dies it will be restarted
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppLog.debug("MivoRoApp", TAG, "onStartJob", "");
        // The enabled setting is re-read at every trigger, so the job both starts and stops the
        // service.
        if (AppSettings.getInstance().isMivoRoEnabled()) {
            Intent intent = new Intent(this, MivoRoService.class);
            startService(intent);
        } else {
            Intent intent = new Intent(this, MivoRoService.class);
            stopService(intent);
        }
        // Re-registers the content trigger for the next preference change.
        scheduleJob();
        // All work is done synchronously, so the job is marked finished and false is returned to
        // say nothing continues in the background.
        jobFinished(params, false);
        return false;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLog.debug("MivoRoApp", TAG, "onStopJob", "");
        // Returning false asks the system not to reschedule an interrupted run; onStartJob
        // reschedules the job itself.
        return false;
    }

}
