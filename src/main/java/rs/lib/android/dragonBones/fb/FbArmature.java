/*
 * Reads a skeleton file's root table from a byte buffer and writes one with a FlatBufferBuilder.
 * Each accessor finds its field through the table's vtable and returns null or 0 when the field is
 * absent. The name string and the armature vector must be built before createFbArmature.
 */
package rs.lib.android.dragonBones.fb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * FlatBuffers table of a skeleton file (root): its name and its armatures.
 * <pre>table FbArmature { name:string; armatures:[FbArmatureData]; }</pre>
 */
public final class FbArmature extends Table {
	public static FbArmature fromByteBuffer(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The int at the buffer's position is the root table's offset, counted from that position.
		return new FbArmature().__assign(bb.getInt(bb.position()) + bb.position(), bb);
	}

	public FbArmature __assign(int i, ByteBuffer bb) {
		__reset(i, bb);
		return this;
	}

	public String name() {
		int o = __offset(4);
		return o != 0 ? __string(o + this.bb_pos) : null;
	}

	public FbArmatureData armatures(int j) {
		int o = __offset(6);
		// Element j is a 4-byte offset at j*4 that __indirect follows to its table, so j must stay
		// below armaturesLength().
		return o != 0 ? new FbArmatureData().__assign(__indirect(__vector(o) + j * 4), this.bb) : null;
	}

	public int armaturesLength() {
		int o = __offset(6);
		return o != 0 ? __vector_len(o) : 0;
	}

	public static int createFbArmature(FlatBufferBuilder builder, int nameOffset, int armaturesOffset) {
		builder.startTable(2);
		builder.addOffset(1, armaturesOffset, 0);
		builder.addOffset(0, nameOffset, 0);
		return builder.endTable();
	}

	public static int createArmaturesVector(FlatBufferBuilder builder, int[] data) {
		return FbBone.createOffsetVector(builder, data);
	}
}
