/*
 * Reads one armature table inside a skeleton buffer and builds one with a FlatBufferBuilder. Each
 * vector accessor takes an index below its length method, and that method returns 0 when the field
 * is absent. The name and both vectors must be written before createFbArmatureData.
 */
package rs.lib.android.dragonBones.fb;

import java.nio.ByteBuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * FlatBuffers table of one armature: its name, its bones (parents first) and its animation names.
 * <pre>table FbArmatureData { name:string; bones:[FbBone]; animations:[string]; }</pre>
 */
public final class FbArmatureData extends Table {
	public FbArmatureData __assign(int i, ByteBuffer bb) {
		__reset(i, bb);
		return this;
	}

	public String name() {
		int o = __offset(4);
		return o != 0 ? __string(o + this.bb_pos) : null;
	}

	public FbBone bones(int j) {
		int o = __offset(6);
		return o != 0 ? new FbBone().__assign(__indirect(__vector(o) + j * 4), this.bb) : null;
	}

	public int bonesLength() {
		int o = __offset(6);
		return o != 0 ? __vector_len(o) : 0;
	}

	public String animations(int j) {
		int o = __offset(8);
		// These elements are string offsets, so __string reads each one directly, with no
		// __indirect to a table.
		return o != 0 ? __string(__vector(o) + j * 4) : null;
	}

	public int animationsLength() {
		int o = __offset(8);
		return o != 0 ? __vector_len(o) : 0;
	}

	public static int createFbArmatureData(FlatBufferBuilder builder, int nameOffset, int bonesOffset, int animationsOffset) {
		builder.startTable(3);
		// A slot n is read back at vtable offset 4 + 2n, so animations is at 8, bones at 6 and
		// name at 4.
		builder.addOffset(2, animationsOffset, 0);
		builder.addOffset(1, bonesOffset, 0);
		builder.addOffset(0, nameOffset, 0);
		return builder.endTable();
	}
}
