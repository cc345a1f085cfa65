/*
 * Sets up the application when a process starts. Only the process whose name matches the one
 * checked in onCreate, and only on a device that AppUtils reports as a supported vendor device,
 * goes further. That process creates and starts the AppController, registers preference observers,
 * schedules the MivoRoService trigger job and asks that service to start. onTerminate undoes these
 * steps. The static instance backs getAppContext, which the other classes use as their Context.
 * WorkManager is configured to log at INFO level.
 */
package com.welviro.slnksoundstage.common;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;

import app.controller.AppController;
import app.soundprofile.AppUtils;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;
import app.mivoro.SettingsObserverManager;

/**
 * This class is responsible for Initializing all the data source at startup.
 */
public class MivoRoApp extends Application implements Configuration.Provider {

    /**
     * Assigned first thing in onCreate, in every process; getAppContext dereferences it, so
     * calling that earlier throws NullPointerException.
     */
    private static MivoRoApp instance;
    /**
     * Stays null in processes that return before initializeData, which is why onTerminate checks
     * it.
     */
    private AppController settings;

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private void initializeData() {
        settings = new AppController(getApplicationContext());
        settings.start();
        // Observers are registered only after the controller has started.
        SettingsObserverManager.getInstance().registerPreferenceObservers();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        String processName = AppUtils.getCurrentProcessName();

        //We need to know when there are multiple processes instantiated so we only initialize the process of interest
        if (!processName.equals("com.cisco.soundstage")) {
            AppLog.debug("MivoRoApp", TAG, "onCreate", "Not initializing data for process: " + processName);
            return;
        }
        // Other processes and unsupported devices keep instance set but start nothing.
        if (AppUtils.isVendorDevice() && AppUtils.isSupported()) {
            initializeData();
            MivoRoService.scheduleJob();
            MivoRoService.startMivoRo(getApplicationContext());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        MivoRoService.stopMivoRo(getApplicationContext());
        SettingsObserverManager.getInstance().unregisterProfileObserver();
        if (settings != null) {
            settings.stop();
        }
    }

    public static Context getAppContext() {
        return MivoRoApp.instance.getApplicationContext();
    }
}
