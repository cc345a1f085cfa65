package app.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.fonts.FontStyle;
import android.os.Build;

import androidx.core.math.MathUtils;

public class FontWeightCompat {

    /**
     * Applies font weight adjustment from a Configuration to a typeface.
     * Returns the modified Typeface, or null if no adjustment is needed.
     */
    public static Typeface applyConfigFontWeight(Configuration config, Typeface typeface) {
        // fontWeightAdjustment and weight-based Typeface.create only exist from API 31 (S).
        // Earlier versions always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (config.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED
                    && config.fontWeightAdjustment != 0) {
                // Example: weight 400 plus adjustment 300 gives 700. The clamp keeps the result
                // within 1..1000, so 900 + 300 becomes 1000.
                int weight = typeface.getWeight() + config.fontWeightAdjustment;
                weight = MathUtils.clamp(weight, FontStyle.FONT_WEIGHT_MIN, FontStyle.FONT_WEIGHT_MAX);
                return Typeface.create(typeface, weight, typeface.isItalic());
            }
        }
        // Null tells the caller to keep its current typeface.
        return null;
    }

    /**
     * Convenience wrapper that reads config from a Context.
     */
    public static Typeface applyContextFontWeight(Context context, Typeface typeface) {
        return applyConfigFontWeight(context.getResources().getConfiguration(), typeface);
    }
}
