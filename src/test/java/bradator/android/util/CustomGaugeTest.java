/*
 * Checks how the gauge shows its value as part of a 270 degree arc, both through the arcs recorded
 * on a Robolectric shadow canvas and through getValueSweep.
 */
package bradator.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomGaugeTest {

    @Test
    public void arcShowsValueOutOfEndValue() {
        CustomGauge gauge = new CustomGauge(RuntimeEnvironment.getApplication());
        gauge.setEndValue(10);
        gauge.setValue(3);
        // Gives the view its 100 by 100 size, since draw is called directly with no layout pass
        // from a window.
        gauge.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);

        // the grey track, then the filled part: 3 of 10 of the 270 degree arc
        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(2, shadow.getArcPaintHistoryCount());
        assertEquals(270f, shadow.getDrawnArc(0).sweepAngle, 0.01f);
        assertEquals(135f, shadow.getDrawnArc(1).startAngle, 0.01f);
        // A value of 3 out of an end value of 10 gives 3 / 10 × 270 = 81 degrees.
        assertEquals(81f, shadow.getDrawnArc(1).sweepAngle, 0.01f);

        // past the end the arc is full; with no inspections at all it is empty
        gauge.setValue(12);
        // 12 is past the end value 10, so the sweep stops at the full 270 rather than 12 / 10 ×
        // 270 = 324.
        assertEquals(270f, gauge.getValueSweep(), 0.01f);
        gauge.setEndValue(0);
        // An end value of 0 must give a 0 sweep rather than the result of dividing by zero.
        assertEquals(0f, gauge.getValueSweep(), 0.01f);
    }
}
