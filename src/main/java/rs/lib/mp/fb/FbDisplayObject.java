/*
 * Adapts a native display object to the FbDob interface by forwarding each getter to the matching
 * native accessor. Child and info lookups wrap the native result in a new FbDisplayObject or
 * FbInfoImpl on every call, so two calls with the same index return distinct wrapper objects.
 */
package rs.lib.mp.fb;

import lib.android.system.fb.NativeDisplayObject;
import lib.android.system.fb.NativeInfo;

public final class FbDisplayObject extends FbDob {
    /**
     * The same object handed to the superclass, kept here with its concrete type so the accessors
     * need no cast.
     */
    private final NativeDisplayObject nativeDob;

    /**
     * @param nativeDob native display object
     */
    public FbDisplayObject(NativeDisplayObject nativeDob) {
        super(nativeDob);
        this.nativeDob = nativeDob;
    }

    @Override
    public String getClassName() {
        return nativeDob.className();
    }

    @Override
    public FbInfo getInfo(int index) {
        return new FbInfoImpl(nativeDob.info(index));
    }

    @Override
    public int getDepth() {
        return nativeDob.depth();
    }

    @Override
    public String getName() {
        return nativeDob.name();
    }

    @Override
    public FbDob getChildDob(int index) {
        // A new wrapper is built on each call; FbChildIndex relies on this when it builds its name
        // index.
        return new FbDisplayObject(nativeDob.children(index));
    }

    @Override
    public int getChildCount() {
        return nativeDob.childrenLength();
    }

    @Override
    public String getLabel() {
        return nativeDob.label();
    }

    @Override
    public String getTag() {
        return nativeDob.tag();
    }

    @Override
    public FbInfo getBaseInfo() {
        // Returns null when the native object has no base info; otherwise the value is read a
        // second time and checked before it is wrapped.
        if (nativeDob.baseInfo() != null) {
            NativeInfo info = nativeDob.baseInfo();
            if (info == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return new FbInfoImpl(info);
        }
        return null;
    }

    @Override
    public String getPrefix() {
        return nativeDob.prefix();
    }

    @Override
    public String getParentId() {
        return nativeDob.parentId();
    }

    @Override
    public String getRole() {
        return nativeDob.role();
    }

    @Override
    public String getState() {
        return nativeDob.state();
    }

    @Override
    public String getOwner() {
        return nativeDob.owner();
    }
}
