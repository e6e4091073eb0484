package yo.lib.gl.town.creature;

import java.util.HashMap;

import actor.Actor;
import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.EventFlow;

/**
 * Body of a creature drawn by skeletal armatures: it shows one armature at a time (Profile,
 * Front, Back, Sit...) inside its own display, keeps each armature once built, plays the chosen
 * animation on whichever armature is shown and advances it on every tick while playing.
 */
public class ArmatureBody {
	public final DisplayObjectContainer display = new DisplayObjectContainer();
	@SuppressWarnings({"rawtypes", "unchecked"})
	public EventFlow onArmatureChange = new EventFlow();
	protected final Actor creature;
	protected final ArmatureFactory armatureFactory;
	protected Armature myArmature;
	private final HashMap<String, Armature> armatures = new HashMap<String, Armature>();
	private String animationName = null;
	private boolean isPlay = false;
	private float timeScale = 1f;
	private boolean isDisposed = false;

	public ArmatureBody(Actor creature, ArmatureFactory armatureFactory) {
		this.creature = creature;
		this.armatureFactory = armatureFactory;
		this.display.name = "body";
		creature.getContainer().addChild(this.display);
	}

	public Armature getCurrentArmature() {
		return this.myArmature;
	}

	public ArmatureFactory getArmatureFactory() {
		return this.armatureFactory;
	}

	/**
	 * Shows the named armature, building it on first use. The animation name, time scale and play
	 * state carry over to it.
	 */
	public Armature selectArmature(String name) {
		Armature armature = this.myArmature;
		if (armature != null && armature.name.equals(name)) {
			return armature;
		}
		Armature next = this.armatures.get(name);
		if (next == null) {
			next = buildArmature(name);
			this.armatures.put(name, next);
		}
		if (armature != null) {
			this.display.removeChild(armature.display);
		}
		this.myArmature = next;
		this.display.addChild(next.display);
		next.animation.setTimeScale(this.timeScale);
		if (this.animationName != null) {
			if (this.isPlay) {
				next.animation.gotoAndPlay(this.animationName);
			} else {
				next.animation.gotoAndStop(this.animationName);
			}
		}
		doAfterArmatureChange();
		this.onArmatureChange.dispatch(null);
		return next;
	}

	/**
	 * Drops the built armatures, so new looks (clothes, colours) show; the shown one is rebuilt at
	 * once.
	 */
	public void rebuildArmatures() {
		Armature armature = this.myArmature;
		for (Armature a : this.armatures.values()) {
			if (a != armature) {
				a.dispose();
			}
		}
		this.armatures.clear();
		if (armature == null) {
			return;
		}
		this.display.removeChild(armature.display);
		armature.dispose();
		this.myArmature = null;
		selectArmature(armature.name);
	}

	protected Armature buildArmature(String name) {
		return this.armatureFactory.buildArmature(name);
	}

	protected void doAfterArmatureChange() {
	}

	public String getAnimationName() {
		return this.animationName;
	}

	public void setAnimationName(String name) {
		this.animationName = name;
	}

	/**
	 * Starts the chosen animation from its beginning on the shown armature.
	 */
	public void startAnimation() {
		Armature armature = this.myArmature;
		if (armature == null || this.animationName == null) {
			return;
		}
		if (this.isPlay) {
			armature.animation.gotoAndPlay(this.animationName);
		} else {
			armature.animation.gotoAndStop(this.animationName);
		}
	}

	public boolean isPlay() {
		return this.isPlay;
	}

	public void setPlay(boolean value) {
		if (this.isPlay == value) {
			return;
		}
		this.isPlay = value;
		Armature armature = this.myArmature;
		if (armature == null) {
			return;
		}
		if (value) {
			armature.animation.play();
		} else {
			armature.animation.stop();
		}
	}

	public float getTimeScale() {
		return this.timeScale;
	}

	public void setTimeScale(float value) {
		this.timeScale = value;
		Armature armature = this.myArmature;
		if (armature != null) {
			armature.animation.setTimeScale(value);
		}
	}

	/**
	 * Advances the shown armature's animation while the body plays.
	 */
	public void tick(long ms) {
		Armature armature = this.myArmature;
		if (!this.isPlay || armature == null || !armature.animation.isPlaying()) {
			return;
		}
		armature.advanceTime(ms);
	}

	public void dispose() {
		if (this.isDisposed) {
			return;
		}
		this.isDisposed = true;
		// The shown armature goes with the creature's display when that is disposed first.
		for (Armature a : this.armatures.values()) {
			if (!a.display.isDisposed()) {
				a.dispose();
			}
		}
		this.armatures.clear();
		this.myArmature = null;
		if (this.display.parent != null) {
			this.display.parent.removeChild(this.display);
		}
	}
}
