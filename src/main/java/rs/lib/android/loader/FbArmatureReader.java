package rs.lib.android.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rs.lib.android.dragonBones.fb.FbArmature;
import rs.lib.android.dragonBones.fb.FbArmatureData;
import rs.lib.android.dragonBones.fb.FbBone;

/**
 * Reads a skeleton FlatBuffers table into the raw skeleton object the DragonBones parser takes:
 * maps with "name", "armature" (list), each armature "name", "bone" (list) and "animation" (list
 * of names); each bone "name", "parent", "symbol", "x", "y", "rotation".
 */
public final class FbArmatureReader {
	private final FbArmature fb;

	public FbArmatureReader(FbArmature fb) {
		this.fb = fb;
	}

	public Map<String, Object> read() {
		HashMap<String, Object> root = new HashMap<String, Object>();
		root.put("name", this.fb.name());
		ArrayList<Object> armatures = new ArrayList<Object>();
		int n = this.fb.armaturesLength();
		for (int i = 0; i < n; i++) {
			FbArmatureData a = this.fb.armatures(i);
			HashMap<String, Object> armature = new HashMap<String, Object>();
			armature.put("name", a.name());
			ArrayList<Object> bones = new ArrayList<Object>();
			int m = a.bonesLength();
			for (int j = 0; j < m; j++) {
				FbBone b = a.bones(j);
				HashMap<String, Object> bone = new HashMap<String, Object>();
				bone.put("name", b.name());
				bone.put("parent", b.parent());
				bone.put("symbol", b.symbol());
				bone.put("x", b.x());
				bone.put("y", b.y());
				bone.put("rotation", b.rotation());
				bones.add(bone);
			}
			armature.put("bone", bones);
			ArrayList<Object> animations = new ArrayList<Object>();
			int k = a.animationsLength();
			for (int j = 0; j < k; j++) {
				animations.add(a.animations(j));
			}
			armature.put("animation", animations);
			armatures.add(armature);
		}
		root.put("armature", armatures);
		return root;
	}
}
