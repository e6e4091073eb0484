/*
 * Sways each child sprite of the masts clip with the wind. Attach wraps each child in a Mast with
 * its base Y, a random phase and a slightly randomized phase speed. update sets every mast's
 * amplitude to half the absolute wind speed, retints the masts and runs the 33 ms timer only while
 * playing with wind above 2. Each tick advances the phase and applies a rotation and a vertical
 * bob from its sine.
 */
package app.seaside.props;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import rs.lib.mp.Logger;
import base.core.render.SpriteRenderUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

public class MastsPart extends LandscapePart {

    public MastsPart() {
        super("masts_mc");
        // 2 degrees in radians
        this.maxSway = 0.034906585f;
        this.masts = new Mast[0];
    }

    private void updateTimer() {
        boolean play = isPlay();
        LandscapeContext context = this.context;
        float windSpeed = context.getWindSpeed();
        // Wind of 2 or less in either direction stops the timer, so the masts hold their last
        // pose.
        boolean swaying = play && Math.abs(windSpeed) > 2;
        this.timer.setPlay(swaying);
    }

    private void update() {
        LandscapeContext context = this.context;
        float windSpeed = Math.abs(context.getWindSpeed());
        // The tick treats amplitude as degrees; wind 6 gives 3, so the masts swing up to 3 degrees
        // either way.
        windSpeed /= 2;
        for (int i = 0; i < this.masts.length; i++) {
            Mast mast = this.masts[i];
            mast.amplitude = windSpeed;
        }
        updateLight();
        updateTimer();
    }

    private void updateLight() {
        // The stage's shared color transform array is used as scratch: the sky fills it for steep
        // distance 0, and it is then applied to every mast.
        float[] colorTransform = Stage.Companion.getInstance().getV();
        float[] dtvs = SeaLandscapePart.steepDistances;
        this.context.drawSky(colorTransform, dtvs[0]);
        for (int i = 0; i < this.masts.length; i++) {
            SpriteRenderUtils.applyColorTransform(this.masts[i].sprite, colorTransform);
        }
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer parent = this.getContainer();
        int count = parent.getChildren().size();
        this.masts = new Mast[count];
        for(int i = 0; i < count; i++) {
            DisplayObject sprite = parent.getChildAt(i);
            Mast mast = new Mast(sprite);
            mast.baseY = sprite.getY();
            mast.angle = (float)(Math.random() * Math.PI * 2);
            // Phase speed is maxSway times 1 to 1.25, roughly 0.035 to 0.044.
            mast.speed = (float)((this.maxSway * (1 + Math.random()/4)));
            this.masts[i] = mast;

        }

        update();
        this.timer.tickEvent.addListener(this.windListener);
    }

    @Override
    protected void doDetach() {
        this.masts = new Mast[0];
        this.timer.tickEvent.removeListener(this.windListener);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.weatherChanged) {
            update();
        }
        else {
            if (delta.lightChanged) {
                updateLight();
            }

        }
    }

    @Override
    protected void doPlay(boolean play) {
        updateTimer();
    }

    private LibEventListener<LibEvent> windListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            for (int i = 0; i < masts.length; i++) {
                Mast mast = masts[i];
                mast.angle += mast.speed / Logger.frameTime;
                if (mast.angle > 2 * Math.PI) {
                    mast.angle = 0;

                }

                DisplayObject sprite = mast.sprite;

                sprite.setRotation((float)(mast.amplitude * Math.sin(mast.angle) / 180 * Math.PI));

                // Besides rotating, each mast bobs up to 2 units above and below its base Y, in
                // step with the same phase.
                sprite.setY((float) (mast.baseY + 2 * Math.sin(mast.angle)));
            }
        }
    };

    private float maxSway = 1;
    private Timer timer = new Timer(33);
    private Mast[] masts;
}
