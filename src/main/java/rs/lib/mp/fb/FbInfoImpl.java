/*
 * Wraps a native info record as FbInfo, forwarding id, label, role and value to the native
 * accessors without caching or conversion. FbDisplayObject creates one for each getInfo and
 * getBaseInfo call.
 */
package rs.lib.mp.fb;

import lib.android.system.fb.NativeInfo;

public final class FbInfoImpl implements FbInfo {
    private final NativeInfo nativeInfo;

    /**
     * @param nativeInfo native info
     */
    public FbInfoImpl(NativeInfo nativeInfo) {
        this.nativeInfo = nativeInfo;
    }

    /**
     * @return id
     */
    @Override
    public String getId() {
        return nativeInfo.id();
    }

    /**
     * @return label
     */
    @Override
    public String getLabel() {
        return nativeInfo.label();
    }

    /**
     * @return role
     */
    @Override
    public String getRole() {
        return nativeInfo.role();
    }

    /**
     * @return value
     */
    @Override
    public String getValue() {
        return nativeInfo.value();
    }
}
