/*
 * Base for GPU textures: holds the GL id (-1 until loaded), size, filter bit flags, and a target
 * and data type taken from GlApi at construction. Subclasses create, resize and release the GL
 * data. bind selects texture unit texture0+index, binds the id and, when mipmaps were flagged as
 * needed and the filter includes FILTER_MIPMAPS, generates them once. dispose runs the subclass
 * hook, marks the texture disposed and removes it from its TextureManager.
 */
package rs.lib.mp.display;

import rs.lib.mp.gl.GlApi;

public abstract class Texture {
    public static final int DATATYPE_FLOAT = 0x00000002;
    public static final int DATATYPE_HALF_FLOAT = 0x00000001;
    public static final int DATATYPE_BYTE = 0x00000000;
    /**
     * Filter flags are single bits and can be ORed together. Example: FILTER_BILINEAR |
     * FILTER_MIPMAPS is 0x0A, which makes bind test positive for mipmaps.
     */
    public static final int FILTER_ANISOTROPY = 1 << 4; // 0x10;
    public static final int FILTER_BILINEAR = 1 << 1; // 0x02;
    public static final int FILTER_MIPMAPS = 1 << 3; // 0x08;
    public static final int FILTER_NEAREST = 1; // 0x01;
    public static final int FILTER_REPEAT = 1 << 5; // 0x20;
    public static final int FILTER_TRILINEAR = 1 << 2; // 0x04;
    public static final Companion Companion = new Companion();
    
    private final TextureManager textureManager;
    private String name;
    
    private int id;
    private int width;
    private int height;
    private int originalHeight;
    private int components;
    private int filter;
    private int target;
    private int dataType;
    
    private boolean isRegistered;
    private boolean isDisposed;
    private boolean requireMipmapsGeneration;
    
    private float hackScale;
    private int dpiId;
    private int sampleSize;
    
    public Texture(TextureManager textureManager, int filter) {
        this.textureManager = textureManager;
        // An id of -1 means no GL texture yet; isLoaded tests id >= 0. Sizes stay -1 until a
        // subclass sets them.
        id = -1;
        width = -1;
        height = -1;
        originalHeight = -1;
        this.filter = filter;
        hackScale = 1;

        dpiId = -1;
        sampleSize = 1;
        // Target and data type default to 2D and unsigned byte as reported by GlApi; subclasses
        // may change them through the protected setters.
        GlApi gl = GlApi.INSTANCE;
        target = gl.getTexture2d();
        dataType = gl.getUnsignedByteType();
    }

    public void dispose() {
        // The subclass hook runs first, then the texture is flagged and taken off the manager's
        // list; unregisterTexture calls the thread controller's assertThread before anything else.
        doDispose();
        isDisposed = true;
        this.textureManager.unregisterTexture(this);
    }

    public final void bind(int index) {
        GlApi gl = GlApi.INSTANCE;
        // The unit is an offset from texture0. Example: bind(2) activates texture0+2.
        gl.activeTexture(gl.getTexture0() + index);
        gl.bindTexture(this.target, id);
        // Mipmaps are built on the first bind after the flag is set, then the flag is cleared;
        // without FILTER_MIPMAPS in the filter the flag stays set.
        if (requireMipmapsGeneration && (filter & FILTER_MIPMAPS) != 0) {
            gl.generateMipmap(this.target);
            requireMipmapsGeneration = false;
        }
    }

    public abstract boolean createGLTexture();

    public abstract void check();

    public abstract void resize(int width, int height);

    protected void doDispose() {
    }

    public abstract void release();

    public abstract int getMemoryConsumptionGPU();

    /**
     * Subclasses backed by a bitmap override this to return true.
     */
    public boolean isBitmap() {
        return false;
    }

    public final boolean isDisposed() {
        return isDisposed;
    }
    
    protected final void setDisposed(boolean value) {
        isDisposed = value;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int value) {
        id = value;
    }

    public final int getWidth() {
        return width;
    }

    protected final void setWidth(int value) {
        width = value;
    }

    public final int getHeight() {
        return height;
    }

    protected final void setHeight(int value) {
        height = value;
    }

    public final int getOriginalHeight() {
        return originalHeight;
    }

    public final void setOriginalHeight(int value) {
        originalHeight = value;
    }

    public final int getComponents() {
        return components;
    }

    public final void setComponents(int value) {
        components = value;
    }

    public final int getFilter() {
        return filter;
    }

    protected final void setFilter(int value) {
        filter = value;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String value) {
        name = value;
    }

    protected final int getTarget() {
        return target;
    }

    protected final void setTarget(int value) {
        target = value;
    }

    protected final int getDataType() {
        return dataType;
    }

    protected final void setDataType(int value) {
        dataType = value;
    }

    protected final boolean isRegistered() {
        return isRegistered;
    }

    protected final void setRegistered(boolean value) {
        isRegistered = value;
    }

    protected final boolean getRequireMipmapsGeneration() {
        return requireMipmapsGeneration;
    }

    protected final void setRequireMipmapsGeneration(boolean value) {
        requireMipmapsGeneration = value;
    }

    public final float getHackScale() {
        return hackScale;
    }

    public final void setHackScale(float value) {
        hackScale = value;
    }

    public final int getDpiId() {
        return dpiId;
    }

    public final void setDpiId(int value) {
        dpiId = value;
    }

    public final int getSampleSize() {
        return sampleSize;
    }

    public final void setSampleSize(int value) {
        sampleSize = value;
    }

    public final void unbind(int index) {
        GlApi gl = GlApi.INSTANCE;
        gl.activeTexture(gl.getTexture0() + index);
        // Binding id 0 to the same unit and target detaches this texture from it.
        gl.bindTexture(this.target, 0);
    }

    public final TextureManager getTextureManager() {
        return this.textureManager;
    }

    public final boolean isLoaded() {
        return id >= 0;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
