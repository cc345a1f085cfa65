/*
 * Hosts the volume controls in a bottom sheet, which is shown over a plain layout as soon as the
 * activity is created; the navigation drawer stays off.
 */
package com.welviro.slnksoundstage.activity;

import android.os.Bundle;

import com.cisco.soundstage.R;

import base.BaseActivity;

import app.sheet.VolumeSheet;

public class VolumeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume);
        VolumeSheet bottomSheet = new VolumeSheet();
        bottomSheet.show(getSupportFragmentManager(), "VolumeBottomSheet");
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }
}
