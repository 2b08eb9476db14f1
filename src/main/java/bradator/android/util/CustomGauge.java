/*
 * Draws a square gauge centred in the padded area: a light grey background arc, then an arc in the
 * theme's accent colour over it, whose length getValueSweep derives from value and endValue. Both
 * setters store the number and call invalidate, so a change is redrawn on the next frame. The fill
 * colour is fixed at construction.
 */
package bradator.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Dashboard gauge: a 270 degree arc whose coloured part shows value out of the end value. It is
 * clickable like any view.
 */
public class CustomGauge extends View {

    /**
     * Canvas angles run clockwise from the 3 o'clock position, so 135 starts at lower left and a
     * 270 sweep ends at lower right, leaving the gap at the bottom.
     */
    public static final float START_ANGLE = 135;
    public static final float SWEEP_ANGLE = 270;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public int endValue;
    public int value;
    public int pointColor;

    public CustomGauge(Context context) {
        this(context, null);
    }

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The filled part takes the theme's accent colour when the theme has one.
        TypedValue accent = new TypedValue();
        // Only a colour-typed attribute is used; a reference or any other type falls back to the
        // fixed rgb colour.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            pointColor = accent.data;
        } else {
            pointColor = Color.rgb(0, 150, 136);
        }
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
        invalidate();
    }

    public int getEndValue() {
        return endValue;
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /**
     * The degrees of the filled arc: none while the end value is 0, the whole arc at or past it.
     */
    public float getValueSweep() {
        // Negative values and a zero or negative end value both give an empty arc, which also
        // avoids dividing by zero.
        if (endValue <= 0 || value <= 0) {
            return 0;
        }
        // The value is clamped to endValue, then scaled: value 30 of endValue 120 gives 270 * 30 /
        // 120 = 67.5 degrees, and value 200 gives the full 270.
        return SWEEP_ANGLE * Math.min(value, endValue) / endValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // A view with no room inside its padding draws nothing.
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the side, and the rect is inset by half of it, so the thick
        // stroke, which is centred on the arc, stays inside the square; a 200 px side gives a 20
        // px stroke and a 10 px inset.
        float stroke = size / 10;
        // Centres the square along the longer padded dimension; along the shorter one the offset
        // is zero.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        rect.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);
        paint.setStrokeWidth(stroke);

        paint.setColor(Color.LTGRAY);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, paint);

        float sweep = getValueSweep();
        if (sweep > 0) {
            paint.setColor(pointColor);
            canvas.drawArc(rect, START_ANGLE, sweep, false, paint);
        }
    }
}
