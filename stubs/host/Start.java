/*
 * Stands in for the phone (a host), not a test. It boots the app in Robolectric the way a Welviro
 * phone does: Build.MANUFACTURER is the vendor's name (R.string.welviro) before the application is
 * created, the battery's sticky broadcast is there, MivoRoApp.onCreate runs and the services the app
 * starts run. The partner apps (PTT, WebAPI, battery life) are installed and answer through their
 * providers (the app's own MultiProvider under their authorities, each with a store of its own).
 * Then it starts the named activity through its lifecycle with the given intent, answers the
 * permission dialog, plays the given user steps (opening what the screens start, closing what they
 * finish), writes a PNG of what the screen shows into target/ and prints the visible texts; a screen
 * that finishes in onCreate goes no further, as on a phone, and is reported as closed with its texts.
 * An NFC tag held to the phone is stubs/device/nfc's FakeNfcTag, handed to the screen that asked for
 * tags.
 *
 *   host.Start <Activity> [arg ...]
 *   Activity        class name, or its end (MainActivity, cisco.soundstage.settings.SettingActivity)
 *   before the start:
 *     action=A  data=URI  extra.KEY=VALUE          the intent
 *     ndef=MIME:PAYLOAD  aar=PACKAGE               records of a scanned NDEF tag (EXTRA_NDEF_MESSAGES)
 *     pref.TYPE.KEY=VALUE                          a setting written through the app's provider, as an
 *                                                  admin app would (TYPE string|integer|long|boolean,
 *                                                  KEY or @string_resource_name)
 *     manufacturer=M  without=PACKAGE  nfc=off|none  battery=charging  permissions=deny
 *   after it, in order:
 *     click=ID|TEXT  menu=ID  drag=ID:VALUE  tag=TECH,TECH  back
 *   out=NAME                                       PNG name in target/ (default: the activity's)
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welviro.slnkcontentprovider.MultiProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    static final String[] PARTNER_APPS = {"com.cisco.ptt", "com.cisco.webapi", "com.cisco.batterylife"};

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("usage: host.Start <Activity> [arg ...] (see stubs/host/Start.java)");
        }
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        System.setProperty("host.args", String.join("\n", args));
        System.setProperty("host.vendor", vendorName());
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread outlives the run; the phone is switched off here.
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The vendor's manufacturer name as the app's resources hold it. */
    static String vendorName() throws Exception {
        Pattern pattern = Pattern.compile("<string name=\"welviro\"[^>]*>([^<]*)</string>");
        File[] files = new File("src/main/res/values").listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            Matcher m = pattern.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (m.find()) {
                return m.group(1).trim();
            }
        }
        throw new IllegalStateException("no string welviro in src/main/res/values");
    }

    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = device.nfc.RealTagConnection.class)
    public static class Phone {

        private final List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("host.args").split("\n")));
        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        private final List<ServiceController<? extends Service>> services = new ArrayList<>();
        private Application app;
        // A screen that finished in onCreate: a phone neither starts nor shows it.
        private Activity closedAtOnce;

        @Test
        public void run() throws Exception {
            String target = args.remove(0);
            ShadowBuild.setManufacturer(option("manufacturer", System.getProperty("host.vendor")));
            String nfc = option("nfc", "on");
            ShadowNfcAdapter.setNfcHardwareExists(!nfc.equals("none"));

            app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !nfc.equals("none"));
            if (!nfc.equals("none")) {
                shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfc.equals("on"));
            }
            for (String pkg : PARTNER_APPS) {
                if (!args.contains("without=" + pkg)) {
                    installPartner(pkg);
                    registerPartnerProvider(pkg);
                }
            }
            for (String arg : args) {
                if (arg.startsWith("pref.")) {
                    writeSetting(arg.substring(5));
                }
            }
            // The battery's state is a sticky broadcast on a phone.
            boolean charging = option("battery", "discharging").equals("charging");
            // The level is always 80 of 100, and the plug is always AC when charging; only the
            // charging state follows battery=.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            runServices();

            Intent intent = new Intent().setClassName(app, activityClass(target));
            List<NdefRecord> records = new ArrayList<>();
            for (String arg : args) {
                String value = arg.substring(arg.indexOf('=') + 1);
                if (arg.startsWith("action=")) {
                    intent.setAction(value);
                } else if (arg.startsWith("data=")) {
                    intent.setData(Uri.parse(value));
                } else if (arg.startsWith("extra.")) {
                    intent.putExtra(arg.substring(6, arg.indexOf('=')), value);
                } else if (arg.startsWith("ndef=")) {
                    int colon = value.indexOf(':');
                    records.add(NdefRecord.createMime(value.substring(0, colon),
                            value.substring(colon + 1).getBytes(StandardCharsets.US_ASCII)));
                } else if (arg.startsWith("aar=")) {
                    records.add(NdefRecord.createApplicationRecord(value));
                }
            }
            if (!records.isEmpty()) {
                intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                        new NdefMessage[]{new NdefMessage(records.toArray(new NdefRecord[0]))});
            }
            launch(intent);
            follow();

            for (String arg : args) {
                String value = arg.substring(arg.indexOf('=') + 1);
                if (arg.startsWith("click=")) {
                    View view = find(value);
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    // performClick runs the click listener without touch events, so it skips the
                    // OnTouchListeners and the pressed state that a real tap goes through.
                    view.performClick();
                } else if (arg.startsWith("menu=")) {
                    shadowOf(current()).clickMenuItem(id(value));
                } else if (arg.startsWith("drag=")) {
                    drag(find(value.substring(0, value.lastIndexOf(':'))),
                            Integer.parseInt(value.substring(value.lastIndexOf(':') + 1)));
                } else if (arg.startsWith("tag=")) {
                    // The NFC service hands the tag to the screen that asked for it (foreground dispatch).
                    android.nfc.Tag tag = tag(value);
                    // Here only a foreground dispatch receives the tag; with none, nothing gets
                    // it, whereas Android would offer it to activities whose intent filters match.
                    // The intent is always ACTION_TAG_DISCOVERED and carries no NDEF messages,
                    // whereas Android picks the action that matched and adds an NDEF tag's
                    // messages.
                    PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent();
                    if (dispatch == null) {
                        System.out.println("(no screen waits for a tag)");
                    } else {
                        dispatch.send(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
                    }
                } else if (arg.equals("back")) {
                    current().onBackPressed();
                } else {
                    continue;
                }
                follow();
            }
            if (current() != closedAtOnce) {
                show(option("out", current().getClass().getSimpleName()));
            }
        }

        private String option(String name, String defaultValue) {
            for (String arg : args) {
                if (arg.startsWith(name + "=")) {
                    return arg.substring(name.length() + 1);
                }
            }
            return defaultValue;
        }

        private static void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        private Activity current() {
            return screens.peek().get();
        }

        /** A partner app is a package on the phone; the app asks the package manager for it. */
        private void installPartner(String pkg) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        /** The partner's provider speaks the app's protocol; it keeps its values in a store of its own. */
        private void registerPartnerProvider(String pkg) {
            ProviderInfo info = new ProviderInfo();
            info.authority = pkg;
            info.packageName = pkg;
            info.name = MultiProvider.class.getName();
            info.exported = true;
            MultiProvider provider = new MultiProvider();
            provider.attachInfo(new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return pkg;
                }
            }, info);
            ShadowContentResolver.registerProviderInternal(pkg, provider);
        }

        private void writeSetting(String spec) {
            String[] typeAndKey = spec.substring(0, spec.indexOf('=')).split("\\.", 2);
            String value = spec.substring(spec.indexOf('=') + 1);
            String key = typeAndKey[1].startsWith("@")
                    ? app.getString(app.getResources().getIdentifier(typeAndKey[1].substring(1), "string", app.getPackageName()))
                    : typeAndKey[1];
            // The premium settings gate (isSettingsEnabled) stays as shipped: no start sets it.
            if (key.equals("key_settings_enabled")) {
                throw new IllegalArgumentException(key + " is the premium settings gate; a start does not set it");
            }
            int type = Arrays.asList("string", "integer", "long", "boolean").indexOf(typeAndKey[0]) + 1;
            ContentValues values = new ContentValues();
            values.put("key", key);
            switch (type) {
                case 2: values.put("value", Integer.parseInt(value)); break;
                case 3: values.put("value", Long.parseLong(value)); break;
                case 4: values.put("value", Boolean.parseBoolean(value)); break;
                default: values.put("value", value);
            }
            app.getContentResolver().update(MultiProvider.buildUri(app.getPackageName(), key, type), values, null, null);
        }

        private String activityClass(String name) throws Exception {
            ActivityInfo[] activities = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            List<String> found = new ArrayList<>();
            for (ActivityInfo activity : activities) {
                if (activity.name.equals(name) || activity.name.endsWith("." + name)) {
                    found.add(activity.name);
                }
            }
            if (found.size() != 1) {
                List<String> all = new ArrayList<>();
                for (ActivityInfo activity : activities) {
                    all.add(activity.name);
                }
                throw new IllegalArgumentException("'" + name + "' names " + found.size() + " of " + all);
            }
            return found.get(0);
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent) throws Exception {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!screens.isEmpty()) {
                screens.peek().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            screens.push(controller);
            boolean finishedInCreate = controller.get().isFinishing();
            if (!finishedInCreate) {
                controller.start().postCreate(null).resume().visible();
            }
            idle();
            if (finishedInCreate) {
                closedAtOnce = controller.get();
                System.out.println("Screen " + cls.getName() + " closed at once, showing:");
                printTexts(closedAtOnce.getWindow().getDecorView());
            }
        }

        /** The phone runs the services the app started. */
        @SuppressWarnings("unchecked")
        private void runServices() throws Exception {
            idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Services of other packages never run here.
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    // A fresh service is built and created for every start, even for one already
                    // running, and startId counts the starts of all services together. Android
                    // hands a repeated start to the running instance's onStartCommand and numbers
                    // starts per service.
                    services.add(Robolectric.buildService((Class<? extends Service>)
                            Class.forName(next.getComponent().getClassName()), next).create().startCommand(0, services.size() + 1));
                }
                idle();
            }
        }

        /** The phone opens what the screen started and closes what it finished. */
        private void follow() throws Exception {
            runServices();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    answerPermissions();
                } else if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                    System.out.println("(started outside the app: " + next + ")");
                } else if (next.getComponent().getClassName().equals(current().getClass().getName())
                        && (next.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
                    // Only a start of the current screen's own class reaches onNewIntent. Here
                    // CLEAR_TOP alone does so too, whereas Android recreates a standard activity.
                    // A CLEAR_TOP start of a screen lower in the stack opens a new copy on top
                    // without finishing the screens above it.
                    screens.peek().newIntent(next);
                } else {
                    launch(next);
                }
                idle();
            }
            // The bottom screen stays even when it is finishing and is still drawn at the end,
            // whereas a phone would close it.
            while (current().isFinishing() && screens.size() > 1) {
                ActivityController<? extends Activity> closed = screens.pop();
                (closed.get() == closedAtOnce ? closed : closed.pause().stop()).destroy();
                screens.peek().restart().resume();
                idle();
            }
        }

        /** The phone's permission dialog: the user allows, unless told to refuse (permissions=deny). */
        private void answerPermissions() {
            ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
            boolean allow = !option("permissions", "allow").equals("deny");
            // One answer covers every requested permission, whereas a phone's dialog can allow
            // some and refuse others.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                if (allow) {
                    shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                }
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            System.out.println("(permission dialog: " + (allow ? "allowed " : "refused ") + Arrays.toString(request.requestedPermissions) + ")");
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        private int id(String name) {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        }

        /** The view with that id, or else the shown text, top window first. */
        private View find(String name) {
            List<View> windows = windows();
            for (int i = windows.size() - 1; i >= 0; i--) {
                View view = id(name) != 0 ? windows.get(i).findViewById(id(name)) : null;
                if (view == null) {
                    view = findText(windows.get(i), name);
                }
                if (view != null) {
                    return view;
                }
            }
            throw new IllegalArgumentException("nothing named or showing '" + name + "'");
        }

        private static View findText(View view, String text) {
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findText(((ViewGroup) view).getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** A user's drag: touch, move to the value, release. */
        private static void drag(View view, int value) {
            SeekBar seekBar = view instanceof SeekBar ? (SeekBar) view : firstSeekBar(view);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(seekBar);
            // The progress jumps straight to the value, and setProgress reports it to
            // onProgressChanged with fromUser false. A finger's drag moves in steps and reports
            // true.
            seekBar.setProgress(value);
            listener.onStopTrackingTouch(seekBar);
        }

        private static SeekBar firstSeekBar(View view) {
            if (view instanceof SeekBar) {
                return (SeekBar) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    SeekBar found = firstSeekBar(((ViewGroup) view).getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** A tag held to the phone: a fixed serial and the given technologies. */
        private static android.nfc.Tag tag(String techs) {
            List<String> names = Arrays.asList("NfcA", "NfcB", "IsoDep", "NfcF", "NfcV", "Ndef", "NdefFormatable");
            String[] given = techs.split(",");
            int[] codes = new int[given.length];
            for (int i = 0; i < given.length; i++) {
                codes[i] = names.indexOf(given[i].trim()) + TagTechnology.NFC_A;
            }
            // Every tag gets the same serial and is writable.
            return device.nfc.FakeNfcTag.tag(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, true, codes);
        }

        /** The activity's window, then each dialog shown over it. */
        private List<View> windows() {
            List<View> windows = new ArrayList<>();
            windows.add(current().getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && activityOf(dialog.getContext()) == current()) {
                    windows.add(dialog.getWindow().getDecorView());
                }
            }
            return windows;
        }

        private static Activity activityOf(Context context) {
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            return context instanceof Activity ? (Activity) context : null;
        }

        private void show(String name) throws Exception {
            List<View> windows = windows();
            View decor = windows.get(0);
            int width = decor.getWidth();
            int height = decor.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // What lies behind a see-through screen: the home screen, plain.
            canvas.drawColor(Color.DKGRAY);
            System.out.println("Screen " + current().getClass().getName() + " (" + width + "x" + height + ")");
            for (View window : windows) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
                if (window != decor && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                Rect frame = new Rect();
                // Dialogs are placed only by gravity inside the full screen; their x and y offsets
                // are not applied.
                Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, width, height), frame);
                canvas.save();
                canvas.translate(window == decor ? 0 : frame.left, window == decor ? 0 : frame.top);
                window.draw(canvas);
                canvas.restore();
                printTexts(window);
            }
            File out = new File(System.getProperty("host.out", "target"), name + ".png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("PNG " + out.getPath());
        }

        private static void printTexts(View view) {
            // A screen that closed at once was never laid out: what waits to show there (a snackbar) counts.
            if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE && view.isAttachedToWindow()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                TextView text = (TextView) view;
                System.out.println("  " + text.getText() + (text.isEnabled() ? "" : "  (disabled)"));
            }
            if (view instanceof Toolbar) {
                Menu menu = ((Toolbar) view).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible()) {
                        System.out.println("  [menu] " + item.getTitle() + (item.isEnabled() ? "" : "  (disabled)"));
                    }
                }
            }
            if (view instanceof SeekBar) {
                System.out.println("  [slider " + ((SeekBar) view).getProgress() + (view.isEnabled() ? "" : ", disabled") + "]");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
