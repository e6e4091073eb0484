/*
 * Keeps the list of textures registered with one renderer. Registration reports an error and skips
 * the texture when the renderer is already disposed, and throws on a duplicate. Unregistering
 * queues the GL release of a loaded texture as a renderer post task, so the release runs later in
 * the renderer's post-task phase rather than inside the call, then drops the texture from the
 * list. Capacity is only stored and read here.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;

public class TextureManager {
    private final Renderer renderer;

    private int capacity;
    private ArrayList<Texture> textures;

    public TextureManager(Renderer renderer) {
        this.renderer = renderer;
        this.textures = new ArrayList<>();
    }

    public final boolean contains(Texture texture) {
        return this.textures.contains(texture);
    }

    public void clearTextures() {
        this.textures.clear();
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final Renderer getRenderer() {
        return this.renderer;
    }

    public final ArrayList<Texture> getTextures() {
        return this.textures;
    }

    public void initialize() {
        throw null;
    }

    public final void registerTexture(Texture texture) {
        // A disposed renderer gets a crash report instead of an exception, and the texture is not
        // added.
        if (this.renderer.isDisposed()) {
            CrashReporter.Companion.reportException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
            return;
        }
        this.renderer.getThreadController().assertThread();
        if (Debug2.enabled) {
            Logger.logInfo("registerTexture(), name=" + texture.getName() + ", renderer.name=" + this.renderer.name);
        }
        // Duplicates are found with ArrayList.contains, so they are matched by equals.
        if (this.textures.contains(texture)) {
            throw new RuntimeException("Texture is already registered");
        }
        this.textures.add(texture);
    }

    public void restore() {
        throw null;
    }

    public final void setCapacity(int value) {
        this.capacity = value;
    }

    public final void unregisterTexture(final Texture texture) {
        this.renderer.getThreadController().assertThread();
        // Only textures with a GL id queue a release; a texture that was never loaded has nothing
        // on the GPU to free.
        if (texture.isLoaded()) {
            this.renderer.addPostTask(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (texture.isDisposed()) {
                        return Unit.INSTANCE;
                    }
                    texture.release();
                    return Unit.INSTANCE;
                }
            });
        } else if (Debug2.enabled) {
            Logger.logInfo("Unregister texture, texture was not bind, name=" + texture.getName() + ", skipped, name=" + this.renderer.name);
        }
        // Removal happens whether or not the texture was loaded; removing one that is not in the
        // list has no effect.
        this.textures.remove(texture);
    }
}
