/*
 * Draws ShadowPainter shadows into a 60 by 60 bitmap with Robolectric's native graphics and reads
 * the pixels back. A corner shadow must grow the rect by its size on every side and paint only
 * outside a quarter arc. An edge shadow must grow the rect upward and fade from bottom to top.
 */
package shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowPainterTest {
    private final Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);

    private int alpha(int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void cornerShadowIsPaintedOnlyOutsideTheArc() {
        RectF rect = new RectF(10, 10, 50, 50);
        new ShadowPainter(Color.RED).drawCornerShadow(new Canvas(bitmap), new Matrix(), rect, 8, 180, 90);

        assertEquals(new RectF(2, 2, 58, 58), rect);
        // Just outside the top-left arc: red, near the ramp's start alpha of 68 (not the color's).
        assertEquals(Color.RED, bitmap.getPixel(15, 15) | 0xFF000000);
        assertTrue(alpha(15, 15) > 40 && alpha(15, 15) <= 68);
        // Inside the pie, and outside the swept quarter, nothing is painted.
        assertEquals(0, alpha(25, 25));
        // Angles run clockwise from the positive x axis, so 180 swept by 90 is the top-left
        // quarter, and (45,14) sits in the top-right.
        assertEquals(0, alpha(45, 14));
    }

    @Test
    public void edgeShadowFadesFromTheBottomUp() {
        RectF rect = new RectF(0, 10, 40, 20);
        new ShadowPainter().drawEdgeShadow(new Canvas(bitmap), new Matrix(), rect, 10);

        assertEquals(new RectF(0, 0, 40, 20), rect);
        assertTrue(alpha(20, 19) > alpha(20, 10) && alpha(20, 10) > alpha(20, 0));
        assertEquals(0, alpha(20, 25));
    }
}
