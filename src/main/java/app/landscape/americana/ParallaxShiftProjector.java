/*
 * Extends the scale transform so that objects deeper than 975 vector units also take on the land's
 * parallax shift. It also re-notifies its own listeners whenever the landscape's parallax changes.
 */
package app.landscape.americana;

import app.landscape.LandscapeView;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import rs.lib.mp.gl.ScaleTransform;

import rs.lib.mp.strings.MathUtil;

public class ParallaxShiftProjector extends ScaleTransform {
    private LandscapeView landscape;
    private final LibEventListener<LibEvent> parallaxListener = (event) -> {
        this.onParallaxChange(event);
    };

    public ParallaxShiftProjector(LandscapeView landscape) {
        this.landscape = landscape;
        landscape.onParallaxChange.add(parallaxListener);
    }

    private void onParallaxChange(LibEvent event) {
        // Dispatching with no payload lets dependents call transform again under the new parallax.
        listeners.dispatch(null);
    }

    @Override
    public void reset() {
        this.landscape.onParallaxChange.remove(parallaxListener);
    }

    @Override
    public float transform(float x, float distance) {
        float result = super.transform(x, distance);
        float scale = this.landscape.getVectorScale();
        float in = 975 * scale;
        if (distance <= in) return result;
        float out = 220;
        // Beyond the threshold, add the parallax shift difference between the mapped distance and 220
        float value = MathUtil.map(distance, in,  1095 * scale, 220, 275);
        float baseShift = this.landscape.projectShiftAtDistance(out).y;
        return result + (this.landscape.projectShiftAtDistance(value).y - baseShift);
    }
}
