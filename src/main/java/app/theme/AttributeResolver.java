package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

/**
 * Resolves theme-aware attributes from TypedArray and TintTypedArray.
 */
public class AttributeResolver {

    /**
     * Reads a color state list from TypedArray. Prefers the resource loader,
     * then falls back to TypedArray.getColorStateList().
     */
    public static ColorStateList readColorStateList(Context context, TypedArray a, int index) {
        // Only resource references reach the loader. Inline values such as a literal color give
        // getResourceId 0 and go straight to the TypedArray read below.
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, resId);
                // A null from the loader means it could not resolve this id, so the TypedArray
                // read below is the fallback.
                if (csl != null) return csl;
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Reads a color state list from TintTypedArray. Prefers the resource loader,
     * then falls back to TintTypedArray.getColorStateList().
     */
    public static ColorStateList readColorStateListCompat(Context context, TintTypedArray a, int index) {
        // Same flow as readColorStateList, for AppCompat's TintTypedArray.
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, resId);
                if (csl != null) return csl;
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Reads a dimension pixel size from TypedArray. If the value is a theme attribute,
     * it is resolved against the theme; otherwise falls back to TypedArray.getDimensionPixelSize().
     */
    public static int readDimensionPixelSize(Context context, TypedArray a, int index, int defaultValue) {
        TypedValue tv = new TypedValue();
        // TYPE_ATTRIBUTE means the entry is an unresolved theme attribute reference. tv.data holds
        // that attribute's id, which is looked up in the context's theme.
        if (a.getValue(index, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray dim = context.getTheme().obtainStyledAttributes(new int[]{tv.data});
            int value = dim.getDimensionPixelSize(0, defaultValue);
            // The size is read into an int before the temporary array is recycled.
            dim.recycle();
            return value;
        }
        return a.getDimensionPixelSize(index, defaultValue);
    }

    /**
     * Reads a drawable from TypedArray. Prefers the resource loader,
     * then falls back to TypedArray.getDrawable().
     */
    public static Drawable readDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resId);
                if (drawable != null) return drawable;
            }
        }
        return a.getDrawable(index);
    }

    /**
     * Reads a text appearance resource ID from TypedArray and builds a TextAppearance.
     */
    public static TextAppearance readTextAppearance(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                return new TextAppearance(context, resId);
            }
        }
        // Null when the attribute is absent or is not a resource reference.
        return null;
    }

    /**
     * Returns the index if it has a value, the given fallback otherwise.
     */
    static int getIndexWithValue(TypedArray a, int index, int attrDefault) {
        // Returns an attribute index, not the attribute's value.
        return a.hasValue(index) ? index : attrDefault;
    }

    /**
     * Returns true if the user's font scale is >= 1.3.
     */
    public static boolean isLargeFontScale(Context context) {
        // Examples: a font scale of 1.3 counts as large, 1.15 does not.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * The threshold is 2.0, so every extra-large scale is also large.
     */
    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }

}
