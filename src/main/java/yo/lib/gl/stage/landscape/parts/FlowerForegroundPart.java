/*
 * Animates a foreground layer of flowers that sway in the wind, on top of the season book's
 * content handling. When season content attaches, each child of each group in the container
 * becomes a WindStick with a random length. A DynamicWindModel supplies the wind speed, which is
 * turned into one force applied to every stick; the model's change event pushes the new force
 * without relighting. The sticks are tinted with the sky color at distance 10. The container is
 * pinned to the view's bottom edge plus a vector-scaled shift, and the parallax pass moves the
 * display object by the view's projected shift at its own parallax distance.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapeView;

import rs.lib.mp.Logger;
import base.core.physics.wind.WindForceUtils;
import base.core.physics.wind.WindStick;
import base.core.render.SpriteRenderUtils;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.util.DynamicWindModel;

public class FlowerForegroundPart extends SpriteTreeSeasonBook {
    private static final float DISTANCE = 10.0F;
    /**
     * In vector units; it is multiplied by the vector scale during layout.
     */
    public float vectorVerticalShift = 0.0F;
    private float myWindForce = 0.0F;
    /**
     * Overrides the inherited parallax handling; setParallaxDistance only stores this value.
     */
    private float myParallaxDistance = 100.0F;
    private ArrayList<WindStick> mySticks = new ArrayList();
    private ArrayList<Float> myGroupXs = new ArrayList();
    private DynamicWindModel myWindModel = new DynamicWindModel();
    /**
     * Recomputes the force from the wind model and pushes it to every stick, without changing
     * colors.
     */
    private LibEventListener<LibEvent> onWindSpeedChange = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            FlowerForegroundPart.this.myWindForce = FlowerForegroundPart.this.computeWindForce();
            int n = FlowerForegroundPart.this.mySticks.size();

            for(int i = 0; i < n; ++i) {
                ((WindStick)FlowerForegroundPart.this.mySticks.get(i)).setForce(FlowerForegroundPart.this.getStickForce());
            }

        }
    };

    public FlowerForegroundPart(String applyToTag) {
        super(applyToTag);
        this.myIsLandRole = false;
    }

    @Override
    public void setParallaxDistance(float distance) {
        this.myParallaxDistance = distance;
    }

    @Override
    protected void doReflectParallax() {
        PointF shift = this.getView().projectShiftAtDistance(this.myParallaxDistance);
        this.dob.setX(shift.x);
        this.dob.setY(shift.y);
    }

    private void attachSticks() {
        // Each child of the container is assumed to be a DisplayObjectContainer, or the cast
        // throws.
        List<DisplayObject> groups = this.getContainer().getChildren();
        int n = groups.size();

        for(int k = 0; k < n; ++k) {
            DisplayObjectContainer group = (DisplayObjectContainer)groups.get(k);
            List<DisplayObject> children = group.getChildren();
            int childCount = children.size();

            for(int i = 0; i < childCount; ++i) {
                DisplayObject dob = group.getChildAt(i);
                // Null children are logged and skipped, so the stick count can be smaller than the
                // child count.
                if (dob == null) {
                    Logger.error("FlowerForegroundPart.attachSticks()");
                } else {
                    WindStick windStick = this.createStick(dob);
                    this.mySticks.add(windStick);
                }
            }
        }

    }

    private WindStick createStick(DisplayObject dob) {
        WindStick windStick = new WindStick(dob);
        windStick.setName(dob.name);
        // Random length in [4, 12).
        windStick.setLength((float)(Math.random() * 8.0 + 4.0));
        windStick.setDamping(0.9F);
        return windStick;
    }

    private void detachSticks() {
        int n = this.mySticks.size();

        for(int i = 0; i < n; ++i) {
            WindStick stick = this.mySticks.get(i);
            stick.dispose();
        }

        // Cleared after disposal so that the next content attach starts from an empty list.
        this.mySticks.clear();
    }

    private float getStickForce() {
        return this.myWindForce;
    }

    private void update() {
        this.myWindForce = this.computeWindForce();
        this.updateSticks();
    }

    private float computeWindForce() {
        float wind = this.myWindModel.getSpeed();
        // An unknown (NaN) speed gives zero force, so the flowers stay still.
        return Float.isNaN(wind) ? 0.0F : WindForceUtils.computeForce(wind, 1.5F);
    }

    private void updateSticks() {
        boolean play = this.isPlay();
        float[] ct = Stage.Companion.getInstance().getV();
        this.context.drawSkyAtDistance(ct, 10.0F);
        int n = this.mySticks.size();

        for(int i = 0; i < n; ++i) {
            WindStick stick = this.mySticks.get(i);
            stick.setPlay(play);
            if (!play) {
                // When not playing, sticks are reset before they receive the force.
                stick.reset();
            }

            stick.setForce(this.myWindForce);
            // The same sky color at distance 10 is applied to every stick sprite.
            SpriteRenderUtils.applyColorTransform(stick.getSprite(), ct);
        }

    }

    /**
     * Recolors the sticks only; the force is left as it was.
     */
    private void updateLight() {
        float[] ct = Stage.Companion.getInstance().getV();
        this.context.drawSkyAtDistance(ct, 10.0F);
        int n = this.mySticks.size();

        for(int i = 0; i < n; ++i) {
            WindStick stick = this.mySticks.get(i);
            SpriteRenderUtils.applyColorTransform(stick.getSprite(), ct);
        }

    }

    private void layoutSticks() {
        LandscapeView view = this.getView();
        this.getContainer().setX(0.0F);
        // Pins the container to the view's bottom edge; for example, height 800 with shift -20 at
        // scale 2 gives y = 760.
        this.getContainer().setY(view.getHeight() + this.vectorVerticalShift * this.getVectorScale());
    }

    @Override
    protected void doDispose() {
        super.doDispose();
        this.myWindModel.dispose();
        // Once the wind model is nulled, the part cannot be attached again.
        this.myWindModel = null;
    }

    @Override
    protected void doAttach() {
        // The wind model gets its context, listener and play state before the superclass attach
        // runs.
        this.myWindModel.setContext(this.context);
        this.myWindModel.onChange.addListener(this.onWindSpeedChange);
        this.myWindModel.setPlay(this.isPlay());
        super.doAttach();
        this.reflectParallax();
    }

    @Override
    protected void doContentAttach() {
        this.attachSticks();
        this.update();
        this.layout();
    }

    @Override
    protected void doContentDetach() {
        this.detachSticks();
        this.myGroupXs.clear();
    }

    @Override
    protected void doDetach() {
        this.myWindModel.onChange.removeListener(this.onWindSpeedChange);
        super.doDetach();
    }

    @Override
    protected void doLayout() {
        // Layout is skipped until season content is attached, because only then do the sticks
        // exist.
        if (this.seasonAttached) {
            this.layoutSticks();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        super.doLandscapeContextChange(delta);
        // A weather change recomputes the force and recolors the sticks; a light-only change just
        // recolors them.
        if (delta.allChanged || delta.weatherChanged) {
            this.update();
        } else if (delta.lightChanged) {
            this.updateLight();
        }

    }

    @Override
    protected void doPlay(boolean play) {
        super.doPlay(play);
        int n = this.mySticks.size();

        for(int i = 0; i < n; ++i) {
            WindStick stick = this.mySticks.get(i);
            stick.setPlay(play);
        }

        // The wind model follows the play state along with the sticks.
        this.myWindModel.setPlay(play);
    }
}
