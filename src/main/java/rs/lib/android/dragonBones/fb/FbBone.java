package rs.lib.android.dragonBones.fb;

import java.nio.ByteBuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * FlatBuffers table of one bone: name, parent bone name, the sprite tree symbol drawing it and its
 * place in the parent (x, y, rotation in degrees).
 * <pre>table FbBone { name:string; parent:string; symbol:string; x:float; y:float; rotation:float; }</pre>
 */
public final class FbBone extends Table {
	public FbBone __assign(int i, ByteBuffer bb) {
		__reset(i, bb);
		return this;
	}

	public String name() {
		int o = __offset(4);
		return o != 0 ? __string(o + this.bb_pos) : null;
	}

	public String parent() {
		int o = __offset(6);
		return o != 0 ? __string(o + this.bb_pos) : null;
	}

	public String symbol() {
		int o = __offset(8);
		return o != 0 ? __string(o + this.bb_pos) : null;
	}

	public float x() {
		int o = __offset(10);
		return o != 0 ? this.bb.getFloat(o + this.bb_pos) : 0f;
	}

	public float y() {
		int o = __offset(12);
		return o != 0 ? this.bb.getFloat(o + this.bb_pos) : 0f;
	}

	public float rotation() {
		int o = __offset(14);
		return o != 0 ? this.bb.getFloat(o + this.bb_pos) : 0f;
	}

	public static int createFbBone(FlatBufferBuilder builder, int nameOffset, int parentOffset, int symbolOffset, float x, float y, float rotation) {
		builder.startTable(6);
		builder.addFloat(5, rotation, 0f);
		builder.addFloat(4, y, 0f);
		builder.addFloat(3, x, 0f);
		builder.addOffset(2, symbolOffset, 0);
		builder.addOffset(1, parentOffset, 0);
		builder.addOffset(0, nameOffset, 0);
		return builder.endTable();
	}

	/**
	 * A vector of table or string offsets.
	 */
	public static int createOffsetVector(FlatBufferBuilder builder, int[] data) {
		builder.startVector(4, data.length, 4);
		for (int i = data.length - 1; i >= 0; i--) {
			builder.addOffset(data[i]);
		}
		return builder.endVector();
	}
}
