package dragonBones;

import java.util.ArrayList;

import dragonBones.animation.Animation;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * Stand-in for the DragonBones runtime (not served): an armature built by
 * {@link ArmatureFactory}, a display container holding its bones' displays, the bones by name and
 * the animation player.
 */
public class Armature {
	public final String name;
	public final DisplayObjectContainer display;
	public final ArrayList<Bone> bones = new ArrayList<Bone>();
	public final Animation animation;

	public Armature(String name, DisplayObjectContainer display, Animation animation) {
		this.name = name;
		this.display = display;
		this.animation = animation;
	}

	public String getName() {
		return this.name;
	}

	public DisplayObjectContainer getDisplay() {
		return this.display;
	}

	public ArrayList<Bone> getBones() {
		return this.bones;
	}

	public Animation getAnimation() {
		return this.animation;
	}

	public Bone findBoneOrNull(String name) {
		for (Bone bone : this.bones) {
			if (bone.name.equals(name)) {
				return bone;
			}
		}
		return null;
	}

	public Bone findBone(String name) {
		Bone bone = findBoneOrNull(name);
		if (bone == null) {
			throw new IllegalStateException("Bone not found, name=" + name + ", armature=" + this.name);
		}
		return bone;
	}

	public void advanceTime(long ms) {
		this.animation.advanceTime(ms);
	}

	public void dispose() {
		this.display.dispose();
	}
}
