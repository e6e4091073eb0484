/*
 * Makes a texture whose pixels come from a BitmapData. The bitmap is supplied directly, converted
 * from an Android Bitmap, or delivered later by a load task built from a path or resource locator.
 * setBitmap adopts the bitmap's size, format and pixels, marks the texture ready, registers it and
 * dispatches onReload. createGLTexture waits until it is ready, uploads through BaseTexture, then
 * releases the CPU-side bitmap. That release posts a task that returns the bitmap to the
 * BitmapManager by path or resource id, or through bitmap.release(name) when neither path nor
 * locator is set. Because the bitmap is dropped after each upload, another upload needs another
 * setBitmap.
 */
package app.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.resource.AndroidResourceLocator;
import rs.lib.android.bitmap.BitmapData;
import rs.lib.android.bitmap.BitmapManager;
import rs.lib.android.bitmap.TextureUtil;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.Debug2;
import rs.lib.mp.display.TextureManager;
import rs.lib.mp.device2.AssetPath;
import rs.lib.mp.device2.PlatformBase;

public class BitmapTexture extends BaseTexture {
    /**
     * Held only until the upload; releaseBitmap clears it.
     */
    private BitmapData bitmap;
    /**
     * Set by setBitmap and not cleared by releaseBitmap.
     */
    private boolean isReadyToCreateGlTexture;
    /**
     * Together with resourceLocator, chooses how ReleaseBitmapTask gives the bitmap back. Both are
     * null for bitmaps supplied directly.
     */
    private String path;
    private PlatformBase resourceLocator;

    @Override
    public boolean isBitmap() {
        return true;
    }

    @Override
    public boolean createGLTexture() {
        if (isLoaded()) {
            return true;
        }
        if (!this.isReadyToCreateGlTexture) {
            // Returns false while the bitmap has not arrived yet, so the upload is simply retried
            // by a later call.
            return false;
        }
        // The ready flag outlives releaseBitmap, so a call after a release that is not yet loaded
        // ends here. The crash keys are set before the throw so the report carries the path, name
        // and locator.
        if (this.bitmap == null || getData() == null) {
            CrashReporter.Companion companion = CrashReporter.Companion;
            CrashReporter.setString("path", this.path);
            CrashReporter.setString("name", getName());
            CrashReporter.setString("resource", String.valueOf(this.resourceLocator));
            throw new NullPointerException("bitmap is null");
        }
        if (Debug2.enabled) {
            Logger.logInfo("buildGlTextureFromRsBitmap(), path=" + this.path + ", texture.filter=" + getFilter() + ", name=" + getName());
        }
        boolean created = super.createGLTexture();
        // The CPU copy is released straight after the upload.
        releaseBitmap();
        return created;
    }

    @Override
    public void dispose() {
        // A second dispose is logged and otherwise ignored.
        if (isDisposed()) {
            Logger.logSevere(Intrinsics.stringPlus("texture is already disposed, skipped, path=", this.path));
        } else {
            releaseBitmap();
            super.dispose();
        }
    }

    public final void releaseBitmap() {
        // The bitmap is read into a local before setBitmap(null), so the posted task still
        // receives it along with the current path and locator.
        setData(null);
        BitmapData bitmap = this.bitmap;
        setBitmap(null);
        // The release is posted, not run here, so the bitmap is returned later on that queue.
        PlatformKt.getPlatformFactoryAlt().post(new ReleaseBitmapTask(bitmap, this.path, this.resourceLocator));
    }

    public final void selectAndroidBitmap(Bitmap androidBitmap) {
        Intrinsics.checkNotNullParameter(androidBitmap, "androidBitmap");
        String name = getName();
        if (name != null) {
            // Requires a name, and throws IllegalStateException otherwise. Clearing the path and
            // locator makes the later release go through bitmap.release(name).
            BitmapData bitmapData = TextureUtil.toBitmapData(androidBitmap, name, 0, 4, null);
            setBitmap(bitmapData);
            this.path = null;
            this.resourceLocator = null;
            return;
        }
        throw new IllegalStateException("Required value was null.");
    }

    public final void setBitmap(BitmapData bitmap) {
        this.bitmap = bitmap;
        if (bitmap == null) {
            return;
        }
        setWidth(bitmap.width);
        setHeight(bitmap.height);
        // originalHeight stores the bitmap's own row count before any extraHeight is applied.
        setOriginalHeight(getHeight());
        BitmapData.Format format = bitmap.format;
        // Other formats leave the pixel format and component count as they were. GL_LUMINANCE is
        // uploaded as is, because doCreateGLTexture does not narrow it.
        switch (format) {
            case RGBA:
                setPixelFormat(GLES20.GL_RGBA);
                setComponents(4);
                break;
            case GRAYSCALE:
                setPixelFormat(GLES20.GL_LUMINANCE);
                setComponents(1);
                break;
        }
        setData(bitmap.getPixels());
        this.isReadyToCreateGlTexture = true;
        // A taller extraHeight grows the texture. For a bitmap 100 rows tall with extraHeight 128,
        // the height becomes 128, and the 100 rows are uploaded at the top.
        if (getExtraHeight() > getHeight()) {
            setHeight(getExtraHeight());
        }
        // An extraHeight from 1 up to originalHeight - 1 is raised to originalHeight and reported.
        // With extraHeight 64 and a 100-row bitmap, extraHeight becomes 100. The values -1 and 0
        // skip this.
        if (getExtraHeight() < getOriginalHeight() && 1 <= getExtraHeight()) {
            setExtraHeight(getOriginalHeight());
            CrashReporter.Companion companion = CrashReporter.Companion;
            CrashReporter.setInt("height", getHeight());
            CrashReporter.setInt("extraHeight", getExtraHeight());
            companion.logException(new IllegalStateException("extraHeight < height"));
        }
        if (!isRegistered()) {
            getTextureManager().registerTexture(this);
            setRegistered(true);
        }
        // onReload fires on every non-null bitmap, including each reload through a load task.
        getOnReload().dispatch(null);
    }

    public final void setReadyToCreateGlTexture(boolean isReadyToCreateGlTexture) {
        this.isReadyToCreateGlTexture = isReadyToCreateGlTexture;
    }

    public final void setRsBitmap(BitmapData source, String path) {
        Intrinsics.checkNotNullParameter(source, "source");
        // Path-based bitmaps must name their path, so that the release can call
        // BitmapManager.releasePath.
        if (path != null) {
            this.path = path;
            this.resourceLocator = null;
            setBitmap(source);
            return;
        }
        throw new IllegalStateException("path is null");
    }

    public final void setRsBitmapAndResetPath(BitmapData buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // Clearing both source fields routes the later release through bitmap.release with the
        // texture's name.
        this.path = null;
        this.resourceLocator = null;
        setBitmap(buffer);
    }

    public final BitmapData getBitmap() {
        return this.bitmap;
    }

    public final String getPath() {
        return this.path;
    }

    public final PlatformBase getResourceLocator() {
        return this.resourceLocator;
    }

    public final boolean isReadyToCreateGlTexture() {
        return this.isReadyToCreateGlTexture;
    }

    /**
     * A texture whose bitmap comes later, from the load task its builder makes.
     */
    public BitmapTexture(TextureManager manager, int filter) {
        super(manager, filter);
        Intrinsics.checkNotNullParameter(manager, "manager");
    }

    public BitmapTexture(TextureManager manager, BitmapData source, int filter) {
        super(manager, filter);
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(source, "source");
        setBitmap(source);
    }

    public BitmapTexture(TextureManager manager, String path, int filter, int extraHeight) {
        super(manager, filter);
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        // The renderer's name is part of the texture name, so the same path shows up separately
        // for each renderer.
        setName(path + ", renderer=" + getTextureManager().getRenderer().name);
        setExtraHeight(extraHeight);
        // The factory receives this texture, so its load task can deliver the bitmap later through
        // setRsBitmap or setBitmap.
        setLoadTaskBuilder(new BitmapTextureLoadTask.BitmapTextureLoadTaskFactory(this));
    }

    // Default-argument constructor: bit 8 of the mask leaves extraHeight at -1.
    public BitmapTexture(TextureManager manager, String path, int filter, int extraHeight, int mask, DefaultConstructorMarker marker) {
        this(manager, path, filter, (mask & 8) != 0 ? -1 : extraHeight);
    }

    public BitmapTexture(TextureManager manager, Bitmap bitmap, int filter) {
        super(manager, filter);
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        selectAndroidBitmap(bitmap);
    }

    public BitmapTexture(TextureManager manager, PlatformBase locator, int filter, int extraHeight) {
        super(manager, filter);
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(locator, "locator");
        // The locator chooses the release route: an AssetPath is released by its path, and an
        // AndroidResourceLocator by its resource id.
        this.resourceLocator = locator;
        setExtraHeight(extraHeight);
        setLoadTaskBuilder(new BitmapTextureLoadTask.BitmapTextureLoadTaskFactory(this));
    }

    /**
     * Runs on the posted queue; it returns the bitmap to whichever source owns it, using the path
     * and locator present when it was posted.
     */
    private final class ReleaseBitmapTask extends Lambda<Unit> implements Function0<Unit> {
        private final BitmapData bitmap;
        private final String path;
        private final PlatformBase resourceLocator;

        public ReleaseBitmapTask(BitmapData bitmap, String path, PlatformBase resourceLocator) {
            super(0);
            this.bitmap = bitmap;
            this.path = path;
            this.resourceLocator = resourceLocator;
        }

        @Override
        public Unit invoke() {
            doRelease();
            return Unit.INSTANCE;
        }

        public final void doRelease() {
            BitmapData bitmap = this.bitmap;
            // A null bitmap means nothing was held, and nothing is released.
            if (bitmap != null) {
                PlatformBase resourceLocator = this.resourceLocator;
                if (this.path == null && resourceLocator == null) {
                    String name = BitmapTexture.this.getName();
                    if (name != null) {
                        bitmap.release(name);
                    } else {
                        throw new IllegalStateException("Required value was null.");
                    }
                } else {
                    String path = this.path;
                    if (path != null) {
                        // A path takes precedence over a locator when both are set.
                        BitmapManager.instance.releasePath(path);
                        return;
                    }
                    if (resourceLocator == null) {
                        throw new IllegalStateException("Unexpected input, path=" + path + ", resource=" + resourceLocator);
                    } else if (resourceLocator instanceof AssetPath) {
                        BitmapManager.instance.releasePath(((AssetPath) resourceLocator).getPath());
                    } else if (resourceLocator instanceof AndroidResourceLocator) {
                        BitmapManager.instance.releaseResource(((AndroidResourceLocator) resourceLocator).getResourceId());
                    } else {
                        // Locators other than AssetPath and AndroidResourceLocator throw when
                        // released.
                        throw new IllegalStateException("Unexpected locator");
                    }
                }
            }
        }
    }
}
