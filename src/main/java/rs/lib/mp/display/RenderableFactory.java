package rs.lib.mp.display;

import app.texture.BaseTexture;

/** Creates a {@link Texture} for a given {@link TextureManager}. */
public final class RenderableFactory {
    public static final RenderableFactory INSTANCE = new RenderableFactory();

    private RenderableFactory() {}

    /**
     * Always returns a BaseTexture. The arguments are passed through unchanged.
     */
    public final Texture create(TextureManager manager, int type, int width, int height, int depth, int flags) {
        return new BaseTexture(manager, type, width, height, depth, flags);
    }

}
