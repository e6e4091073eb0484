package rs.lib.mp.fb;

import lib.android.system.fb.NativeTextureAtlas;

/**
 * Frame access is by index; valid indices run from 0 to getFrameCount() minus 1.
 */
public final class FbTextureAtlas extends FbAtlas {
    private final NativeTextureAtlas nativeAtlas;

    /**
     * @param nativeAtlas native texture atlas
     */
    public FbTextureAtlas(NativeTextureAtlas nativeAtlas) {
        super(nativeAtlas);
        this.nativeAtlas = nativeAtlas;
    }

    /**
     * @param index by index to get frame
     */
    @Override
    public FbFrame getFrame(int index) {
        // A new frame wrapper is made per call.
        return new FbFrameImpl(nativeAtlas.frame(index));
    }

    @Override
    public int getFrameCount() {
        return nativeAtlas.frameCount();
    }
}
