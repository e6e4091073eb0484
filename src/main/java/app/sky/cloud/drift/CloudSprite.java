/*
 * Animates one sprite clip over a cloud. A 66 ms timer calls updateTransform2 on each tick, which
 * recomputes the elapsed time and then calls updateLight to cross-fade between the clip and the
 * cloud body. It also scales the clip to the body height and sways it around its centre. After the
 * fade out the sprite disposes itself. doDispose stops the timer and clears the cloud's animation,
 * so the spawner can use the cloud again.
 */
package app.sky.cloud.drift;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.time.Timer;

public final class CloudSprite extends DisplayObjectContainer {
	private long elapsed;
	/**
	 * Start time millis.
	 */
	private long startTime;
	private float speedFactor;
	private final float clipWidth;
	private final float clipHeight;
	/**
	 * Milliseconds from start before the fade out begins.
	 */
	private final float lightDuration;
	private final float[] colorTransform;
	private boolean flipX;
	private boolean flipY;
	/**
	 * Cloud container.
	 */
	private final Cloud cloud;
	/**
	 * Movie clip with sprite images.
	 */
	private final MovieClip clipSet;
	/**
	 * Timer to periodically update clip's transform.
	 */
	private final Timer timer;
	private final LibEventListener<LibEvent> timerListener;

	public CloudSprite(Cloud cloud, MovieClip clipSet) {
		Intrinsics.checkNotNullParameter(cloud, "cloud");
		Intrinsics.checkNotNullParameter(clipSet, "clipSet");
		this.colorTransform = ColorTransformUtil.create();
		this.lightDuration = 30000.0f;
		this.timer = new Timer(66);

		this.elapsed = -1l;
		this.timerListener = new LibEventListener<LibEvent>() {

			@Override
			public void onEvent(LibEvent event) {
				updateTransform2();
			}
		};
		timer.onTick.add(timerListener);
		this.cloud = cloud;
		this.clipSet = clipSet;
		addChild(clipSet);
		// Divides out the clip's scale to get its unscaled size.
		this.clipWidth = clipSet.getWidth() / clipSet.getScaleX();
		this.clipHeight = clipSet.getHeight() / clipSet.getScaleY();
		float speed = cloud.getSpeed();
		// Speed is raised to at least 40, so speedFactor, the sway amplitude in degrees, is at
		// least 2; a speed of 60 gives 3.
		if (speed < 40.0f) {
			speed = 40.0f;
		}
		this.speedFactor = speed / 20;
		timer.start();
		this.startTime = PlatformKt.getTimeMillis();
	}

	private final void updateTransform2() {
		if (isDisposed()) return;
		this.elapsed = PlatformKt.getTimeMillis() - this.startTime;
		updateLight();
		float flipX = this.flipX ? -1.0f : 1.0f;
		float flipY = this.flipY == false ? 1.0f : -1.0f;
		float scale = cloud.body.getHeight() / this.clipHeight;
		setScaleX(flipX * scale);
		setScaleY(flipY * scale);
		// The pivot and the position are both the clip centre, so rotation and flipping happen
		// about the centre in place.
		setPivotX(this.clipWidth / 2.0f);
		setPivotY(this.clipHeight / 2.0f);
		float x = this.clipWidth / 2.0f;
		float y = this.clipHeight / 2.0f;
		// Sways by plus or minus speedFactor degrees, converted to radians, with a period of about
		// 6.3 s. The vertical bob of plus or minus 2 runs at twice that rate.
		setRotation((float) ((float) (this.speedFactor * Math.sin(this.elapsed / 1000.0f)) * Math.PI / 180.0f));
		setX(x);
		setY(y + ((float) (2.0f * Math.sin((this.elapsed * 2.0f) / 1000.0f))));
	}

	public final MovieClip getClipSet() {
		return this.clipSet;
	}

	@Override
	protected void doDispose() {
		this.timer.stop();
		this.timer.onTick.remove(this.timerListener);
		// Clearing the animation lets findSpawnableCloud and spawnSprite accept this cloud again.
		this.cloud.setAnimation(null);
	}

	public final void setFlipX(boolean flipX) {
		this.flipX = flipX;
	}

	/**
	 * Fades the sprite in over the cloud body, holds it, then fades back and disposes itself.
	 */
	public final void updateLight() {
		// During the first 2000 ms the clip fades in as the body fades out; at 500 ms the clip
		// alpha is 0.25 and the body 0.75 if the mapping is linear.
		if (this.elapsed < 2000) {
			this.clipSet.setVisible(true);
			float fade = MathUtil.map(this.elapsed, 0.0f, 2000, 0, 1);
			this.clipSet.setAlpha(fade);
			this.cloud.body.setAlpha(1 - fade);
			return;
		}
		float f = this.lightDuration;
		// From 30000 to 32000 ms the fade is reversed; after that the body is fully opaque and the
		// sprite disposes itself once.
		if (this.elapsed > f) {
			float fadeTime = this.elapsed - f;
			if (fadeTime < 2000) {
				float fade = MathUtil.map(fadeTime, 0.0f, 2000, 0, 1);
				this.clipSet.setAlpha(1 - fade);
				this.cloud.body.setAlpha(fade);
				return;
			}
			this.cloud.body.setAlpha(1.0f);
			CrashReporter.Companion.log("disposed", isDisposed());
			if (isDisposed()) return;
			dispose();
			return;
		}
		// While holding, the body stays hidden and the clip carries the color transform.
		this.clipSet.setColorTransform(this.colorTransform);
		this.cloud.body.setAlpha(0.0f);
	}
}
