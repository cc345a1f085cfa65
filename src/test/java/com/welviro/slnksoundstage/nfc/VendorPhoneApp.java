package com.welviro.slnksoundstage.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import org.robolectric.util.ReflectionHelpers;

/** The app on a vendor phone with NFC: the manufacturer is set before the app initialises. */
public class VendorPhoneApp extends MivoRoApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", getString(R.string.welviro));
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        super.onCreate();
    }
}
