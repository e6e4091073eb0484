/*
 * Wraps an OpenGL ES framebuffer object that renders into up to four color textures, all of the
 * same size. The constructor records the framebuffer and viewport that are current, creates the
 * framebuffer object and leaves it bound. bind() and activate() save that state again, bind this
 * framebuffer and set the viewport to the full width and height; deactivate() puts the saved state
 * back. The saved viewport and previous binding are single slots that each bind overwrites, so
 * every bind must be paired with a deactivate before the next bind.
 */
package app.framebuffer;

import android.opengl.GLES20;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import rs.lib.mp.shader.TextureRenderer;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.Texture;

public final class GlFramebuffer implements TextureRenderer {
    /**
     * Only resize() uses this, to read the maximum texture size.
     */
    private Renderer renderer;
    private int width;
    private int height;

    /**
     * Slot i maps to GL_COLOR_ATTACHMENT0 + i, so attachTexture accepts indices 0 to 3; any other
     * index throws ArrayIndexOutOfBoundsException on the array store.
     */
    private final int attachmentCount = 4;
    private int[] framebufferHandle = new int[1];
    private Texture[] attachments = new Texture[attachmentCount];
    /**
     * Set from bind (or construction) until deactivate, and gates whether deactivate restores
     * savedViewport.
     */
    private boolean viewportSaved;
    private int[] savedViewport = new int[]{0, 0, 0, 0};
    private int[] previousFramebuffer = new int[1];

    public GlFramebuffer(Renderer renderer, int width, int height) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        // The current state is captured before the new framebuffer is bound, so a deactivate
        // straight after construction returns to it.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.previousFramebuffer,
                0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, this.savedViewport, 0);
        GLES20.glGenFramebuffers(1, this.framebufferHandle, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferHandle[0]);
        this.viewportSaved = true;
    }

    @Override
    public void activate() {
        bind(false);
    }

    @Override
    public void checkStatus(String from) {
        Intrinsics.checkNotNullParameter(from, "from");
        // glCheckFramebufferStatus checks whatever framebuffer is bound to GL_FRAMEBUFFER, so call
        // this while this one is bound.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        String message;
        if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            return;
        }
        if (status != GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
                message = "OpenGL framebuffer: incomplete missing attachment\n";
            } else if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
                message = "OpenGL framebuffer: incomplete dimensions\n";
            } else if (status == GLES20.GL_FRAMEBUFFER_UNSUPPORTED) {
                message = "OpenGL framebuffer: unsupported";
            } else {
                message = "OpenGL framebuffer: unknown error id:0x" + status + "\n";
            }
        } else {
            message = "OpenGL framebuffer: incomplete attachment\n";
        }
        // An incomplete framebuffer is only logged, and the caller goes on.
        Logger.logSevere(Intrinsics.stringPlus("ERROR: ", message));
    }

    @Override
    public void attachTexture(int index, Texture texture, boolean attach) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        // The size is compared with the current width and height, so after resize() every texture
        // must match the new size first. A texture that does not match is logged and left out of
        // its slot.
        if (texture.getWidth() != this.width || texture.getHeight() != this.height) {
            Logger.logSevere("ERROR: Wrong texture size = " + texture.getWidth() + "x" + texture.getHeight() + ". Requires " + this.width + "x" + this.height);
            return;
        }
        this.attachments[index] = texture;
        // When attach is false the texture is only recorded for a later bind(true), and nothing is
        // attached now.
        if (attach) {
            texture.check();
            // The texture is attached to whatever framebuffer is bound now, so this belongs
            // between bind and deactivate or straight after construction.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index, GLES20.GL_TEXTURE_2D, texture.getId(), 0);
        }
    }

    @Override
    public void resize(int width, int height) {
        if (width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
        // A zero side is logged but still stored.
        if (width == 0 || height == 0) {
            Logger.logSevere("ERROR: Wrong framebuffer size " + this.width + "x" + this.height);
        }
        // Each side is clamped separately to getMaxTextureSize(), so aspect ratio is not kept.
        if (Math.max(this.width, this.height) > this.renderer.getMaxTextureSize()) {
            Logger.logSevere("ERROR: FrameBuffer::resize() size is greater than maximum size (" + this.width + "x" + this.height + ") maximum:%i");
            this.width = Math.min(this.width, this.renderer.getMaxTextureSize());
            this.height = Math.min(this.height, this.renderer.getMaxTextureSize());
        }
    }

    // Restores the viewport and the framebuffer that were bound before bind().
    @Override
    public void deactivate() {
        if (this.viewportSaved) {
            int[] viewport = this.savedViewport;
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.previousFramebuffer[0]);
        this.viewportSaved = false;
    }

    public final void bind(boolean attachTextures) {
        // A second bind before deactivate records this framebuffer as the previous one, and the
        // outer state is then lost.
        this.viewportSaved = true;
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, this.savedViewport, 0);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.previousFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferHandle[0]);
        // Slots are attached from 0 upward and stop at the first empty one. With slots 0, 1 and 3
        // filled, only 0 and 1 are attached.
        if (attachTextures && this.attachments[0] != null) {
            if (this.attachmentCount > 0) {
                int count = 0;
                int index = 0;
                do {
                    count++;
                    Texture texture = this.attachments[index];
                    if (texture == null) {
                        break;
                    }
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index, GLES20.GL_TEXTURE_2D, texture.getId(), 0);
                    index++;
                } while (count < this.attachmentCount);
            }
        }
        // This viewport uses the size at bind time, after any clamping in resize().
        GLES20.glViewport(0, 0, this.width, this.height);
    }

    @Override
    public void release() {
        // Attached textures are not deleted here; only the framebuffer object is.
        GLES20.glDeleteFramebuffers(1, this.framebufferHandle, 0);
        this.framebufferHandle[0] = 0;
    }
}
