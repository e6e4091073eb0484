/*
 * Shows a windmill whose wheel turns with the wind. The constructor adds a static house child at
 * the given distance. Attach subscribes to the context ticker and finds the child named wheel, and
 * update() turns the wind speed into a rotation speed. Each tick advances the wheel by that speed
 * times the elapsed seconds, and light changes recolor the wheel for the windmill's distance.
 */
package app.landscape.buildings;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import base.core.render.SpriteRenderUtils;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public class WindmillPart extends LandscapePart {
    private DisplayObject wheel;
    private LibEventListener rotationListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            WindmillPart.this.handleRotation();
        }
    };
    private float rotationSpeed;
    private float distance = 0;

    public WindmillPart(String id, float distance) {
        super(id);
        this.distance = distance;
        rotationSpeed = 0;
        add(new StaticObjectPart("house", distance));
    }

    @Override
    protected void doAttach() {
        getContext().ticker.onTick.add(rotationListener);
        // A child named wheel must exist; the tick handler and updateLight use it without a null
        // check.
        wheel = getContainer().getChildByNameOrNull("wheel");
        update();
    }

    @Override
    protected void doDetach() {
        getContext().ticker.onTick.remove(rotationListener);
        wheel = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.weatherChanged) {
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }

    private void update() {
        float windSpeed = getContext().getWindSpeed();
        // Speed is windSpeed squared in degrees per second, converted to radians: wind 3 gives
        // 9°/s, about 0.157 rad/s. Squaring drops the sign, so negative wind is turned back into
        // negative speed below.
        rotationSpeed = (float)(windSpeed * windSpeed * Math.PI / 180);
        if (windSpeed < 0) {
            rotationSpeed = -rotationSpeed;
        }

        updateLight();
    }

    private void updateLight() {
        getContext().fillDistanceColorTransform(colorTransform, distance);
        SpriteRenderUtils.applyColorTransform(wheel, colorTransform);
    }

    private float[] colorTransform = ColorTransforms.newTransform();

    private void handleRotation() {
        // Ticker milliseconds become seconds: a 16 ms tick at 0.157 rad/s turns the wheel about
        // 0.0025 rad.
        float dt = (float)getContext().ticker.deltaMs / 1000;
        float dr = rotationSpeed * dt;
        wheel.setRotation(wheel.getRotation() + dr);
    }
}
