/*
 * Declares what a shadow target must offer: padding, background drawable and visibility.
 */
package shadow;

import android.graphics.drawable.Drawable;

public interface ShadowTarget {

    void setPadding(int left, int top, int right, int bottom);

    void setBackground(Drawable background);

    boolean isVisible();
}
