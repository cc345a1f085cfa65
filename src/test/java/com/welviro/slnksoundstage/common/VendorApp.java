/*
 * Test application that prepares the environment before the app's own startup runs. Its static
 * helpers, shared by the tests, reach the application, the settings and the notifications. They
 * also install packages, turn a time of day into epoch millis, and wait for main-looper and
 * AsyncTask work.
 */
package com.welviro.slnksoundstage.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.mivoro.AlarmScheduler;
import app.mivoro.AppSettings;
import app.mivoro.ErrorToast;
import app.mivoro.NotificationHelper;
import app.mivoro.PttStateListener;
import app.mivoro.SettingsObserverManager;
import app.mivoro.VolumeChangeQueue;
import app.mivoro.VolumeManager;
import sun.misc.Unsafe;

/**
 * The app as it starts on the vendor's phone: Build.MANUFACTURER is the vendor, the phone has its
 * sticky battery broadcast, and its clock reads about noon, so that rule times of the day keep
 * their order whenever the tests run. Singletons left by an earlier test's app are dropped first.
 */
public class VendorApp extends MivoRoApp {
    /**
     * Captured when the class first loads, before any onCreate changes the default; onTerminate
     * puts it back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Override
    public void onCreate() {
        long now = System.currentTimeMillis();
        // The offset is noon minus the current UTC time of day, so local time reads noon at this
        // moment. For example, at 09:00 UTC, now % 86_400_000 is 32_400_000 and the offset is
        // 10_800_000, three hours ahead. The offset lies between just under minus 12 and plus 12
        // hours, so it fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600_000L - now % 86_400_000L), "Noon"));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Every static field whose type is exactly the listed class is treated as that class's
        // singleton. Each one is cleared, except MivoRoApp's, which is pointed at this new app.
        // Fields of other types are left untouched.
        for (Class<?> c : new Class<?>[]{AppSettings.class, NotificationHelper.class, VolumeManager.class,
                VolumeChangeQueue.class, PttStateListener.class, ErrorToast.class, AlarmScheduler.class,
                MivoRoApp.class, androidx.work.impl.WorkManagerImpl.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    set(f, c == MivoRoApp.class ? this : null);
                }
            }
        }
        ReflectionHelpers.setStaticField(MivoRoService.class, "running", false);
        // The database instance is dropped, and SettingsObserverManager's INSTANCE is replaced by
        // a new one built with this application as its Context.
        ReflectionHelpers.setStaticField(com.welviro.slnksoundstage.room.AppDatabase.class, "INSTANCE", null);
        set(field(SettingsObserverManager.class, "INSTANCE"), ReflectionHelpers.callConstructor(
                SettingsObserverManager.class, ClassParameter.from(Context.class, this)));
        // Runs last, so the app's own startup sees the reset singletons, the noon clock and the
        // vendor manufacturer.
        super.onCreate();
    }

    protected String manufacturer() {
        return "Welviro";
    }

    /** The same phone from another maker, where the app stays inert. */
    public static class OtherMakerApp extends VendorApp {
        @Override
        protected String manufacturer() {
            return "Other";
        }
    }

    @Override
    public void onTerminate() {
        TimeZone.setDefault(ZONE);
        super.onTerminate();
    }

    private static Field field(Class<?> c, String name) {
        try {
            return c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Field f, Object value) {
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        // Writes through Unsafe at the field's static base and offset, which also works for static
        // final fields that reflection would refuse to set.
        unsafe.putObjectVolatile(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void battery(int status) {
        // Sent sticky, so later receivers and registrations with a null receiver still get the
        // latest status.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Epoch millis of today's hour:minute on the phone's clock. */
    public static long at(int hour, int minute) {
        // Uses the default zone that onCreate set and keeps today's date. For example, at(14, 30)
        // is about two and a half hours after the clock's noon.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper and waits for the background threads until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // Each round idles the main looper, then tests the condition, then checks the 10 s
        // deadline, then sleeps 10 ms. A timeout or an interrupt fails with AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued background work (AsyncTask) and what it posts to the main thread finish. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            // AsyncTask.execute uses the serial default executor, so the countdown runs only after
            // the tasks queued ahead of it. Three rounds let work queued by that work finish too.
            // await idles the main looper for whatever that work posts.
            AsyncTask.execute(latch::countDown);
            await(() -> latch.getCount() == 0);
        }
    }

    /** Starts the engine service as the phone does once the app has asked for it. */
    public static MivoRoService startService() {
        // Calls create(), then onStartCommand with flags 0 and start id 1, then settle() for the
        // work the service starts.
        MivoRoService service = org.robolectric.Robolectric.buildService(MivoRoService.class).create()
                .startCommand(0, 1).get();
        settle();
        return service;
    }

    public static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    public static Notification posted(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    public static String title(int id) {
        Notification n = posted(id);
        // Returns null when no notification has that id; a notification with no title yields the
        // string null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    public static AppSettings settings() {
        return AppSettings.getInstance();
    }
}
