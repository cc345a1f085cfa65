/*
 * Opens the about screen under the vendor app and checks its toolbar title, logo, name and version
 * text. It then checks that navigating up leaves the activity finishing.
 */
package com.welviro.slnksoundstage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class AboutTest {

    @Test
    public void showsLogoNameAndVersionAndGoesBack() {
        // setup() drives the activity through create, start, resume and visible, so the views are
        // inflated and filled before they are read.
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("About", String.valueOf(((Toolbar) about.findViewById(R.id.base_about_toolbar)).getTitle()));
        assertNotNull(((ImageView) about.findViewById(R.id.base_about_logo)).getDrawable());
        assertEquals("SoundStage", ((TextView) about.findViewById(R.id.base_about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.base_about_version)).getText().toString());

        about.onSupportNavigateUp();
        assertTrue(about.isFinishing());
    }
}
