/*
 * Copies the "pttEngineState" string extra of each broadcast into AppSettings and overwrites the
 * earlier value. No action is checked, and a missing extra is stored as null.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;

public class PttEngineStateReceiver extends BroadcastReceiver {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String pttEngineState = intent.getStringExtra("pttEngineState");
        AppLog.debug("MivoRoApp", TAG, "onReceive", "pttEngineState - " + pttEngineState);
        AppSettings.getInstance().setPttState(pttEngineState);
    }
}
