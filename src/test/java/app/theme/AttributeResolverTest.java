/*
 * Tests AttributeResolver's readers on a TypedArray built from a Robolectric attribute set, and
 * tests FontWeightCompat's weight change driven by the configuration. The attributes mix a color
 * resource, a literal color, a theme attribute and a style. They are read through Resources, so
 * the theme reference reaches the resolver unresolved. Each reader then gets the Material
 * Components themed context and an index into ATTRS to resolve against. Native graphics mode is
 * turned on for the typeface weight checks.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttributeResolverTest {
    // Sorted by id, as obtainAttributes wants them.
    private static final int[] ATTRS = {
            android.R.attr.textAppearance, android.R.attr.textColor, android.R.attr.textColorHint,
            android.R.attr.minHeight};

    /**
     * The Material Components Light theme supplies the theme values, such as actionBarSize, that
     * the resolver must look up.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_MaterialComponents_Light);

    @Test
    public void resolvesReferencesThroughTheThemeAndLiteralsAsGiven() {
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "@color/design_error")
                .addAttribute(android.R.attr.textColorHint, "#ff00ff00")
                .addAttribute(android.R.attr.minHeight, "?attr/actionBarSize")
                .addAttribute(android.R.attr.textAppearance, "@style/TextAppearance.AppCompat.Body1")
                .build();
        // Read without a theme, so theme references are left for the resolver.
        TypedArray a = context.getResources().obtainAttributes(set, ATTRS);

        // Index 1 is textColor, a plain color resource reference that must resolve to the design
        // error color.
        assertEquals(context.getColor(R.color.design_default_color_error),
                AttributeResolver.readColorStateList(context, a, 1).getDefaultColor());
        // Index 2 is the literal #ff00ff00, which must come back as opaque green.
        assertEquals(Color.GREEN, AttributeResolver.readColorStateList(context, a, 2).getDefaultColor());
        // Index 3 holds ?attr/actionBarSize, so the resolver has to go through the theme. The
        // result must equal the default action bar height, and -1 is the fallback passed in.
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material),
                AttributeResolver.readDimensionPixelSize(context, a, 3, -1));
        // The Body1 text appearance is expected to give 14sp, so the size in pixels is 14 times
        // the scaled density, within a small float tolerance.
        assertEquals(14f * context.getResources().getDisplayMetrics().scaledDensity,
                AttributeResolver.readTextAppearance(context, a, 0).textSize, 0.01f);
        // Reading a text appearance from index 2, which holds a color and not a style, returns
        // null.
        assertNull(AttributeResolver.readTextAppearance(context, a, 2));
        a.recycle();
    }

    @Test
    public void fontWeightIsAdjustedAndClamped() {
        Configuration config = new Configuration();
        // An adjustment of 300 lifts the default weight of 400 to 700. A weight of 900 plus 300 is
        // held at 1000. An adjustment of 0 returns null instead of a typeface.
        config.fontWeightAdjustment = 300;
        assertEquals(700, FontWeightCompat.applyConfigFontWeight(config, Typeface.DEFAULT).getWeight());
        Typeface black = Typeface.create(Typeface.DEFAULT, 900, false);
        assertEquals(1000, FontWeightCompat.applyConfigFontWeight(config, black).getWeight());
        config.fontWeightAdjustment = 0;
        assertNull(FontWeightCompat.applyConfigFontWeight(config, Typeface.DEFAULT));
    }
}
