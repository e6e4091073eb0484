package dragonBones.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for the DragonBones runtime (not served): skeleton data of one skeleton file, the
 * armatures it defines by name. Each armature lists its bones (name, parent, place, the sprite
 * tree symbol that draws it) and the names of its animations.
 */
public class DragonBonesData {
	public String name;
	public float scale = 1f;
	public final LinkedHashMap<String, ArmatureData> armatures = new LinkedHashMap<String, ArmatureData>();

	public DragonBonesData(String name) {
		this.name = name;
	}

	public void addArmature(ArmatureData armature) {
		this.armatures.put(armature.name, armature);
	}

	public ArmatureData getArmature(String name) {
		return this.armatures.get(name);
	}

	/**
	 * One armature: bones in drawing order, parents before children.
	 */
	public static class ArmatureData {
		public String name;
		public final ArrayList<BoneData> bones = new ArrayList<BoneData>();
		public final ArrayList<String> animations = new ArrayList<String>();

		public ArmatureData(String name) {
			this.name = name;
		}
	}

	public static class BoneData {
		public String name;
		/** Parent bone name, null for a root bone. */
		public String parent;
		/** Sprite tree symbol of the bone's display, null for a bone without a display. */
		public String symbol;
		public float x;
		public float y;
		public float rotation;

		public BoneData(String name, String parent, String symbol, float x, float y, float rotation) {
			this.name = name;
			this.parent = parent;
			this.symbol = symbol;
			this.x = x;
			this.y = y;
			this.rotation = rotation;
		}
	}
}
