/*
 * A landscape view whose shiner occlusion test depends only on the global horizon level, not on
 * landscape shapes.
 */
package app.landscape.ocean;

import rs.lib.mp.display.PointF;
import yo.lib.gl.stage.landscape.Landscape;

import app.landscape.LandscapeView;

public final class LandscapeShinerOcclusion extends LandscapeView {
    public LandscapeShinerOcclusion(Landscape landscape) {
        super(landscape, null, 2, null);
    }

    // Samples 8 points on a circle and returns the share of them lying above the horizon.
    @Override
    protected float doFindShinerOcclusion(float x, float y, float radius) {
        int index = 0;
        float globalHorizonLevel = getGlobalHorizonLevel();
        int sampleCount = 8;
        // 2π / 8 puts the samples 45° apart, at 0°, 45° and so on up to 315°, around (x, y).
        float angleStep = (1.0f / 8.0f) * 3.1415927f * 2.0f;
        float hiddenCount = 0.0f;
        do {
            int next = index + 1;
            float angle = ((float) index) * angleStep;
            // The shared tempPoint is overwritten for each sample instead of allocating a point.
            PointF pointF = this.tempPoint;
            double angleRad = (double) angle;
            pointF.x = x + (((float) Math.sin(angleRad)) * radius);
            pointF.y = y + (((float) Math.cos(angleRad)) * radius);
            // A sample counts when its y exceeds the horizon level; samples exactly on the level
            // are not counted.
            hiddenCount += pointF.y > globalHorizonLevel ? 1.0f : 0.0f;
            index = next;
        } while (index < sampleCount);
        // For example, 3 counted samples give 1 − 3/8 = 0.625. With 0 counted the result is 1, and
        // with all 8 it is 0.
        return 1.0f - (hiddenCount / 8.0f);
    }
}
