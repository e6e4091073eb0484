package rs.lib.mp.shader;

import rs.lib.mp.display.Texture;

/**
 * Render target backed by textures (a framebuffer): drawing goes into the attached textures while
 * it is active.
 */
public interface TextureRenderer {
    void activate();

    void deactivate();

    void checkStatus(String from);

    void attachTexture(int index, Texture texture, boolean attach);

    void resize(int width, int height);

    void release();

    default void bind() {
        activate();
    }

    default void unbind() {
        deactivate();
    }

    /**
     * Finishes creation: the target that was bound before this one was made is bound again.
     */
    default void create() {
        deactivate();
    }

    default void setSize(int width, int height) {
        resize(width, height);
    }

    default void enable() {
        activate();
    }

    default void attach(int index, Texture texture, boolean attach) {
        attachTexture(index, texture, attach);
    }

    default void disable() {
        deactivate();
    }
}
