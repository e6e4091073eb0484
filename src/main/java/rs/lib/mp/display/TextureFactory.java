package rs.lib.mp.display;

import app.texture.BitmapTextureLoadTask;
import rs.lib.mp.device2.PlatformBase;

// Factory functions for creating AbstractTexture instances with simple path or
// locator-based APIs.
public final class TextureFactory {
    public static final TextureFactory INSTANCE = new TextureFactory();

    private TextureFactory() {}

    /**
     * The texture is loaded from a path string.
     */
    public final AbstractTexture createFromPath(Renderer renderer, String path) {
        return new BitmapTextureLoadTask(renderer, path);
    }

    /**
     * The texture is loaded from a platform locator instead of a path.
     */
    public final AbstractTexture createFromLocator(Renderer renderer, PlatformBase locator) {
        return new BitmapTextureLoadTask(renderer, locator);
    }
}
