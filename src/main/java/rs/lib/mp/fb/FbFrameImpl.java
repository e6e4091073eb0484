/*
 * Exposes one native atlas frame through the FbFrame interface by forwarding each getter straight
 * to the native frame. Source position, size and index come back as strings, exactly as the native
 * accessors return them, with no parsing.
 */
package rs.lib.mp.fb;

import lib.android.system.fb.NativeFrame;

public final class FbFrameImpl implements FbFrame {
    /**
     * Backs every getter; each call reads the native frame again, and nothing is cached here.
     */
    private final NativeFrame nativeFrame;

    public FbFrameImpl(NativeFrame nativeFrame) {
        this.nativeFrame = nativeFrame;
    }

    /**
     * @return sourceX
     */
    @Override
    public String getSourceX() {
        return nativeFrame.sourceX();
    }

    /**
     * @return sourceY
     */
    public String getSourceY() {
        return nativeFrame.sourceY();
    }

    /**
     * @return sourceWidth
     */
    public String getSourceWidth() {
        return nativeFrame.sourceWidth();
    }

    /**
     * @return sourceHeight
     */
    public String getSourceHeight() {
        return nativeFrame.sourceHeight();
    }

    /**
     * @return index
     */
    public String getIndex() {
        return nativeFrame.index();
    }

    /**
     * @return alias
     */
    public String getAlias() {
        return nativeFrame.alias();
    }

    /**
     * @return name
     */
    @Override
    public String name() {
        return nativeFrame.name();
    }
}
