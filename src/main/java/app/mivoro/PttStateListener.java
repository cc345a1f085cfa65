/*
 * Tracks whether the PTT engine is busy by keeping its last state as a string in AppSettings. A
 * single lazily created instance owns a broadcast receiver. registerReceiver attaches it to the
 * application context. unregisterReceiver detaches it, resets the stored state to FINALIZED and
 * discards the instance, so the next getInstance builds a fresh receiver.
 */
package app.mivoro;

import android.content.Context;
import android.content.IntentFilter;

import com.welviro.slnksoundstage.common.MivoRoApp;

import app.soundprofile.AppUtils;
import receiver.PttEngineStateReceiver;

import java.lang.invoke.MethodHandles;

public class PttStateListener {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static volatile PttStateListener INSTANCE = null;
    private PttEngineStateReceiver receiver = null;

    /**
     * States are stored by their enum names, so the stored string is compared against these names.
     */
    enum PttState {
        CREATED,
        FINALIZED,
        RX,
        TX,
        STOP
    }

    public static PttStateListener getInstance() {
        if (INSTANCE == null) {
            synchronized (PttStateListener.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PttStateListener();
                }
            }
        }
        return INSTANCE;
    }

    private PttStateListener() {
        this.receiver = new PttEngineStateReceiver();
        // A new listener starts out idle until another state is stored.
        AppSettings.getInstance().setPttState(PttState.FINALIZED.toString());
    }

    /**
     * Must run only after the receiver is unregistered, since it drops the only reference to it.
     */
    private void release() {
        AppSettings.getInstance().setPttState(PttState.FINALIZED.toString());
        this.receiver = null;
        INSTANCE = null;
    }

    /*
     * Method determines if PTT is currently in an Idle state (STOP & FINALIZED)
     */
    public boolean isPttIdle() {
        if (!AppUtils.isPttInstalled()) {
            AppLog.info("MivoRoApp", TAG, "isPTTIdle", "PTT not installed, returning true");
            return true;
        }

        // Only FINALIZED and STOP count as idle, compared without regard to case; CREATED, RX, TX
        // or any other stored text returns false.
        return AppSettings.getInstance().getPttState().equalsIgnoreCase(PttState.FINALIZED.toString()) ||
                AppSettings.getInstance().getPttState().equalsIgnoreCase(PttState.STOP.toString());
    }

    public void registerReceiver() {
        AppLog.info("MivoRoApp", TAG, "registerReceiver", "Registering to listen PTT Engine states");
        IntentFilter rxFilter = new IntentFilter();
        rxFilter.addAction("com.cisco.slnkptt.PttState");
        // Only senders holding the given permission can deliver this action to the receiver. The
        // sender is the PTT app, so the receiver is exported (required from Android 14 on).
        MivoRoApp.getAppContext().registerReceiver(receiver, rxFilter,
                "cisco.permission.PTT_UPDATE", null, Context.RECEIVER_EXPORTED);
    }

    public void unregisterReceiver() {
        AppLog.info("MivoRoApp", TAG, "unregisterReceiver",
                "Application will no longer be able to listen for PTT Engine states");
        MivoRoApp.getAppContext().unregisterReceiver(receiver);
        release();
    }
}
