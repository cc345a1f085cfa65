/*
 * Gives the shared about screen the app logo to display.
 */
package com.welviro.slnksoundstage.activity;

import com.cisco.soundstage.R;

import base.BaseAboutActivity;

public class About extends BaseAboutActivity {

    @Override
    protected int getLogoResId(){
        return R.drawable.app_logo;
    }
}
