/*
 * Checks ThemeUtils.createThemedContext on a Theme.MaterialComponents.Light context by reading
 * colorSurface from the theme it returns. A materialThemeOverlay attribute must give the dark
 * surface, and android:theme must win over both the overlay and app:theme. The same context object
 * must come back when no overlay is set, or when the context already wraps that overlay.
 */
package ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThemeUtilsTest {
    /**
     * The plain Application has no Material theme, so one is wrapped around it here.
     */
    private final Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_MaterialComponents_Light);

    private static AttributeSetBuilder overlay() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark");
    }

    private Context themed(Context context, AttributeSetBuilder attrs) {
        return ThemeUtils.createThemedContext(context, attrs.build(), 0, 0);
    }

    private int surface(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, the reference is followed, so value.data holds the color
        // itself rather than a resource id.
        context.getTheme().resolveAttribute(R.attr.colorSurface, value, true);
        return value.data;
    }

    @Test
    public void overlayWrapsTheContextAndAndroidThemeWinsOnTop() {
        assertEquals(app.getColor(R.color.design_dark_default_color_surface), surface(themed(app, overlay())));
        // The Light surface comes out even though the overlay and app:theme both name Dark.
        assertEquals(app.getColor(R.color.design_default_color_surface), surface(themed(app, overlay()
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.MaterialComponents.Light")
                .addAttribute(R.attr.theme, "@style/ThemeOverlay.MaterialComponents.Dark"))));
    }

    @Test
    public void contextIsKeptWithoutOverlayOrWhenItAlreadyWrapsIt() {
        assertSame(app, themed(app, Robolectric.buildAttributeSet()));
        Context dark = new ContextThemeWrapper(app, R.style.ThemeOverlay_MaterialComponents_Dark);
        assertSame(dark, themed(dark, overlay()));
    }
}
