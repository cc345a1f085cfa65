package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Utility class for painting shadows of rectangle corners and edges.
 */
public class ShadowPainter {

    /**
     * Alpha values for the shadow ramp. The paint color is used as the hue of the shadows.
     */
    private static final int LINEAR_COLOR_START = 68;
    private static final int LINEAR_COLOR_MID = 20;
    private static final int LINEAR_COLOR_END = 0;

    private static final float[] LINEAR_STOPS = new float[] {0f, 0.5f, 1f};
    /**
     * Shared by all instances and refilled on every draw call, so draw calls must not overlap.
     */
    private static final int[] LINEAR_GRADIENT_COLORS = new int[3];
    /**
     * Entry 1 and entry 2 are overwritten per call from the shadow width and radius.
     */
    private static final float[] RADIAL_STOPS = new float[] {0f, 0f, 0.5f, 1f};
    private static final int[] RADIAL_GRADIENT_COLORS = new int[4];

    private final Paint linearPaint;
    private final Paint radialPaint;
    private final Paint basePaint;
    private final Path arcPath = new Path();

    private Paint outlinePaint = new Paint();

    /** Default shadow color */
    public ShadowPainter() {
        this(Color.BLACK);
    }

    /** Base shadow color (alpha value is ignored) */
    public ShadowPainter(int color) {
        // Must exist before setBaseColor, which writes into it.
        basePaint = new Paint();
        setBaseColor(color);

        outlinePaint.setColor(Color.TRANSPARENT);

        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);
        // Copies the dither flag and fill style of radialPaint.
        linearPaint = new Paint(radialPaint);
    }

    /** Base shadow color (alpha value is ignored) */
    public void setBaseColor(int color) {
        // Alpha is replaced here, so the alpha of the given color never matters.
        colorStart = ColorUtils.setAlphaComponent(color, LINEAR_COLOR_START);
        colorMid = ColorUtils.setAlphaComponent(color, LINEAR_COLOR_MID);
        colorEnd = ColorUtils.setAlphaComponent(color, LINEAR_COLOR_END);

        basePaint.setColor(colorStart);
    }

    private int colorStart, colorMid, colorEnd;

    /**
     * Draws a shadow for one corner
     * @param canvas canvas
     * @param matrix transformation matrix to apply to the canvas
     * @param rect bounds of the corner arc
     * @param shadowWidth shadow width
     * @param startAngle start angle of the arc
     * @param sweep angular span of the arc
     */
    public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF rect, int shadowWidth,
                                 float startAngle, float sweep) {

        // A negative sweep reverses the ramp, skips the inset and skips clipping out the corner.
        final boolean drawShadowInsideBounds = sweep < 0;

        Path path = arcPath;
        if (drawShadowInsideBounds) {
            RADIAL_GRADIENT_COLORS[0] = Color.TRANSPARENT;
            RADIAL_GRADIENT_COLORS[1] = colorEnd;
            RADIAL_GRADIENT_COLORS[2] = colorMid;
            RADIAL_GRADIENT_COLORS[3] = colorStart;
        } else {
            path.rewind();
            path.moveTo(rect.centerX(), rect.centerY());
            path.arcTo(rect, startAngle, sweep);
            path.close();

            // Grows the caller's rect outward by shadowWidth on every side, so the caller sees it
            // changed.
            rect.inset(-shadowWidth, -shadowWidth);
            RADIAL_GRADIENT_COLORS[0] = Color.TRANSPARENT;
            RADIAL_GRADIENT_COLORS[1] = colorStart;
            RADIAL_GRADIENT_COLORS[2] = colorMid;
            RADIAL_GRADIENT_COLORS[3] = colorEnd;
        }

        // A zero or negative radius draws nothing and avoids dividing by zero below.
        float radius = rect.width() / 2f;
        if (radius <= 0f) {
            return;
        }

        // Example: radius 20 and shadowWidth 8 give stop0 = 1 - 8/20 = 0.6, and the middle stop =
        // 0.6 + 0.4/2 = 0.8.
        float stop0 = 1 - shadowWidth / radius;
        RADIAL_STOPS[1] = stop0;
        RADIAL_STOPS[2] = stop0 + (1 - stop0) / 2;

        radialPaint.setShader(new RadialGradient(rect.centerX(), rect.centerY(), radius,
                RADIAL_GRADIENT_COLORS, RADIAL_STOPS, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);
        // The radius comes from the width, so scaling y by height/width stretches the circle into
        // the rect's ellipse.
        canvas.scale(1f, rect.height() / rect.width());

        if (!drawShadowInsideBounds) {
            // Clips out the inner pie so the shadow appears only outside the corner arc.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, outlinePaint);
        }

        canvas.drawArc(rect, startAngle, sweep, true, radialPaint);
        canvas.restore();
    }

    /**
     * Draws the shadow for an edge
     * @param canvas canvas to draw the shadow to
     * @param matrix transformation matrix to apply to the canvas
     * @param rect the straight portion of the shadow
     * @param shadowWidth the width of the shadow
     */
    public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF rect, int shadowWidth) {

        // Together with the offset below, this moves only the top up by shadowWidth. Example: top
        // 10, bottom 20, width 4 gives top 6, bottom 20.
        rect.bottom = rect.bottom + shadowWidth;
        rect.offset(0, -shadowWidth);

        // Runs from transparent at the top to the start color at the bottom.
        LINEAR_GRADIENT_COLORS[0] = colorEnd;
        LINEAR_GRADIENT_COLORS[1] = colorMid;
        LINEAR_GRADIENT_COLORS[2] = colorStart;
        linearPaint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                LINEAR_GRADIENT_COLORS, LINEAR_STOPS, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rect, linearPaint);
        canvas.restore();
    }

    /** Paint using the start color of the shadow ramp. */
    public Paint getBasePaint() {
        return basePaint;
    }
}
