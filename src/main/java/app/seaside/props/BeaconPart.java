/*
 * Draws a beacon lamp with a ray next to the beacon clip, and keeps it only while the context's
 * sky is enabled. Attach, and any context change that marks everything or the light as changed,
 * run syncLight and then updateLight. syncLight creates or disposes the light to match the sky;
 * updateLight tints the body and the light. Each timeline tick advances the light, and parallax
 * changes move it to a fixed offset from the clip.
 */
package app.seaside.props;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.Logger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.lib.gl.effects.beaconLight.BeaconLight;

public class BeaconPart extends LandscapePart {

    /**
     * NaN means no angle was set, so createBeacon picks a random angle from 0 up to 360.
     */
    private float angle = Float.NaN;

    public BeaconPart() {
        super("beacon_mc");
    }

    private BeaconLight createBeacon() {

        // The light is added to the clip's parent, not the clip itself, so updatePosition places
        // it in the parent's coordinates.
        DisplayObjectContainer dobParent = this.dob.parent;

        TextureSprite lampImage = (TextureSprite) buildDobForKey("BeaconLight_Lamp");
        TextureSprite rayImage = (TextureSprite) buildDobForKey("BeaconLight_Ray");
        rayImage.setFiltering(2);

        BeaconLight beaconLight = new BeaconLight(lampImage, rayImage);
        dobParent.addChild(beaconLight);

        beaconLight.setVectorScale(getVectorScale());
        beaconLight.setRayLength(450 * getVectorScale());
        float angle = this.angle;
        if (Float.isNaN(angle)) angle = (float) (360 * Math.random());
        beaconLight.setAngle(angle);
        beaconLight.setScaleX(0.4f);
        beaconLight.setScaleY(0.4f);


        return beaconLight;
    }

    private void updatePosition() {
        if (this.beaconLight == null) return;
        // The offsets scale with vector scale; with scale 2 the light sits 6 and 10 pixels past
        // the clip's x and y.
        this.beaconLight.setX(this.dob.getX() + 3 * getVectorScale());
        this.beaconLight.setY(this.dob.getY() + 5 * getVectorScale());
    }

    private void syncLight() {
        boolean shouldShow = this.context.sky.isEnabled();
        boolean hasLight = beaconLight != null;

        // Nothing to do when the light already matches the sky state; otherwise it is either
        // disposed or created and then positioned.
        if (hasLight == shouldShow) return;

        if (!shouldShow) {
            beaconLight.dispose();
            beaconLight = null;
            return;
        }

        beaconLight = createBeacon();
        updatePosition();
    }

    private void update() {
        syncLight();
        updateLight();
    }

    private void updateLight() {
        DisplayObject body = this.getContainer().getChildByNameOrNull("body_mc");
        float[] dtvs = SeaLandscapePart.steepDistances;
        setDistanceColorTransform(body, dtvs[2]);

        if (beaconLight == null) return;


        // The sky fills the light's own color transform array, and the light is then told the
        // array changed so it can apply the new values.
        float[] colorTransform = beaconLight.ctv;
        context.drawSky(colorTransform, dtvs[0], "light");
        beaconLight.ctvUpdated();

    }

    @Override
    public void setPlay(boolean play) {
        this.playing = play;
    }


    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void doAttach() {
        update();

        context.timeline.tickEvent.addListener(this.tickListener);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            update();
        }
    }

    @Override
	protected void doReflectParallax() {
        super.doReflectParallax();
        updatePosition();
	}

    @Override
    protected void doDetach() {
        context.timeline.tickEvent.removeListener(this.tickListener);

        if (beaconLight != null) {
            beaconLight.dispose();
            beaconLight = null;
        }

    }

    private LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
         if (context == null) Logger.warn("context is null");
         long time = context.timeline.time;
         if (beaconLight != null) {
             beaconLight.tick(time);
         }
        }
    } ;

    private boolean playing = true;
    private BeaconLight beaconLight;
}
