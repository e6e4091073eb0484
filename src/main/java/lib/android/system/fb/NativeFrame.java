/*
 * Reads and builds one atlas frame table in a FlatBuffers buffer. Each getter finds its string
 * field through the vtable and returns null when the field was not written. createNativeFrame
 * writes the seven string offsets, and those strings must be created with the builder before the
 * table is started. Numbers such as sourceX and sourceWidth are stored as text.
 */
package lib.android.system.fb;

import java.nio.ByteBuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * FlatBuffers table of one texture atlas frame: seven strings, in field order sourceX, sourceY,
 * sourceWidth, sourceHeight, index, alias, name.
 */
@SuppressWarnings("unused")
public final class NativeFrame extends Table {
    public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
    /**
     * Places the instance at a table offset and returns it, so one NativeFrame can be reused
     * across many frames.
     */
    public NativeFrame __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Field n is at vtable slot 4 + 2n. For example sourceX, field 0, is at slot 4, and name,
     * field 6, is at slot 16.
     */
    public String sourceX() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public String sourceY() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public String sourceWidth() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
    public String sourceHeight() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
    public String index() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
    public String alias() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
    public String name() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }

    public static int createNativeFrame(FlatBufferBuilder builder, int sourceXOffset, int sourceYOffset, int sourceWidthOffset, int sourceHeightOffset, int indexOffset, int aliasOffset, int nameOffset) {
        // Seven slots, one for each field 0 to 6. A zero offset leaves that field unset.
        builder.startTable(7);
        NativeFrame.addName(builder, nameOffset);
        NativeFrame.addAlias(builder, aliasOffset);
        NativeFrame.addIndex(builder, indexOffset);
        NativeFrame.addSourceHeight(builder, sourceHeightOffset);
        NativeFrame.addSourceWidth(builder, sourceWidthOffset);
        NativeFrame.addSourceY(builder, sourceYOffset);
        NativeFrame.addSourceX(builder, sourceXOffset);
        return NativeFrame.endNativeFrame(builder);
    }

    public static void startNativeFrame(FlatBufferBuilder builder) { builder.startTable(7); }
    /**
     * Field index 0 here is the field read at vtable slot 4 by sourceX; index and slot must stay
     * in step for every field.
     */
    public static void addSourceX(FlatBufferBuilder builder, int sourceXOffset) { builder.addOffset(0, sourceXOffset, 0); }
    public static void addSourceY(FlatBufferBuilder builder, int sourceYOffset) { builder.addOffset(1, sourceYOffset, 0); }
    public static void addSourceWidth(FlatBufferBuilder builder, int sourceWidthOffset) { builder.addOffset(2, sourceWidthOffset, 0); }
    public static void addSourceHeight(FlatBufferBuilder builder, int sourceHeightOffset) { builder.addOffset(3, sourceHeightOffset, 0); }
    public static void addIndex(FlatBufferBuilder builder, int indexOffset) { builder.addOffset(4, indexOffset, 0); }
    public static void addAlias(FlatBufferBuilder builder, int aliasOffset) { builder.addOffset(5, aliasOffset, 0); }
    public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(6, nameOffset, 0); }
    public static int endNativeFrame(FlatBufferBuilder builder) {
        // The returned offset goes into a vector of frames or into builder.finish when a frame is
        // the root.
        int o = builder.endTable();
        return o;
    }
}
