package base;

import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of every screen: an AppCompat activity whose layout's toolbar becomes the action bar, and
 * which answers the screens' questions on back navigation, NFC and editing. Screens override the
 * hooks they differ in.
 */
public class BaseActivity extends AppCompatActivity {

    /** None of this app's layouts holds a navigation drawer; screens say so. */
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    /** A screen that returns true shows the up arrow, which acts as back. */
    protected boolean supportsBack() {
        return false;
    }

    /** A screen that cannot work without NFC says so; it checks the adapter itself. */
    protected boolean isNfcRequired() {
        return false;
    }

    /** The first toolbar inside the root layout becomes the action bar, so the options menu shows. */
    public boolean hasToolbar() {
        return true;
    }

    /** The view the toolbar is looked up in. */
    public int getRootLayoutId() {
        return android.R.id.content;
    }

    /** Settings can be changed unless a screen says otherwise. */
    public boolean isUiEditable() {
        return true;
    }

    public boolean isNfcAvailable() {
        return NfcAdapter.getDefaultAdapter(this) != null;
    }

    public void showBackButton(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    /**
     * The action bar is set here rather than later, so that a title the screen sets right after
     * setContentView is not replaced by the activity label.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View root = findViewById(getRootLayoutId());
        Toolbar toolbar = hasToolbar() ? findToolbar(root) : null;
        if (toolbar != null) {
            // A toolbar that has a title when it becomes the action bar keeps what the screen
            // sets on it; without one, the activity label would replace it once created.
            toolbar.setTitle(getTitle());
            setSupportActionBar(toolbar);
            showBackButton(supportsBack());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }
}
