/*
 * Wraps a display object as an actor named boat. Its horizontal velocity is twenty times its
 * speed, and it is flipped horizontally when that velocity is negative.
 */
package app.seaside.props;

import actor.Actor;
import rs.lib.mp.display.DisplayObject;

public class BoatPart extends Actor {

    public BoatPart(DisplayObject dob) {
        super(dob);
        name = "boat";
    }

    public void setSpeed(float speed) {
        if (this.speed == speed) return;
        this.speed = speed;
        updateFlip();

    }

    private void updateFlip() {

        vx = this.speed * 20;
        setFlipX(vx < 0);
    }

    private float speed = 1;



}
