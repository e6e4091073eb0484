/*
 * Moves an actor horizontally at its vx speed until it passes a start or end world x, then
 * finishes the script. It can also drive a pooled sound's pan and volume from the actor's screen
 * position. doStart converts the screen range to world x through the actor's projector, if it has
 * one, and widens the range by half the actor's width on each side. doTick then steps the position
 * on every tick. The sound follows the play state, is activated on start, and is deactivated and
 * dropped on finish.
 */
package actor;

import app.sound.PooledSound;
import rs.lib.mp.gl.ScaleTransform;

public class ScreenSlideAnimation extends ActorScript {
    public float startScreenX;
    public float width = 100.0f;
    public float screenWidth = Float.NaN;
    public PooledSound target;
    public float strength = 1.0f;
    public float fadeDistance;
    private float endX;
    private float startX;

    public ScreenSlideAnimation(Actor actor) {
        super(actor);
    }

    @Override
    protected void doTick(long dt) {
        // vx is in units per second and dt is in milliseconds, so vx 200 over dt 16 moves the
        // actor 3.2 units.
        float dx = actor.vx * dt / 1000f;
        float x = actor.getWorldX() + dx;
        // Only the limit in the direction of travel is checked: moving right clamps to endX, and
        // any other motion clamps to startX.
        if (dx > 0) {
            if (x > endX) {
                actor.setWorldX(endX);
                finish();
                return;
            }
        } else if (x < startX) {
            actor.setWorldX(startX);
            finish();
            return;
        }
        actor.setWorldX(x);
        if (target != null) applyFade();
    }

    @Override
    protected void doStart() {
        ScaleTransform projector = actor.getProjector();
        startX = startScreenX;
        endX = width;
        if (projector != null) {
            startX = projector.scaleForward(startX, actor.getWorldZ());
            endX = projector.scaleForward(endX, actor.getWorldZ());
        }
        startX -= actor.getWidth() / 2;
        endX += actor.getWidth() / 2;
        PooledSound target = this.target;
        if (target != null) {
            target.setEnabled(isPlay());
            target.setActive(true);
        }
    }

    @Override
    protected void doFinish() {
        PooledSound target = this.target;
        if (target != null) {
            target.setActive(false);
            target.setEnabled(false);
        }

        // Clearing the reference keeps later doPlay or tick calls from touching the sound after
        // finish.
        this.target = null;
    }

    @Override
    protected void doPlay(boolean play) {
        super.doPlay(play);
        PooledSound target = this.target;
        if (target != null) {
            target.setEnabled(play);
        }
    }

    private void applyFade() {
        // Volume ramps up over fadeDistance after startScreenX and down over fadeDistance before
        // width. For example, with fadeDistance 50, a position 20 past the start gives 0.4 times
        // strength.
        float fadeInDistance = actor.getScreenX() - startScreenX;
        if (fadeInDistance > fadeDistance) {
            fadeInDistance = width - actor.getScreenX();
        }

        float volume = fadeInDistance < fadeDistance ? fadeInDistance / fadeDistance : 1;
        volume *= strength;
        // Pan maps screen x from 0..screenWidth onto -1..1, so the middle gives 0. If screenWidth
        // is NaN, the pan stays at 0.
        float pan = Float.isNaN(screenWidth) ? 0 : (actor.getScreenX() / screenWidth) * 2 - 1;

        if (target != null) target.setPan(pan);
        if (target != null) target.setVolume(volume);

    }


    protected final float getStartX() {
        return startX;
    }


    protected final float getEndX() {
        return endX;
    }

}
