package rs.lib.mp.display;

/**
 * Texture manager of a renderer back end: adds the GPU memory count and the reload of all
 * textures after the GL context was lost.
 */
public abstract class TextureManagerBase extends TextureManager {

    public TextureManagerBase(Renderer renderer) {
        super(renderer);
    }

    /**
     * GPU memory used by the registered textures, in bytes.
     */
    public final long getByteCount() {
        long count = 0;
        int n = getTextures().size();
        for (int i = 0; i < n; i++) {
            count += getTextures().get(i).getMemoryConsumptionGPU();
        }
        return count;
    }

    /**
     * Forgets the GL ids of all textures, which are gone with the old context.
     */
    public void invalidateTextures() {
        int n = getTextures().size();
        for (int i = 0; i < n; i++) {
            getTextures().get(i).setId(-1);
        }
    }
}
