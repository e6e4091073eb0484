/*
 * Reads and builds the root FlatBuffers table holding one vector of NativeFrame tables. Building
 * goes: each frame table, createFramesVector with their offsets, createNativeTextureAtlas, then
 * finishNativeTextureAtlasBuffer so Companion.getRoot can find the root.
 */
package lib.android.system.fb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * FlatBuffers root table of a texture atlas (.bin beside the atlas .png): one field, the vector
 * of its {@link NativeFrame} tables.
 */
@SuppressWarnings("unused")
public final class NativeTextureAtlas extends Table {
    public static final Companion Companion = new Companion();

    public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
    public NativeTextureAtlas __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    public NativeFrame frame(int j) { return frame(new NativeFrame(), j); }
    /**
     * Element j is a 4-byte relative offset at j * 4 past the vector start, so j must be below
     * frameCount(); the obj overload reuses that object instead of allocating.
     */
    public NativeFrame frame(NativeFrame obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
    public int frameCount() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

    public static int createNativeTextureAtlas(FlatBufferBuilder builder, int framesOffset) {
        builder.startTable(1);
        NativeTextureAtlas.addFrames(builder, framesOffset);
        return NativeTextureAtlas.endNativeTextureAtlas(builder);
    }

    public static void startNativeTextureAtlas(FlatBufferBuilder builder) { builder.startTable(1); }
    public static void addFrames(FlatBufferBuilder builder, int framesOffset) { builder.addOffset(0, framesOffset, 0); }
    /**
     * Offsets are pushed last to first because the builder writes back to front, so data[0] ends
     * up as element 0.
     */
    public static int createFramesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
    public static int endNativeTextureAtlas(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }
    public static void finishNativeTextureAtlasBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The root table of a finished buffer; the buffer is switched to little-endian order.
         */
        public final NativeTextureAtlas getRoot(ByteBuffer _bb) {
            _bb.order(ByteOrder.LITTLE_ENDIAN);
            // The first int at the position is the root table's offset from it, e.g. 12 at
            // position 0 puts the table at byte 12.
            return new NativeTextureAtlas().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
        }
    }
}
