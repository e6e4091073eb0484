package dragonBones.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DragonBones runtime (not served): the animation player of an armature. It
 * holds the current state (a named animation, playing or stopped) and advances it by the elapsed
 * time times the time scale.
 */
public class Animation {
	private final List<String> animationNames;
	private AnimationState state;
	private float timeScale = 1f;

	public Animation(List<String> animationNames) {
		this.animationNames = new ArrayList<String>(animationNames);
	}

	public List<String> getAnimationNames() {
		return this.animationNames;
	}

	public boolean hasAnimation(String name) {
		return this.animationNames.contains(name);
	}

	public AnimationState getState() {
		return this.state;
	}

	public float getTimeScale() {
		return this.timeScale;
	}

	public void setTimeScale(float value) {
		this.timeScale = value;
	}

	public boolean isPlaying() {
		return this.state != null && this.state.playing;
	}

	/**
	 * Starts the named animation from its beginning; a null name replays the current one.
	 */
	public AnimationState gotoAndPlay(String name) {
		if (name == null && this.state != null) {
			name = this.state.getName();
		}
		this.state = new AnimationState(name, true);
		return this.state;
	}

	/**
	 * Shows the named animation (or frame label) at its beginning, stopped.
	 */
	public AnimationState gotoAndStop(String name) {
		if (name == null && this.state != null) {
			name = this.state.getName();
		}
		this.state = new AnimationState(name, false);
		return this.state;
	}

	public void play() {
		if (this.state != null) {
			this.state.playing = true;
		}
	}

	public void stop() {
		if (this.state != null) {
			this.state.playing = false;
		}
	}

	/**
	 * Moves the current state on by ms times the time scale; a stopped state also moves when
	 * advanced directly, so a pose can be picked by time.
	 */
	public void advanceTime(long ms) {
		if (this.state == null) {
			return;
		}
		this.state.position += (long) (ms * this.timeScale);
	}
}
