package rs.lib.mp.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import landscape.sky.classic.SkyRampDefaults;
import rs.lib.mp.color.gradient.GradientPoint;
import rs.lib.mp.color.gradient.GradientUtils;

/**
 * The colour rules the sky and clouds rest on: a gradient is linear, per channel and in alpha,
 * between the two stops around a ratio, and holds its end stops outside them; the sky's gradient
 * for a sun elevation fits the sky sheet.
 */
public class GradientTest {
    @Test
    public void gradientMixesTheStopsAroundARatioAndHoldsItsEnds() {
        List<GradientPoint> gradient = Arrays.asList(
                new GradientPoint(0xff0000, 0f, 1f),
                new GradientPoint(0x0000ff, 100f, 0f),
                new GradientPoint(0x00ff00, 200f, 1f));

        AlphaColor c = GradientUtils.interpolate(gradient, 50f, null);
        assertEquals(0x800080, c.color);
        assertEquals(0.5f, c.alpha, 0.001f);

        c = GradientUtils.interpolate(gradient, 150f, c);
        assertEquals(0x008080, c.color);
        assertEquals(0.5f, c.alpha, 0.001f);

        assertEquals(0xff0000, GradientUtils.interpolate(gradient, -10f, null).color);
        assertEquals(0x00ff00, GradientUtils.interpolate(gradient, 300f, null).color);
    }

    @Test
    public void skyGradientFitsTheSkySheetAtEverySunElevation() {
        // The sky sheet draws at most four stops (three quads); twilight (the sun between -8 and
        // -1 degrees) lies between table gradients with stops at different ratios.
        SkyRampDefaults ramp = new SkyRampDefaults();
        for (float elevation = -20f; elevation <= 30f; elevation += 0.5f) {
            List<GradientPoint> gradient = ramp.getGradient(elevation);
            assertTrue("stops at " + elevation + ": " + gradient.size(), gradient.size() <= 4);
            for (int i = 1; i < gradient.size(); i++) {
                assertTrue("ratios in order at " + elevation, gradient.get(i - 1).getRatio() <= gradient.get(i).getRatio());
            }
        }
    }
}
