package dragonBones.animation;

/**
 * Stand-in for the DragonBones runtime (not served): the animation being played, its name,
 * whether it runs and how far it has got.
 */
public class AnimationState {
	private final String name;
	boolean playing;
	long position;

	public AnimationState(String name, boolean playing) {
		this.name = name;
		this.playing = playing;
	}

	public String getName() {
		return this.name;
	}

	public boolean isPlaying() {
		return this.playing;
	}

	/**
	 * Time played so far, ms.
	 */
	public long getPosition() {
		return this.position;
	}
}
