package app.soundprofile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.mivoro.AppLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import model.nfc.NfcData;
import profile.codec.ProfileDeserializer;

/**
 * The Class for utility methods.
 */
public class AppUtils {
    /** Name of the class for logging. */
    public static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Gets the current time in milliseconds.
     *
     * @return the current time in milliseconds.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns an empty string when no running process has this pid.
     */
    public static String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) MivoRoApp.getAppContext().getSystemService(Context
                .ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }
        return processName;
    }

    /**
     * Parses the time in the format "hh:mm a" e.g. 09:15 PM
     *
     * @param time the time
     * @return the long
     */
    public static long parseTime(String time) {
        // Only time fields are parsed, so the result falls on the epoch day in the default time
        // zone. 0 is returned on any parse failure.
        long parsedTime = 0;
        try {
            // Locale.ENGLISH keeps "AM" and "PM" parseable whatever the device language is.
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date date = format.parse(time);
            if (null != date) {
                parsedTime = date.getTime();
            }
        } catch (Exception e) {
            AppLog.error("MivoRoApp", logTag, "parseTime", "Error occurred while parsing date - " + e
                    .getLocalizedMessage());
        }
        return parsedTime;
    }

    /**
     * Round float value to integer, away from zero.
     *
     * @param num the num
     * @return the int
     */
    public static int roundToInt(float num) {
        // RoundingMode.UP rounds away from zero: 7.01 gives 8, -0.15 gives -1, and 7.0 stays 7.
        // BigDecimal(float) uses the float's exact binary value, so a float just above a whole
        // number also rounds up.
        return new BigDecimal(num).setScale(0, RoundingMode.UP).intValue();
    }

    /**
     * Formats the time as "HH:mm" or "hh:mm a" depending on the 24-hour setting
     *
     * @param timeStamp the time stamp
     * @return the formatted time
     */
    public static String formatTime(long timeStamp) {

        String pattern = is24HourFormat() ? "HH:mm" : "hh:mm a";
        // Uses the default locale, so the AM/PM marker follows the device language, unlike
        // parseTime.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        // format(Object) accepts the long as a Number of epoch milliseconds.
        return sdf.format(timeStamp);
    }

    /**
     * Converts object to json string
     *
     * @param object the object
     * @return the json string
     */
    public static String toJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    public static Object parseProfile(String json) {
        // NfcData is read through ProfileDeserializer instead of default reflection.
        Gson gson = new GsonBuilder().registerTypeAdapter(NfcData.class, new ProfileDeserializer()).create();
        return gson.fromJson(json, NfcData.class);
    }

    /**
     * True when today's occurrence of the given hour and minute has already passed. Seconds stay
     * at their current values.
     */
    public static boolean isTimeInPast(long time) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTimeInMillis(time);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));

        Long currentTime = cal.getTimeInMillis();

        Long systemTime = System.currentTimeMillis();
        return currentTime.compareTo(systemTime) < 0;
    }

    /**
     * Gets is 24 hour format
     *
     * @return boolean true - is 24 hours format
     */
    public static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(MivoRoApp.getAppContext());
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            PackageManager pm = MivoRoApp.getAppContext().getPackageManager();
            // API 33 deprecated the int-flags overload in favour of PackageInfoFlags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageInfo(packageName,  PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
            else
                pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // Reaching this line means the lookup succeeded; only NameNotFoundException maps to
            // false.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPttInstalled() {
        return isPackageInstalled("com.cisco.ptt");
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isVendorDevice() {
        // The manufacturer is compared with a string resource, ignoring case.
        return android.os.Build.MANUFACTURER.equalsIgnoreCase(MivoRoApp.getAppContext().getResources().getString(R.string.welviro));
    }
}
