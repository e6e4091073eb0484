/*
 * Animates a door by scaling its display object horizontally according to an angle: at 0 the x
 * scale is 1, at 90 it is 0 and at 180 it is -1, so the door folds around its left or right edge.
 * open() and close() set a target angle and start a 33 ms Ticker; each tick moves the angle toward
 * the target, stops the ticker on reaching it, and rewrites the object's custom transform in
 * update(). Switching display objects restores the previous one's recorded position and size
 * first.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.Matrices;
import rs.lib.mp.display.PointF;
import rs.lib.mp.time.Ticker;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

/**
 * door that opens and closes by scaling its display object horizontally
 * around its left or right edge.
 */
public final class SlidingDoor {

	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	private DisplayObject myDob;
	private PointF myLocation;
	private final PointF mySize = new PointF();
	/**
	 * At 540 degrees per second a full 0 to 180 swing takes about 333 ms, roughly ten ticks of 33
	 * ms.
	 */
	private float mySpeedAnglePerSecond = 540;
	private float minAngle;
	private float maxAngle = 180;
	/**
	 * Starts at 0, equal to the default minAngle, so a new door is closed.
	 */
	private float myAngle;
	private float myTargetAngle;
	private int pivotAxis = LEFT;
	private final Ticker myTimer;
	private final LibEventListener<LibEvent> tick = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			tick();
		}};

	/**
	 * Puts the old object back at the location and size recorded when it was selected, then gives
	 * the new one an identity custom transform and records its location and outer size for later
	 * restoring and for the RIGHT pivot.
	 */
	private void selectDob(DisplayObject value) {
		if (myDob != null && myDob == value) return;
		if (myDob != null) {
			myDob.setX(myLocation.x);
			myDob.setY(myLocation.y);
            DisplayObjectUtil util = DisplayObjectUtil.INSTANCE;
            util.setDobWidth(myDob, mySize.x);
            util.setDobHeight(myDob, mySize.y);
		}

		myDob = value;
		if (value == null) return;
		myDob.setCustomTransform(Matrices.INSTANCE.createIdentity3x3());
		myLocation = new PointF(value.getX(), value.getY());
        DisplayObjectUtil.computeOutPoint(value, mySize);
	}

	private void update() {
		if (myDob == null) return;
		
		float[] m3 = myDob.getCustomTransform();
		// selectDob installs this transform, so it is expected to be present for any selected
		// object.
		if (m3 == null) throw new IllegalStateException("Required value was null.");
		
        if(pivotAxis == LEFT) {
        	Matrices.INSTANCE.setIdentity2d(m3);
        	
        	Matrices.INSTANCE.translate(m3, 0, 0);
        	// Scale is -((angle - 90) / 90): angle 0 gives 1, 45 gives 0.5, 90 gives 0 and 180
        	// gives -1, mirroring the door past its hinge.
        	Matrices.INSTANCE.scale(m3, -((myAngle - 90)/90), 1);
        	
        	// Moves the scaled object to its recorded location, corrected by its pivot.
        	Matrices.INSTANCE.translate(m3, myLocation.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
        	
        }
        else if(pivotAxis == RIGHT) {
        	Matrices.INSTANCE.setIdentity2d(m3);
        	
        	// Shifting left by the width before scaling keeps the right edge fixed; the later
        	// translate adds the width back.
        	Matrices.INSTANCE.translate(m3, -mySize.x, 0);
        	Matrices.INSTANCE.scale(m3, -((myAngle - 90)/90), 1);
        	Matrices.INSTANCE.translate(m3, myLocation.x + mySize.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
        }

		myDob.customTransformUpdated();
	}

	/**
	 * Smoothly closes slidng door
	 */
	public final void close() {
		float a = myAngle;
        // Already at or below the minimum: no animation starts.
        if(a <= minAngle) return;
        myTargetAngle = minAngle;
        myTimer.start();
	}

	public final void dispose() {
        myTimer.onTick.remove(tick);
        myTimer.stop();
    }

	public final float getMaxAngle() {
		return maxAngle;
	}

	public final float getMinAngle() {
		return minAngle;
	}

	public final int getPivotAxis() {
		return pivotAxis;
	}

	/**
	 * Returns true if the door is not fully closed.
	 */
	public final boolean isOpen() {
        return myAngle > minAngle;
    }

	/**
	 * Smoothly opens sliding door
	 */
	public final void open() {
        float a = myAngle;
        // Already at or beyond the maximum: no animation starts.
        if(a >= maxAngle) return;
        myTargetAngle = maxAngle;
        myTimer.start();
	}

	public final void setDob(DisplayObject value) {
		if (myDob != null && myDob == value) return;
		selectDob(value);
		update();
	}

	public final void setMaxAngle(float value) {
		if (maxAngle == value) return;
		maxAngle = value;
		update();
	}

	public final void setMinAngle(float value) {
		if (minAngle == value) return;
		minAngle = value;
		update();
	}

	public final void setPivotAxis(int value) {
		if (pivotAxis == value) return;
		pivotAxis = value;
		update();
	}

	public final void setPlay(boolean value) {
        myTimer.setPlay(value);
	}

	public final void tick() {
        // A 33 ms delta gives 540 * 33 / 1000 = 17.82 degrees per tick.
        long dt = myTimer.getDeltaMs();
        float da = mySpeedAnglePerSecond * dt/1000;
        float tar = myTargetAngle;
        float ang = myAngle;
        if(tar > ang) {
            ang += da;
            // An overshoot is clamped to the target and ends the animation; the same holds in the
            // closing branch.
            if(ang > tar) {
                myTimer.stop();
                ang = tar;
            }
        } else if(tar < ang) {
            ang -= da;
            if(ang < tar) {
                myTimer.stop();
                ang = tar;
            }
        } else myTimer.stop();
        myAngle = ang;
        update();
	}
	
	public SlidingDoor() {
		this(null);
	}
	
	public SlidingDoor(DisplayObject dob) {
		// The object is selected before the ticker exists; update() does not use the ticker, so
		// this order works.
		if(dob != null) setDob(dob);
		myTimer = new Ticker(33);
        myTimer.onTick.add(tick);
	}
	
	public static final Companion Companion = new Companion();
	public static final class Companion {
		private Companion () {
		}
	}
}
