/*
 * Checks that setColors keeps the RGB 0x336699 and gives alphas 0x44, 0x14 and 0x00 to the start,
 * mid and end colors.
 */
package app.shadow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShadowDrawerTest {

    @Test
    public void setColorsFadesTheColourOut() {
        ShadowDrawer drawer = new ShadowDrawer();
        drawer.setColors(0xFF336699);
        assertEquals(0x44336699, drawer.startColor);
        assertEquals(0x14336699, drawer.midColor);
        assertEquals(0x00336699, drawer.endColor);
        // The paint is left at the start color.
        assertEquals(0x44336699, drawer.getPaint().getColor());
    }
}
