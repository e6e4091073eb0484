package rs.lib.mp.fb;

/**
 * The native atlas passes up to FbWrapper untyped.
 */
public abstract class FbAtlas extends FbWrapper {
    public FbAtlas(Object nativeAtlas) {
        super(nativeAtlas);
    }

    /**
     * @param index by index to get a frame
     * @return frame
     */
    public abstract FbFrame getFrame(int index);

    /**
     * @return size
     */
    public abstract int getFrameCount();
}
