package app.controller;

import android.content.ContentProviderClient;
import android.content.Context;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;

/**
 * Brings up the settings data source at startup: the app's settings provider is held open for the
 * life of the app and the settings, with their shipped defaults, are loaded.
 */
public class AppController {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private final Context context;
    private ContentProviderClient providerClient;

    public AppController(Context context) {
        this.context = context;
    }

    public void start() {
        AppLog.debug("MivoRoApp", TAG, "start", "");
        providerClient = context.getContentResolver().acquireContentProviderClient(context.getPackageName());
        AppSettings.getInstance().loadDefaults(context.getResources());
    }

    public void stop() {
        AppLog.debug("MivoRoApp", TAG, "stop", "");
        if (providerClient != null) {
            providerClient.close();
            providerClient = null;
        }
    }
}
