/*
 * Holds one lantern and supplies it with a wind force. That force comes from the WinterLandscape
 * wind model's speed, clamped to plus or minus 8 and passed to WindForceUtils.computeForce with 3.
 * The force is computed on attach and again whenever the wind model reports a change. On each
 * change, the listener also calls onWindSpeedChange on every Lantern child so it can read the new
 * value through getLanternWindForce. The landscape must be a WinterLandscape, or the casts fail.
 */
package app.scenery.house;

import app.landscape.LandscapePart;
import app.landscape.pagoda.WinterLandscape;
import base.core.physics.wind.WindForceUtils;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public class House extends LandscapePart {
    private float windForce;
    private LibEventListener windSpeedListener = new LibEventListener<LibEvent>() {
        public void onEvent(LibEvent event) {
            updateWindForce();
            // wind speed changed, notify the lanterns

            for(int index = 0; index < children.size(); ++index) {
                LandscapePart child = children.get(index);
                if (child instanceof Lantern) {
                    ((Lantern)child).onWindSpeedChange();
                }
            }

        }
    };

    public House() {
        super("house_mc");

        // One lantern is created, named "lantern1_mc".
        int count = 1;

        // lanterns
        for(int i = 0; i < count; ++i) {
            Lantern lantern = new Lantern("lantern" + (i + 1) + "_mc");
            add(lantern);
        }

    }

    private void updateWindForce() {
        this.windForce = computeLanternWindForce();
    }

    private float computeLanternWindForce() {
        float windSpeed = ((WinterLandscape)this.landscape).getWindModel().getSpeed();
        // For example, a speed of -12 is clamped to -8, while 5 passes through unchanged.
        if(Math.abs(windSpeed) > 8.0F) {
            if(windSpeed > 0.0F) {
                windSpeed = 8.0F;
            } else {
                windSpeed = -8.0F;
            }
        }

        return WindForceUtils.computeForce(windSpeed, 3.0F);
    }

    protected void doStart() {
    }

    protected void doAttach() {
        updateWindForce();

        ((WinterLandscape)this.landscape).getWindModel().onChange.add(windSpeedListener);


    }

    protected void doDetach() {

        ((WinterLandscape)this.landscape).getWindModel().onChange.remove(windSpeedListener);

    }

    public float getLanternWindForce() {
        return windForce;
    }
}
