package dragonBones.objects.fb;

import java.util.List;
import java.util.Map;

import dragonBones.objects.DragonBonesData;

/**
 * Stand-in for the DragonBones runtime (not served): builds skeleton data from the raw skeleton
 * object (maps and lists, as read from a skeleton file).
 */
public final class DragonBonesDataParser {
	private DragonBonesDataParser() {
	}

	@SuppressWarnings("unchecked")
	public static DragonBonesData parseSkeletonData(Map<String, Object> raw) {
		DragonBonesData data = new DragonBonesData((String) raw.get("name"));
		for (Object a : (List<Object>) raw.get("armature")) {
			Map<String, Object> armatureRaw = (Map<String, Object>) a;
			DragonBonesData.ArmatureData armature = new DragonBonesData.ArmatureData((String) armatureRaw.get("name"));
			for (Object b : (List<Object>) armatureRaw.get("bone")) {
				Map<String, Object> bone = (Map<String, Object>) b;
				armature.bones.add(new DragonBonesData.BoneData((String) bone.get("name"), (String) bone.get("parent"),
						(String) bone.get("symbol"), ((Number) bone.get("x")).floatValue(), ((Number) bone.get("y")).floatValue(),
						((Number) bone.get("rotation")).floatValue()));
			}
			for (Object name : (List<Object>) armatureRaw.get("animation")) {
				armature.animations.add((String) name);
			}
			data.addArmature(armature);
		}
		return data;
	}
}
