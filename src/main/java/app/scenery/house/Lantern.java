/*
 * Draws a lantern that has a static body at distance 400 and a swinging LanternLight built over
 * its display object on attach. The swing force is the parent House's lantern wind force with its
 * sign flipped. It is applied on attach and whenever the house reports a wind change. The parent
 * must be a House. On light or full context changes, the lantern shows "on_mc" at night with the
 * "light" layer tint, or "off_mc" by day with plain distance tint.
 */
package app.scenery.house;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.Logger;
import lib.core.wallpaper.swing.LanternLight;
import rs.lib.mp.display.DisplayObject;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class Lantern extends LandscapePart {

    private LanternLight light;

    public Lantern(String name) {
        super(name);

        StaticObjectPart surface = new StaticObjectPart("body_mc", 400);
        add(surface);

    }

    /**
     * Sets wind force to lantern light.
     */
    private void applyWindForce() {
        // Before attach there is no light, so wind notifications are ignored.
        if(this.light == null) return;
        // the lantern swings opposite to the house's wind force
        float windForce = - ((House)this.parent).getLanternWindForce();
        light.setWindForce(windForce);
    }

    private void updateLight() {
        if(dob == null) {
            // Without a display object there are no on/off children to toggle.
            Logger.warn("Lantern.updateLight(), mc missing");
            return;
        }
        boolean isNight = context.sky.isNight();
        // Both children are used without null checks, so the asset must contain "on_mc" and
        // "off_mc".
        DisplayObject on = getContainer().getChildByNameOrNull("on_mc");
        DisplayObject off = getContainer().getChildByNameOrNull("off_mc");

        if(isNight) {
            on.setVisible(true);
            off.setVisible(false);
            setDistanceColorTransform(on, 400.0F, "light");
        } else {
            on.setVisible(false);
            off.setVisible(true);
            setDistanceColorTransform(off, 400.0F);
        }
    }

    protected void doAttach() {
        this.light = new LanternLight(dob);
        // Phase is (0.7 to 1.0) times 8, so it lies between 5.6 and 8, which keeps several
        // lanterns out of step.
        float phase = (float)((Math.random() * 0.3f + 0.7f) * 8);
        light.setPhase(phase);
        light.setDamping(.98f);


        applyWindForce();
    }

    protected void doDetach() {
        this.light.dispose();

    }

    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if(delta.allChanged || delta.lightChanged) {
            updateLight();
        }
    }

    public void onWindSpeedChange() {
         applyWindForce();
    }
}
