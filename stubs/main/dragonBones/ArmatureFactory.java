package dragonBones;

import dragonBones.animation.Animation;
import dragonBones.objects.DragonBonesData;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;

/**
 * Stand-in for the DragonBones runtime (not served): builds armatures of one skeleton. Each bone
 * display is the bone's sprite tree symbol (shallow, so the body adds its layers), nested in its
 * parent bone's display at the bone's place, scaled by the skeleton scale.
 */
public class ArmatureFactory {
	public final DragonBonesData data;
	private final SpriteTree tree;
	/**
	 * When set, bone displays keep the pivots of their symbols; otherwise they are placed by their
	 * origin.
	 */
	public boolean includePivot = false;

	public ArmatureFactory(DragonBonesData data, SpriteTree tree) {
		this.data = data;
		this.tree = tree;
	}

	public boolean hasArmature(String name) {
		return this.data.getArmature(name) != null;
	}

	public Armature buildArmature(String name) {
		DragonBonesData.ArmatureData armatureData = this.data.getArmature(name);
		if (armatureData == null) {
			throw new IllegalArgumentException("Armature not found, name=" + name + ", skeleton=" + this.data.name);
		}
		DisplayObjectContainer root = new DisplayObjectContainer();
		root.name = name;
		root.setScaleX(this.data.scale);
		root.setScaleY(this.data.scale);
		Armature armature = new Armature(name, root, new Animation(armatureData.animations));
		for (DragonBonesData.BoneData boneData : armatureData.bones) {
			DisplayObjectContainer display = null;
			if (boneData.symbol != null) {
				DisplayObject dob = this.tree.buildDobForName(boneData.symbol);
				if (dob instanceof DisplayObjectContainer) {
					display = (DisplayObjectContainer) dob;
				}
			}
			if (display == null) {
				display = new DisplayObjectContainer();
			}
			display.name = boneData.name;
			if (!this.includePivot) {
				display.setPivotX(0f);
				display.setPivotY(0f);
			}
			display.setX(boneData.x);
			display.setY(boneData.y);
			display.setRotation(boneData.rotation);
			Bone bone = new Bone(boneData.name, display, this.tree);
			Bone parent = boneData.parent != null ? armature.findBoneOrNull(boneData.parent) : null;
			bone.parent = parent;
			(parent != null ? parent.display : root).addChild(display);
			armature.bones.add(bone);
		}
		if (!armatureData.animations.isEmpty()) {
			armature.animation.gotoAndPlay(armatureData.animations.get(0));
		}
		return armature;
	}
}
