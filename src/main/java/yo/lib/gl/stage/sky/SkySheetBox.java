/*
 * Draws the sky gradient as a stack of vertically shaded quads, with an optional flat quad below
 * them for the horizon. While the box is on stage it listens to the SkyModel change event. Each
 * change either hides the quad container, when overcast is total or content is hidden, or
 * invalidates the box. The following doValidate rebuilds the quads from the model's color
 * gradient. Each pair of neighbouring gradient stops fills one quad, with the upper color on its
 * top vertices and the lower color on its bottom vertices. Quads left over are hidden.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import kotlin.math.MathKt;

import landscape.sky.classic.SkyModel;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.color.gradient.GradientPoint;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.Quad;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.layout.box.Box;

public final class SkySheetBox extends Box {
    private final SkyModel skyModel;
    /**
     * Three quads are made in the constructor, one per pair of neighbouring stops, so gradients of
     * up to four stops fit.
     */
    private final ArrayList<Quad> quads;
    /**
     * Not a child until doValidate nests it in the container.
     */
    private final Quad horizonQuad;
    private final DisplayObjectContainer container;
    private final LibEventListener<DeltaEvent> onSkyChange;

    public SkySheetBox(SkyModel skyModel) {
        super();
        this.skyModel = skyModel;
        this.quads = new ArrayList();
        this.container = new DisplayObjectContainer();
        this.horizonQuad = new Quad();
        int nextIndex = 0;

        this.addChild(this.container);
        float width = this.getWidth();
        float height = this.getHeight();

        int index;
        // The do-while runs for index 0, 1 and 2, creating quad_0 to quad_2.
        do {
            index = nextIndex++;
            Quad quad;
            this.quads.add(quad = new Quad());
            quad.name = "quad_" + index;
            quad.setWidth(width);
            quad.setHeight(height);
            this.container.addChild(quad);
        } while(index < 2);

        this.horizonQuad.name = "horizonQuad";
        this.setInteractive(true);
        this.onSkyChange = (LibEventListener)(new LibEventListener<DeltaEvent>() {

            public void onEvent(DeltaEvent event) {
                SkySheetBox.this.update();
            }
        });
    }

    private final void update() {
        // An overcast factor of exactly 1 hides the whole gradient whatever the content
        // visibility.
        boolean visible = this.skyModel.location.getWeather().sky.getOvercastFactor() != 1.0F ? this.isContentVisible() : false;
        this.container.setVisible(visible);
        if (visible) {
            this.invalidate();
        }

    }

    @Override
    protected void doContentVisible(boolean visible) {
        // Only becoming visible triggers a refresh; hiding leaves the container as it was.
        if (visible) {
            this.update();
        }
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // The listener is held only while on stage and is removed again in doStageRemoved.
        this.skyModel.changeEvent.add((LibEventListener)this.onSkyChange);
    }

    @Override
    public void doStageRemoved() {
        this.skyModel.changeEvent.remove((LibEventListener)this.onSkyChange);
        super.doStageRemoved();
    }

    @Override
    protected void doValidate() {
        // A NaN width means the box has not been sized yet, so nothing is laid out.
        if (!Float.isNaN(this.getWidth())) {
            float height = this.getHeight();
            ArrayList<GradientPoint> stops = this.skyModel.getColorGradient();
            int size = stops.size();
            // The gradient must hold at least one stop here.
            GradientPoint firstStop = stops.get(0);
            int color = firstStop.getColor();
            float y = 0.0F;
            int i = 1;

            int count;
            GradientPoint stop;
            Quad quad;
            int nextColor;
            // The stop ratio holds its vertical position on a 0-255 scale; for example ratio 128
            // with height 400 ends the quad at y 200, and the quad height is that minus the
            // running y.
            for(count = size; i < count; color = stop.getColor()) {
                stop = stops.get(i);
                // Quad i-1 spans from stop i-1 to stop i; after the loop, color holds the last
                // stop's color, which the horizon quad reuses.
                quad = this.quads.get(i - 1);
                quad.setVisible(true);
                nextColor = stop.getColor();
                quad.setVertexColor(0, color);
                quad.setVertexColor(1, color);
                quad.setVertexColor(2, nextColor);
                quad.setVertexColor(3, nextColor);
                quad.setX(0.0F);
                quad.setY(y);
                quad.setWidth((float)MathKt.roundToInt(this.getWidth()));
                // Each quad ends at the floored stop position, and y sums the rounded heights, so
                // the quads meet without gaps; with height 400, ratios 128 then 255 give quads of
                // 200 and 200.
                quad.setHeight((float)MathKt.roundToInt((int)Math.floor(stop.getRatio() * height / 255) - y));
                y += quad.getHeight();
                ++i;
            }

            int j;
            // Starts at the first quad the loop did not fill; for example, three stops fill quads
            // 0 and 1 and hide quad 2.
            for(j = size - 1; j < this.quads.size(); ++j) {
                quad = this.quads.get(j);
                quad.setVisible(false);
            }

            float horizonHeight = Float.NaN;
            if (!Float.isNaN(this.skyModel.getHorizonOffset())) {
                // Extra height is the horizon offset beyond the model height, scaled, then
                // truncated toward zero; offset 120, height 100 and scale 2 give 40.
                int extraHeight = (int)((this.skyModel.getHorizonOffset() - this.skyModel.getHeight()) * this.skyModel.getScaleFactor());
                if (extraHeight < 0) {
                    // A negative value is reported rather than thrown, and horizonHeight stays
                    // NaN.
                    CrashReporter.Companion.report((Throwable)(new IllegalStateException("extraHeight < 0")));
                } else {
                    this.horizonQuad.setColor(color);
                    this.horizonQuad.setX(0.0F);
                    this.horizonQuad.setY(y);
                    this.horizonQuad.setWidth(this.getWidth());
                    this.horizonQuad.setHeight((float)extraHeight);
                    horizonHeight = (float)extraHeight;
                }
            }

            // The flag is true only when a horizon height was set above, tying the horizon quad's
            // presence in the container to it.
            DisplayObjectUtil.nestChildWithDefault((DisplayObjectContainer)this.container, (DisplayObject)this.horizonQuad, Float.isNaN(horizonHeight) ^ true, 0, 8, (Object)null);
        }
    }
}
