/*
 * Creates a GL 2D texture from an optional pixel buffer and keeps a count of its GPU memory in the
 * TextureManager's capacity. Each constructor chooses a sized or base format from the component
 * count and float mode, then creates the texture right away. doCreateGLTexture narrows that format
 * to the base upload format, allocates storage, uploads the data (into the top rows of a taller
 * texture when extraHeight is set), applies filtering and wrap settings from the filter bits,
 * registers with the manager and adds the memory size. memoryUsed records what was added, so
 * release() and resize() can subtract exactly that amount.
 */
package app.texture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.gl.GlApi;
import rs.lib.mp.display.Debug2;
import rs.lib.mp.display.Texture;
import rs.lib.mp.display.TextureManager;
import rs.lib.mp.display.BitmapDisplayObject;

public class BaseTexture extends Texture {
    /**
     * When null, storage is allocated without contents.
     */
    private Buffer data;
    /**
     * Holds the format requested before narrowing; resize() and getMemoryConsumptionGPU() read it.
     */
    private int internalFormat;
    private BitmapDisplayObject.Factory loadTaskBuilder;
    /**
     * Bytes this texture has added to the manager's capacity.
     */
    private int memoryUsed;
    private EventFlow<LibEvent> onReload = new EventFlow<>(false, 1, null);
    /**
     * -1 means the texture is exactly as tall as the data. Otherwise the height can exceed the
     * data rows, and only getOriginalHeight() rows are uploaded.
     */
    private int extraHeight = -1;
    /**
     * Before creation this holds the requested format; afterwards it holds the base format used
     * for uploads.
     */
    private int pixelFormat;

    public BaseTexture(TextureManager textureManager, int filter) {
        super(textureManager, filter);
        Intrinsics.checkNotNullParameter(textureManager, "textureManager");
    }

    private final boolean doCreateGLTexture() {
        if (isLoaded()) {
            return true;
        }
        // Sized internal formats are uploaded with their base pixel format.
        int format = this.pixelFormat;
        // The requested format is kept as internalFormat; pixelFormat becomes the matching base
        // format, for example GL_R8 becomes GL_RED and GL_RG8, GL_RG16F or GL_RG32F become GL_RG.
        this.internalFormat = format;
        // Formats not matched here, such as GL_RGB, GL_RGBA or GL_LUMINANCE, leave pixelFormat
        // equal to internalFormat.
        if (format == GLES30.GL_R8 || format == GLES30.GL_R16F || format == GLES30.GL_R32F) {
            this.pixelFormat = GLES30.GL_RED;
        } else if (format != GLES30.GL_RG8) {
            if (format == GLES30.GL_RG16F || format == GLES30.GL_RG32F) {
                this.pixelFormat = GLES30.GL_RG;
            } else if (format == GLES30.GL_RGB16F || format == GLES30.GL_RGB32F) {
                this.pixelFormat = GLES20.GL_RGB;
            } else if (format == GLES30.GL_RGBA16F || format == GLES30.GL_RGBA32F) {
                this.pixelFormat = GLES20.GL_RGBA;
            }
        } else {
            this.pixelFormat = GLES30.GL_RG;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        setId(ids[0]);
        GLES20.glBindTexture(getTarget(), getId());
        // An alignment of 1 reads rows tightly packed. A 3-wide RGB row of 9 bytes is not read as
        // if padded to 12.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        if (this.extraHeight == -1) {
            GLES20.glTexImage2D(getTarget(), 0, this.internalFormat, getWidth(), getHeight(), 0, this.pixelFormat, getDataType(), this.data);
        } else {
            // The full height is allocated empty, then the data rows are written starting at y =
            // 0, so any rows below them stay uninitialized.
            GLES20.glTexImage2D(getTarget(), 0, this.internalFormat, getWidth(), getHeight(), 0, this.pixelFormat, getDataType(), null);
            GLES20.glTexSubImage2D(getTarget(), 0, 0, 0, getWidth(), getOriginalHeight(), this.pixelFormat, getDataType(), this.data);
        }
        // Bit 8 turns on mipmaps. Bit 2 then selects linear magnification with nearest-mipmap
        // minification, bit 1 selects nearest for both, and otherwise trilinear is used.
        if ((getFilter() & 8) != 0) {
            if ((getFilter() & 2) != 0) {
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
            } else if ((getFilter() & 1) != 0) {
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST);
            } else {
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            }
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
            // Mipmaps are built once from the level just uploaded, and the pending-generation flag
            // is cleared.
            GLES20.glGenerateMipmap(getTarget());
            setRequireMipmapsGeneration(false);
            // Bit 16 adds anisotropic filtering, with the level taken from the renderer's
            // getMaxAnisotropy().
            if ((getFilter() & 16) != 0) {
                float anisotropy = getTextureManager().getRenderer().getMaxAnisotropy();
                GLES20.glTexParameterf(getTarget(), GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, anisotropy);
            }
        } else {
            if ((getFilter() & 1) != 0) {
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            } else {
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            }
        }
        // Bit 32 selects repeat wrapping on both axes; otherwise edges are clamped.
        if ((getFilter() & 32) != 0) {
            GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        } else {
            GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(getTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        if (Flags.debug) {
            GlApi.checkError("Texture.createGLTexture() \"" + getName() + "\" " + getWidth() + "x" + getHeight());
        }
        // Registration happens at most once, even if the texture is created again.
        if (!isRegistered()) {
            getTextureManager().registerTexture(this);
            setRegistered(true);
        }
        // The GPU size is added to memoryUsed and to the manager's capacity; release() and
        // resize() subtract it later.
        this.memoryUsed += getMemoryConsumptionGPU();
        TextureManager textureManager = getTextureManager();
        textureManager.setCapacity(textureManager.getCapacity() + this.memoryUsed);
        return true;
    }

    @Override
    public void check() {
        // glIsTexture is false for an id that was never generated or has been deleted. The result
        // is only logged.
        if (!GLES20.glIsTexture(getId())) {
            Logger.logSevere("Texture.check() glIsTexture() failed (" + getName() + ")");
        }
    }

    @Override
    public boolean createGLTexture() {
        return doCreateGLTexture();
    }

    @Override
    public void dispose() {
        // The load task builder is dropped before the base class disposes the texture.
        this.loadTaskBuilder = null;
        super.dispose();
    }

    protected final Buffer getData() {
        return this.data;
    }

    protected final int getExtraHeight() {
        return this.extraHeight;
    }

    public final BitmapDisplayObject.Factory getLoadTaskBuilder() {
        return this.loadTaskBuilder;
    }

    @Override
    public int getMemoryConsumptionGPU() {
        // getComponents() serves as bytes per pixel for byte formats. A 256x256 GL_RGBA16F texture
        // uses 4 * 2 = 8 bytes per pixel, which is 524288 bytes.
        int components = getComponents();
        int format = this.internalFormat;
        // Sized 16-bit formats double bytes per component and 32-bit ones quadruple them;
        // GL_RGB565 is counted as two bytes per pixel.
        if (format == GLES30.GL_R16F || format == GLES30.GL_RG16F || format == GLES30.GL_RGBA16F || format == GLES30.GL_RGB16F) {
            components *= 2;
        } else if (format == GLES30.GL_R32F || format == GLES30.GL_RG32F || format == GLES30.GL_RGBA32F || format == GLES30.GL_RGB32F) {
            components *= 4;
        } else if (format == GLES20.GL_RGB565) {
            components = 2;
        }
        int size = getWidth() * getHeight() * components;
        if ((getFilter() & 8) == 0) {
            return size;
        }
        // Adds the mipmap levels
        int levelWidth = getWidth();
        int levelHeight = getHeight();
        // Each level halves both sides with integer division. For a 4x4 texture with 4 bytes per
        // pixel: 64 + 16 (2x2) + 4 (1x1) = 84. For 4x1, the later levels have a height of 0 and
        // add nothing.
        while (levelWidth > 1 || levelHeight > 1) {
            levelWidth /= 2;
            levelHeight /= 2;
            size += levelWidth * levelHeight * components;
        }
        return size;
    }

    public final EventFlow<LibEvent> getOnReload() {
        return this.onReload;
    }

    protected final int getPixelFormat() {
        return this.pixelFormat;
    }

    @Override
    public void release() {
        // After deletion the id is set to -1.
        int[] ids = {getId()};
        GLES20.glDeleteTextures(1, ids, 0);
        setId(-1);
        TextureManager textureManager = getTextureManager();
        // Subtracting memoryUsed returns the manager's capacity to what it was before this texture
        // was created.
        textureManager.setCapacity(textureManager.getCapacity() - this.memoryUsed);
        this.memoryUsed = 0;
        if (Debug2.enabled) {
            Logger.logInfo("Unregister texture, " + getWidth() + "x" + getHeight() + ", gpumem=" + this.memoryUsed + ", name=" + ids + ", renderer.name=" + getTextureManager().getRenderer().name);
        }
    }

    public final void requestMipmapsGeneration() {
        setRequireMipmapsGeneration(true);
    }

    @Override
    public void resize(int width, int height) {
        // When not yet loaded, the size is stored and the overridable createGLTexture() is called.
        // A subclass can return false there, and the result is not checked.
        if (!isLoaded()) {
            setWidth(width);
            setHeight(height);
            createGLTexture();
        } else if (getWidth() != width || getHeight() != height) {
            // Only GL_TEXTURE_2D textures are reallocated; others keep their old storage.
            if (getTarget() != GLES20.GL_TEXTURE_2D) {
                return;
            }
            TextureManager textureManager = getTextureManager();
            // The old size is subtracted before the new one is added back below.
            textureManager.setCapacity(textureManager.getCapacity() - this.memoryUsed);
            this.memoryUsed = 0;
            setWidth(width);
            setHeight(height);
            // Each side is clamped on its own, for example 5000x3000 becomes 4096x3000 when the
            // maximum is 4096.
            if (Math.max(width, height) > getTextureManager().getRenderer().getMaxTextureSize()) {
                Logger.logSevere("Texture.resize() texture " + getName() + " size greater than maximum size (" + width + "x" + height + ")");
                setWidth(Math.min(getWidth(), getTextureManager().getRenderer().getMaxTextureSize()));
                setHeight(Math.min(getHeight(), getTextureManager().getRenderer().getMaxTextureSize()));
            }
            GLES20.glBindTexture(getTarget(), getId());
            // Passing null data reallocates level 0 without contents, so the old pixels are lost
            // and mipmaps are not rebuilt.
            GLES20.glTexImage2D(getTarget(), 0, this.internalFormat, getWidth(), getHeight(), 0, this.pixelFormat, getDataType(), null);
            if (Flags.debug) {
                GlApi.checkError("Texture.resize()");
            }
            // memoryUsed is replaced here, not added to, and only the new level-0 size plus
            // mipmaps (if enabled) is counted.
            this.memoryUsed = getMemoryConsumptionGPU();
            TextureManager textureManager2 = getTextureManager();
            textureManager2.setCapacity(textureManager2.getCapacity() + this.memoryUsed);
        }
    }

    protected final void setData(Buffer data) {
        this.data = data;
    }

    protected final void setExtraHeight(int extraHeight) {
        this.extraHeight = extraHeight;
    }

    public final void setLoadTaskBuilder(BitmapDisplayObject.Factory loadTaskBuilder) {
        this.loadTaskBuilder = loadTaskBuilder;
    }

    public final void setOnReload(EventFlow<LibEvent> onReload) {
        Intrinsics.checkNotNullParameter(onReload, "<set-?>");
        this.onReload = onReload;
    }

    protected final void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    // floatMode: 1 selects 16-bit float formats, 2 selects 32-bit float formats, anything else unsigned bytes.
    public BaseTexture(TextureManager manager, int width, int height, int components, int filter, int floatMode) {
        super(manager, filter);
        Intrinsics.checkNotNullParameter(manager, "manager");
        setTarget(GLES20.GL_TEXTURE_2D);
        setWidth(width);
        setHeight(height);
        setComponents(components);
        // For example components 2 with floatMode 1 selects GL_RG16F; the format is narrowed in
        // doCreateGLTexture().
        if (components == 1) {
            // floatMode 1 gives GL_R16F, floatMode 2 gives GL_R32F, and anything else gives GL_R8.
            // The three branches below follow the same pattern.
            this.pixelFormat = floatMode != 1 ? floatMode != 2 ? GLES30.GL_R8 : GLES30.GL_R32F : GLES30.GL_R16F;
        } else if (components == 2) {
            this.pixelFormat = floatMode != 1 ? floatMode != 2 ? GLES30.GL_RG8 : GLES30.GL_RG32F : GLES30.GL_RG16F;
        } else if (components == 3) {
            this.pixelFormat = floatMode != 1 ? floatMode != 2 ? GLES20.GL_RGB : GLES30.GL_RGB32F : GLES30.GL_RGB16F;
        } else if (components == 4) {
            this.pixelFormat = floatMode != 1 ? floatMode != 2 ? GLES20.GL_RGBA : GLES30.GL_RGBA32F : GLES30.GL_RGBA16F;
        } else {
            // A component count outside 1 to 4 throws before any GL object is created.
            throw new IllegalArgumentException(Intrinsics.stringPlus("Wrong components number = ", Integer.valueOf(components)));
        }
        // Float formats upload GL_FLOAT and the rest upload GL_UNSIGNED_BYTE. No data is set here,
        // so the texture starts without contents.
        setDataType((floatMode == 1 || floatMode == 2) ? GLES20.GL_FLOAT : GLES20.GL_UNSIGNED_BYTE);
        doCreateGLTexture();
    }

    public BaseTexture(TextureManager manager, int width, int height, int components, ByteBuffer data, int filter) {
        super(manager, filter);
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(data, "data");
        setTarget(GLES20.GL_TEXTURE_2D);
        setWidth(width);
        setHeight(height);
        setComponents(components);
        setDataType(GLES20.GL_UNSIGNED_BYTE);
        this.data = data;
        if (components == 1) {
            // One or two components start as GL_R8 or GL_RG8, which doCreateGLTexture narrows to
            // GL_RED or GL_RG for the upload.
            this.pixelFormat = GLES30.GL_R8;
        } else if (components == 2) {
            this.pixelFormat = GLES30.GL_RG8;
        } else if (components == 3) {
            this.pixelFormat = GLES20.GL_RGB;
        } else if (components == 4) {
            this.pixelFormat = GLES20.GL_RGBA;
        } else {
            throw new IllegalArgumentException(Intrinsics.stringPlus("Wrong components number = ", Integer.valueOf(components)));
        }
        // The buffer is uploaded at once, so it must hold at least width * height * components
        // bytes.
        doCreateGLTexture();
    }
}
