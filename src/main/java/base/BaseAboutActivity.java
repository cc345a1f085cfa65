package base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.soundstage.R;

/**
 * About screen of the screen library: the logo the screen names, the app's name and its version.
 */
public abstract class BaseAboutActivity extends BaseActivity {

    protected abstract int getLogoResId();

    @Override
    protected boolean supportsBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the layout, so that the toolbar takes it as the action bar's title.
        setTitle(R.string.base_about_title);
        setContentView(R.layout.base_about);
        ((ImageView) findViewById(R.id.base_about_logo)).setImageResource(getLogoResId());
        ((TextView) findViewById(R.id.base_about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.base_about_version)).setText(getString(R.string.base_about_version, version));
    }
}
