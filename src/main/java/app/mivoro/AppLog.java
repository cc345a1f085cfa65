package app.mivoro;

import android.util.Log;

public class AppLog {

    public static void debug(String tag, String className, String methodName, String message) {
        // The message is appended after a space only when non-null: class "A", method "b" and a
        // null message log "A.b", while an empty message logs "A.b " with a trailing space.
        Log.d(tag, className+"."+methodName+(message!=null ? " "+message : ""));
    }

    public static void error(String tag, String className, String methodName, String message) {
        Log.e(tag, className+"."+methodName+(message!=null ? " "+message : ""));
    }

    public static void info(String tag, String className, String methodName, String message) {
        Log.i(tag, className+"."+methodName+(message!=null ? " "+message : ""));
    }

    public static void warn(String tag, String className, String methodName, String message) {
        Log.w(tag, className+"."+methodName+(message!=null ? " "+message : ""));
    }

    public static void fixMeDebug(String tag, String message) {
        AppLog.debug(tag,"FIX", "ME", message);
    }

    public static void fixMeError(String tag, String message) {
        AppLog.error(tag,"FIX", "ME", message);
    }

}
