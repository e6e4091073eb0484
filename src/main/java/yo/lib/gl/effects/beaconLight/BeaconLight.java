/*
 * Draws a rotating beacon made of two sprites: a ray whose quad is reshaped by a BeaconRay, and a
 * lamp whose opacity follows the beam direction. Each tick advances the angle, passes it on to the
 * BeaconRay and recolours both sprites from the shared ctv colour transform. The ray sprite gets
 * ctv unchanged, while the lamp gets ctv with its own alpha applied.
 */
package yo.lib.gl.effects.beaconLight;

import rs.lib.mp.Logger;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;

public class BeaconLight extends DisplayObjectContainer {
    public static final String LAMP_ID = "BeaconLight_Lamp";

    public static final String RAY_ID = "BeaconLight_Ray";
    private float myAngle = 0.0f;
    private float myAngleDelta = 1.7F;
    /**
     * Colour transform shared by both sprites. Code that changes it must call ctvUpdated so the
     * sprites pick up the change.
     */
    public float[] ctv;
    private float myLampAlpha;
    private TextureSprite myLampImage;
    private TextureSprite myRayImage;
    private BeaconRay myRayLight;

    public BeaconLight(TextureSprite lampImage, TextureSprite rayImage) {
        this.ctv = ColorUtils.create();
        this.myLampAlpha = 1.0f;
        setInteractive(false);
        this.myLampImage = lampImage;
        this.myRayImage = rayImage;
        this.myRayLight = new BeaconRay(rayImage);
        this.addChild(rayImage);
        this.myRayLight.setAngle(this.myAngle);
        this.addChild(this.myRayImage);
        this.addChild(this.myLampImage);
    }

    @Override
    public void doDispose() {
    }

    private void updateLight() {
        // The stage's shared buffer v is filled from ctv with the lamp alpha applied and is given
        // only to the lamp, so ctv itself never carries that alpha.
        float[] v = Stage.Companion.getInstance().getV();
        ColorUtils.applyAlpha(this.ctv, this.myLampAlpha, false, v);
        this.myLampImage.setColorTransform(v);
        this.myRayImage.setColorTransform(this.ctv);
    }

    public void ctvUpdated() {
        updateLight();
    }

    public void setAngle(float value) {
        this.myAngle = value;
        this.myRayLight.setAngle(this.myAngle);
    }

    public void setAngleDelta(float value) {
        this.myAngleDelta = value;
    }

    public void setRayFarHeight(float value) {
        this.myRayLight.setRayFarHeight(value);
    }

    public void setRayLength(float value) {
        this.myRayLight.setRayLength(value);
    }

    public void setRayNearHeight(float value) {
        this.myRayLight.setRayNearHeight(value);
    }

    public void setVectorScale(float value) {
        this.myRayLight.vectorScale = value;
    }

    public void tick(long k) {
        // The step is divided by Logger.timeFactor. Past 360 the angle restarts at exactly 0 and
        // the overshoot is dropped, e.g. 359.5 + 1.7 = 361.2 becomes 0.
        float nextAngle = this.myAngle + (this.myAngleDelta / Logger.timeFactor);
        if (nextAngle > 360.0f) {
            nextAngle = 0.0f;
        }
        setAngle(nextAngle);
        this.myLampAlpha = 0.0f;
        // the lamp is only visible while the beam points towards the viewer
        if (this.myAngle < 90.0f || this.myAngle > 270.0f) {
            // Alpha is the cosine of the angle: 1 at 0 degrees, 0.5 at 60 or 300, and falling to 0
            // towards 90 and 270. The rest of the turn keeps the alpha at 0.
            double cos = Math.cos(((double) this.myAngle) * Math.PI / 180.0d);
            this.myLampAlpha = (float) cos;
        }
        updateLight();
    }
}
