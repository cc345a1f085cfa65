/*
 * Wraps a Context in a ContextThemeWrapper built from the materialThemeOverlay found in the view's
 * attributes or in its default style. With no overlay set, or with a context that is already a
 * wrapper for that same theme, the context is returned unchanged. On a new wrapper, a theme
 * attribute from the view's attributes is applied on top, so a theme set on the view wins over the
 * overlay.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeUtils {
    private static final int[] THEME_ATTRS = new int[] {
        android.R.attr.theme,
        R.attr.theme
    };

    private static final int[] STYLE_ATTRS = new int[] {
        R.attr.materialThemeOverlay
    };

    private static int getThemeAttr(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeId = a.getResourceId(0 /*index*/, 0);
        int appThemeId = a.getResourceId(1 /*index*/, 0);
        a.recycle();
        // android:theme takes precedence, and the app theme attribute is used only when
        // android:theme is unset.
        return (themeId == 0) ? appThemeId : themeId;
    }

    private static int getStyleAttr(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(
            attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int themeId = a.getResourceId(0, 0);
        a.recycle();
        return themeId;
    }

    @NonNull
    public static Context createThemedContext(
        @NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final int themeId = getStyleAttr(context, attrs, defStyleAttr, defStyleRes);

        final boolean shouldApplyTheme =
            !(context instanceof ContextThemeWrapper)
                || ((ContextThemeWrapper) context).getThemeResId() != themeId;

        if (themeId != 0 && shouldApplyTheme) {
            final Context themedContext = new ContextThemeWrapper(context, themeId);
            // The theme attribute is read from the original context.
            final int appThemeId = getThemeAttr(context, attrs);
            if (appThemeId != 0) {
                // Passing force true lets this style replace values that the overlay already set.
                themedContext.getTheme().applyStyle(appThemeId, true);
            }

            return themedContext;
        }

        return context;
    }
}
