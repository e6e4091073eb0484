/*
 * Reads and builds one sprite-tree node in a FlatBuffers buffer. Each getter looks up its field in
 * the table's vtable and returns null, 0 or an empty length when the field was not written.
 * Reading starts by placing an instance over a buffer with __assign, which Companion.getRoot does
 * for the root. Child nodes and infos are then read through offsets relative to that node. To
 * build a node, the strings, the info and children vectors and the baseInfo table must be finished
 * before the table is started, because FlatBuffers does not allow nesting inside an open table.
 */
package lib.android.system.fb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * FlatBuffers table of one node of a sprite tree (.bin beside the tree's .png); the root node is
 * the buffer's root table. Fields in order: className, info (vector of {@link NativeInfo}), depth
 * (int), name, children (vector of NativeDisplayObject), label, tag, baseInfo ({@link NativeInfo}),
 * prefix, parentId, role, state, owner; all others are strings.
 */
@SuppressWarnings("unused")
public final class NativeDisplayObject extends Table {
    /**
     * Static holder, so Java and Kotlin callers reach getRoot as
     * NativeDisplayObject.Companion.getRoot(buffer).
     */
    public static final Companion Companion = new Companion();

    public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
    /**
     * Returns this, so one instance can be moved from node to node instead of allocating a new one
     * per read.
     */
    public NativeDisplayObject __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

    /**
     * Vtable slot 4 is field 0, and each later field adds 2 bytes, so field n sits at slot 4 + 2n.
     * For example owner, field 12, is at 28. __offset gives 0 for an unwritten field, which
     * becomes null here.
     */
    public String className() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
    public NativeInfo info(int j) { return info(new NativeInfo(), j); }
    /**
     * Vector elements are 4-byte offsets. Element j is at __vector(o) + j * 4, and __indirect
     * follows it to the NativeInfo table. There is no bounds check, so j must be inside the
     * vector.
     */
    public NativeInfo info(NativeInfo obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
    /**
     * A depth of 0 is not stored by addDepth, because it equals the default, and it reads back as
     * 0 here.
     */
    public int depth() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
    public String name() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
    /**
     * Allocates a new node on each call; the two-argument form reuses one instance while walking
     * many children.
     */
    public NativeDisplayObject children(int j) { return children(new NativeDisplayObject(), j); }
    public NativeDisplayObject children(NativeDisplayObject obj, int j) { int o = __offset(12); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
    /**
     * Gives 0 both for an empty vector and for a node written without children.
     */
    public int childrenLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
    public String label() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
    public String tag() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
    public NativeInfo baseInfo() { return baseInfo(new NativeInfo()); }
    /**
     * baseInfo is a single table, not a vector, so the offset stored at the field's own position
     * is followed directly.
     */
    public NativeInfo baseInfo(NativeInfo obj) { int o = __offset(18); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
    public String prefix() { int o = __offset(20); return o != 0 ? __string(o + bb_pos) : null; }
    public String parentId() { int o = __offset(22); return o != 0 ? __string(o + bb_pos) : null; }
    public String role() { int o = __offset(24); return o != 0 ? __string(o + bb_pos) : null; }
    public String state() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }
    public String owner() { int o = __offset(28); return o != 0 ? __string(o + bb_pos) : null; }

    public static int createNativeDisplayObject(FlatBufferBuilder builder, int classNameOffset, int infoOffset, int depth, int nameOffset, int childrenOffset, int labelOffset, int tagOffset, int baseInfoOffset, int prefixOffset, int parentIdOffset, int roleOffset, int stateOffset, int ownerOffset) {
        // 13 slots, one for each field index 0 to 12 used by the add methods below.
        builder.startTable(13);
        // Adds may come in any order inside an open table. An offset of 0 equals the default and
        // is skipped, so passing 0 leaves that field unset and its getter returns null.
        NativeDisplayObject.addOwner(builder, ownerOffset);
        NativeDisplayObject.addState(builder, stateOffset);
        NativeDisplayObject.addRole(builder, roleOffset);
        NativeDisplayObject.addParentId(builder, parentIdOffset);
        NativeDisplayObject.addPrefix(builder, prefixOffset);
        NativeDisplayObject.addBaseInfo(builder, baseInfoOffset);
        NativeDisplayObject.addTag(builder, tagOffset);
        NativeDisplayObject.addLabel(builder, labelOffset);
        NativeDisplayObject.addChildren(builder, childrenOffset);
        NativeDisplayObject.addName(builder, nameOffset);
        NativeDisplayObject.addDepth(builder, depth);
        NativeDisplayObject.addInfo(builder, infoOffset);
        NativeDisplayObject.addClassName(builder, classNameOffset);
        return NativeDisplayObject.endNativeDisplayObject(builder);
    }

    public static void startNativeDisplayObject(FlatBufferBuilder builder) { builder.startTable(13); }
    /**
     * addOffset takes the field index first and the default last; a value equal to the default is
     * not written.
     */
    public static void addClassName(FlatBufferBuilder builder, int classNameOffset) { builder.addOffset(0, classNameOffset, 0); }
    public static void addInfo(FlatBufferBuilder builder, int infoOffset) { builder.addOffset(1, infoOffset, 0); }
    /**
     * Offsets are pushed from last to first because the builder writes backwards, so data[0] ends
     * up as element 0. Each element is 4 bytes with 4-byte alignment.
     */
    public static int createInfoVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
    public static void addDepth(FlatBufferBuilder builder, int depth) { builder.addInt(2, depth, 0); }
    public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(3, nameOffset, 0); }
    public static void addChildren(FlatBufferBuilder builder, int childrenOffset) { builder.addOffset(4, childrenOffset, 0); }
    /**
     * Same layout as createInfoVector. Every child table must already be ended before this call.
     */
    public static int createChildrenVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
    public static void addLabel(FlatBufferBuilder builder, int labelOffset) { builder.addOffset(5, labelOffset, 0); }
    public static void addTag(FlatBufferBuilder builder, int tagOffset) { builder.addOffset(6, tagOffset, 0); }
    public static void addBaseInfo(FlatBufferBuilder builder, int baseInfoOffset) { builder.addOffset(7, baseInfoOffset, 0); }
    public static void addPrefix(FlatBufferBuilder builder, int prefixOffset) { builder.addOffset(8, prefixOffset, 0); }
    public static void addParentId(FlatBufferBuilder builder, int parentIdOffset) { builder.addOffset(9, parentIdOffset, 0); }
    public static void addRole(FlatBufferBuilder builder, int roleOffset) { builder.addOffset(10, roleOffset, 0); }
    public static void addState(FlatBufferBuilder builder, int stateOffset) { builder.addOffset(11, stateOffset, 0); }
    public static void addOwner(FlatBufferBuilder builder, int ownerOffset) { builder.addOffset(12, ownerOffset, 0); }
    public static int endNativeDisplayObject(FlatBufferBuilder builder) {
        // The returned offset goes into a parent's children vector, or into
        // finishNativeDisplayObjectBuffer for the root.
        int o = builder.endTable();
        return o;
    }
    /**
     * Writes the root table's offset at the front of the finished buffer, where getRoot reads it.
     */
    public static void finishNativeDisplayObjectBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The root node of a finished buffer; the buffer is switched to little-endian order.
         */
        public final NativeDisplayObject getRoot(ByteBuffer _bb) {
            // This also changes the byte order for any later reads the caller makes on the same
            // ByteBuffer.
            _bb.order(ByteOrder.LITTLE_ENDIAN);
            // The 4 bytes at the buffer's position hold the root's offset from that position. For
            // example, a value of 12 at position 0 places the root table at byte 12.
            return new NativeDisplayObject().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
        }
    }
}
