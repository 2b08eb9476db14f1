/*
 * Paints soft shadows for rounded corners and straight edges, using gradients that fade from a
 * translucent color to transparent. setColors sets the three color stops. drawCorner and drawEdge
 * fill shared static arrays, build a shader and draw under the given matrix, and both change the
 * caller's RectF.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowDrawer {
    /**
     * These color and position arrays are static, so all instances share them, and each draw call
     * rewrites them before creating its shader.
     */
    public static final float[] edgePositions = {0.0F, 0.5F, 1.0F};
    public static final int[] edgeColors;
    public static final int[] cornerColors;
    public static final float[] cornerPositions;
    public final Path cornerPath;
    public final Paint cornerFillPaint;
    public final Paint paint;
    public final Paint cornerPaint;
    public final Paint edgePaint;
    public int startColor;
    public int midColor;
    public int endColor;

    public ShadowDrawer() {
        // -16777216 is 0xFF000000, so the default shadow is based on opaque black.
        this(-16777216);
    }

    public ShadowDrawer(int fillColor) {
        this.cornerPath = new Path();
        this.cornerFillPaint = new Paint();
        this.paint = new Paint();
        this.setColors(fillColor);
        this.cornerFillPaint.setColor(0);
        this.cornerPaint = new Paint(4);
        this.cornerPaint.setStyle(Paint.Style.FILL);
        this.edgePaint = new Paint(this.cornerPaint);
    }

    public void drawCorner(Canvas c, Matrix m, RectF bounds, int shadowOffset, float startAngle, float sweepAngle) {
        boolean x = sweepAngle < 0.0F;
        Path path = this.cornerPath;
        // A negative sweep reverses the color order and skips both the wedge path and the outward
        // inset.
        if (x) {
            cornerColors[0] = 0;
            cornerColors[1] = this.endColor;
            cornerColors[2] = this.midColor;
            cornerColors[3] = this.startColor;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();
            // Grows bounds outward by shadowOffset on each side, which also changes the caller's
            // rect.
            bounds.inset(-shadowOffset, -shadowOffset);
            cornerColors[0] = 0;
            cornerColors[1] = this.startColor;
            cornerColors[2] = this.midColor;
            cornerColors[3] = this.endColor;
        }

        float radius = bounds.width() / 2.0F;
        if (radius <= 0.0F) {
            return;
        }
        // Example: shadowOffset 4 and an inset width of 20 give radius 10 and ratio 0.6, so the
        // positions become 0, 0.6, 0.8, 1.
        float innerRadiusRatio = 1.0F - (float)shadowOffset / radius;
        cornerPositions[1] = innerRadiusRatio;
        cornerPositions[2] = innerRadiusRatio + (1.0F - innerRadiusRatio) / 2.0F;
        RadialGradient gradient = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, cornerColors, cornerPositions, Shader.TileMode.CLAMP);
        this.cornerPaint.setShader(gradient);
        c.save();
        c.concat(m);
        // Scaling y by height over width stretches the circular gradient into an ellipse when the
        // bounds are not square.
        c.scale(1.0F, bounds.height() / bounds.width());
        if (!x) {
            // Clipping out the wedge keeps the shadow from being drawn over the corner shape
            // itself.
            c.clipPath(path, Region.Op.DIFFERENCE);
            c.drawPath(path, this.cornerFillPaint);
        }
        c.drawArc(bounds, startAngle, sweepAngle, true, this.cornerPaint);
        c.restore();
    }

    public void drawEdge(Canvas c, Matrix p, RectF bounds, int shadowOffset) {
        RectF rect = bounds;
        // rect aliases bounds. Example: top 10, bottom 20 and offset 4 give top 6 and bottom 20,
        // so the rect grows upward by the offset.
        bounds.bottom = bounds.bottom + (float)shadowOffset;
        bounds.offset(0.0F, (float)(-shadowOffset));
        edgeColors[0] = this.endColor;
        edgeColors[1] = this.midColor;
        edgeColors[2] = this.startColor;
        // The vertical gradient runs from transparent at the top to startColor at the bottom.
        Shader shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, edgeColors, edgePositions, Shader.TileMode.CLAMP);
        this.edgePaint.setShader(shader);
        c.save();
        c.concat(p);
        c.drawRect(rect, this.edgePaint);
        c.restore();
    }

    public Paint getPaint() {
        return this.paint;
    }

    public void setColors(int color) {
        // Alphas 68, 20 and 0 give the strong, middle and transparent stops, and the plain paint
        // uses the strongest.
        this.startColor = ColorUtils.setAlphaComponent(color, 68);
        this.midColor = ColorUtils.setAlphaComponent(color, 20);
        this.endColor = ColorUtils.setAlphaComponent(color, 0);
        this.paint.setColor(this.startColor);
    }

    static {
        edgeColors = new int[3];
        cornerColors = new int[4];
        cornerPositions = new float[]{0.0F, 0.0F, 0.5F, 1.0F};
    }
}
