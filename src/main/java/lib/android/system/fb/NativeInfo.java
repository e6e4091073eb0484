/*
 * Reads and builds a FlatBuffers table of four optional strings. A reader is pointed at a table
 * position with __assign, and each getter looks up its vtable slot, returning null when the field
 * was not written. A writer either passes four string offsets, made earlier in the same builder,
 * to createNativeInfo, or calls startNativeInfo, the add methods and endNativeInfo; the returned
 * int is the table offset for a parent table or vector.
 */
package lib.android.system.fb;

import java.nio.ByteBuffer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * FlatBuffers table of one info record of a display object node (an atlas region of a sprite
 * tree): four strings, in field order id, label, role, value.
 */
@SuppressWarnings("unused")
public final class NativeInfo extends Table {
    public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
    public NativeInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Vtable slots 4, 6, 8 and 10 match field indices 0 to 3 of the add methods.
     */
    public String id() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public String label() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
    public String role() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
    public String value() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }

    public static int createNativeInfo(FlatBufferBuilder builder, int idOffset, int labelOffset, int roleOffset, int valueOffset) {
        builder.startTable(4);
        NativeInfo.addValue(builder, valueOffset);
        NativeInfo.addRole(builder, roleOffset);
        NativeInfo.addLabel(builder, labelOffset);
        NativeInfo.addId(builder, idOffset);
        return NativeInfo.endNativeInfo(builder);
    }

    public static void startNativeInfo(FlatBufferBuilder builder) { builder.startTable(4); }
    /**
     * A zero offset equals the default 0, so the builder leaves the field out.
     */
    public static void addId(FlatBufferBuilder builder, int idOffset) { builder.addOffset(0, idOffset, 0); }
    public static void addLabel(FlatBufferBuilder builder, int labelOffset) { builder.addOffset(1, labelOffset, 0); }
    public static void addRole(FlatBufferBuilder builder, int roleOffset) { builder.addOffset(2, roleOffset, 0); }
    public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(3, valueOffset, 0); }
    public static int endNativeInfo(FlatBufferBuilder builder) {
        int o = builder.endTable();
        return o;
    }
}
