/*
 * Places its first child, which must be a PlaneBox, at full width, with its top and height both
 * set to 80% of this layer's height; for example, 500 gives 400.
 */
package yo.lib.gl.stage.sky.planes;

import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;

import rs.lib.mp.layout.box.Box;

public final class PlaneBoxContainer extends SkyChildLayer {
    @Override
    protected void doLayout() {
        Box box = (PlaneBox)this.getChildAt(0);
        float x = this.getWidth();
        float y = this.getHeight() * 0.8F;
        box.setBounds(0.0F, y, x, y);
    }

    public PlaneBoxContainer(SkyLayer sky) {
        super(sky);
    }
}
