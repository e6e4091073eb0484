/*
 * Builds and owns a set of shared renderer assets: one sky texture atlas, two sprite trees and six
 * single bitmaps, all gathered as children of one ParentTask. load creates each asset, adds it to
 * that parent task and stores it in its field through a setter, then returns the parent task for
 * the caller to run. Each getter throws an uninitialized-property exception until load or its
 * setter has filled the field. dispose frees the assets only when the stored task reports success,
 * then clears the task so load may run again.
 */
package app.core.textures;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.BitmapDisplayObject;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.RendererObject;
import rs.lib.mp.display.SpriteTreeDiskLoadTask;
import rs.lib.mp.display.TextureAtlasLoadTask;
import rs.lib.mp.display.TextureFactory;

import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;

public final class CoreTexturesRepo {
    /**
     * Non-null from the end of a load until a dispose that finds the task successful; load uses it
     * to refuse a second load.
     */
    private ParentTask loadTask;
    public RendererObject aircraftsTask;
    public RendererObject landscapeShareTask;
    public BitmapDisplayObject overcastTextureTask;
    public BitmapDisplayObject rainTextureTask;
    public BitmapDisplayObject rainbowTextureTask;
    public TextureAtlasLoadTask skyAtlasTask;
    public BitmapDisplayObject snowTextureTask;
    public BitmapDisplayObject starTextureTask;
    public BitmapDisplayObject waveTextureTask;

    /**
     * Throws IllegalStateException when a load task is already held, including one from a load
     * whose task never succeeded, because dispose clears the field only on success. Each asset is
     * stored in its field before the parent task is returned, so the getters return objects at
     * once, whether or not they have finished loading.
     */
    public final ParentTask load(Renderer renderer) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        if (this.loadTask != null) {
            throw new IllegalStateException("loadTask is not null");
        }
        ParentTask repoTask = new ParentTask();
        repoTask.setName("YCoreTextureRepo");
        // stringPlus concatenates its two arguments, so this path is "landscape/sky/sky"; the
        // other paths are built the same way from "landscape/sky" or "landscape/share".
        TextureAtlasLoadTask skyAtlasTask = new TextureAtlasLoadTask(renderer, Intrinsics.stringPlus("landscape/sky", "/sky"), 4);
        repoTask.add(skyAtlasTask);
        setSkyAtlasTask(skyAtlasTask);
        SpriteTreeDiskLoadTask landscapeShareTask = new SpriteTreeDiskLoadTask(renderer, Intrinsics.stringPlus("landscape/share", "/landscape_share"), 4);
        repoTask.add(landscapeShareTask);
        setLandscapeShareTask(landscapeShareTask);
        SpriteTreeDiskLoadTask aircraftsTask = new SpriteTreeDiskLoadTask(renderer, Intrinsics.stringPlus("landscape/share", "/aircrafts"), 4);
        repoTask.add(aircraftsTask);
        setAircraftsTask(aircraftsTask);
        // This is the TextureFactory from rs.lib.mp.display, not the app.graphics TextureFactory
        // of the same name.
        TextureFactory textureLoader = TextureFactory.INSTANCE;
        BitmapDisplayObject overcastTexture = textureLoader.createFromPath(renderer, Intrinsics.stringPlus("landscape/sky", "/oc1.png"));
        // Each bitmap gets its own filter value right after creation, before it joins repoTask.
        overcastTexture.setFilter(34);
        repoTask.add(overcastTexture);
        setOvercastTexture(overcastTexture);
        BitmapDisplayObject starTexture = textureLoader.createFromPath(renderer, Intrinsics.stringPlus("landscape/sky", "/star.png"));
        starTexture.setFilter(2);
        repoTask.add(starTexture);
        setStarTexture(starTexture);
        BitmapDisplayObject waveTexture = textureLoader.createFromPath(renderer, Intrinsics.stringPlus("landscape/share", "/wave.png"));
        waveTexture.setFilter(4);
        repoTask.add(waveTexture);
        setWaveTexture(waveTexture);
        BitmapDisplayObject rainTexture = textureLoader.createFromPath(renderer, Intrinsics.stringPlus("landscape/sky", "/rain.png"));
        rainTexture.setFilter(2);
        repoTask.add(rainTexture);
        setRainTexture(rainTexture);
        BitmapDisplayObject snowTexture = textureLoader.createFromPath(renderer, Intrinsics.stringPlus("landscape/sky", "/snow.png"));
        snowTexture.setFilter(2);
        repoTask.add(snowTexture);
        setSnowTexture(snowTexture);
        BitmapDisplayObject rainbowTexture = textureLoader.createFromPath(renderer, Intrinsics.stringPlus("landscape/sky", "/rainbow_gradient.png"));
        rainbowTexture.setFilter(4);
        repoTask.add(rainbowTexture);
        setRainbowTexture(rainbowTexture);
        // Assigned only after every child has been added; if a constructor above throws, loadTask
        // stays null and load can be retried, though fields set earlier keep their objects.
        this.loadTask = repoTask;
        return repoTask;
    }

    /**
     * Same as load, with the same once-only rule.
     */
    public final ParentTask createLoadTask(Renderer renderer) {
        return load(renderer);
    }

    /**
     * Does nothing when load never ran or its task has not succeeded, for example while it is
     * still running or after it failed; loadTask then stays set, and a later load throws.
     */
    public final void dispose() {
        Task2 task = this.loadTask;

        boolean isSuccess;
        if (task == null) {
            isSuccess = false;
        } else {
            isSuccess = task.isSuccess();
        }
        if (isSuccess) {
            // For each bitmap the underlying texture is disposed first, then the display object;
            // the atlas and both sprite trees get a single dispose call.
            getSkyAtlasTask().dispose();
            getOvercastTexture().getTexture().dispose();
            getOvercastTexture().dispose();
            getStarTexture().getTexture().dispose();
            getStarTexture().dispose();
            getWaveTexture().getTexture().dispose();
            getWaveTexture().dispose();
            getRainTexture().getTexture().dispose();
            getRainTexture().dispose();
            getSnowTexture().getTexture().dispose();
            getSnowTexture().dispose();
            getLandscapeShareTask().dispose();
            getAircraftsTask().dispose();
            getRainbowTexture().getTexture().dispose();
            getRainbowTexture().dispose();
            // Non-null here because isSuccess was read from it; clearing it afterwards lets load
            // be called again.
            Task2 currentTask = this.loadTask;
            if (currentTask != null) {
                currentTask.dispose();
            }
            this.loadTask = null;
        }
    }

    /**
     * Every getter below follows the same rule: it returns the field, or throws an
     * uninitialized-property exception naming the field if nothing has been stored yet.
     */
    public final RendererObject getAircraftsTask() {
        RendererObject rendererObject = this.aircraftsTask;
        if (rendererObject != null) {
            return rendererObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("aircraftsTask");
        throw null;
    }

    public final RendererObject getLandscapeShareTask() {
        RendererObject rendererObject = this.landscapeShareTask;
        if (rendererObject != null) {
            return rendererObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("landscapeShareTask");
        throw null;
    }

    public final BitmapDisplayObject getOvercastTexture() {
        BitmapDisplayObject bitmapDisplayObject = this.overcastTextureTask;
        if (bitmapDisplayObject != null) {
            return bitmapDisplayObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("overcastTextureTask");
        throw null;
    }

    public final BitmapDisplayObject getRainTexture() {
        BitmapDisplayObject bitmapDisplayObject = this.rainTextureTask;
        if (bitmapDisplayObject != null) {
            return bitmapDisplayObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rainTextureTask");
        throw null;
    }

    public final BitmapDisplayObject getRainbowTexture() {
        BitmapDisplayObject bitmapDisplayObject = this.rainbowTextureTask;
        if (bitmapDisplayObject != null) {
            return bitmapDisplayObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rainbowTextureTask");
        throw null;
    }

    /**
     * The shared landscape sprite tree task (birds, balloons, smoke...).
     */
    public final SpriteTreeDiskLoadTask getDefaultSet() {
        // The cast holds for the object stored by load; if setLandscapeShareTask was given some
        // other RendererObject, this throws ClassCastException.
        return (SpriteTreeDiskLoadTask) getLandscapeShareTask();
    }

    /**
     * getSpriteTreeTask and getSpriteTreeHolder both return the same object as getDefaultSet.
     */
    public final SpriteTreeDiskLoadTask getSpriteTreeTask() {
        return getDefaultSet();
    }

    public final SpriteTreeDiskLoadTask getSpriteTreeHolder() {
        return getDefaultSet();
    }

    /**
     * getAtlasTask and getSkyTextures both return the sky atlas task.
     */
    public final TextureAtlasLoadTask getAtlasTask() {
        return getSkyAtlasTask();
    }

    public final TextureAtlasLoadTask getSkyTextures() {
        return getSkyAtlasTask();
    }

    /**
     * Returns the single overcast bitmap, not an atlas.
     */
    public final BitmapDisplayObject getCloudTextures() {
        return getOvercastTexture();
    }

    public final TextureAtlasLoadTask getSkyAtlasTask() {
        TextureAtlasLoadTask textureAtlasLoadTask = this.skyAtlasTask;
        if (textureAtlasLoadTask != null) {
            return textureAtlasLoadTask;
        }
        Intrinsics.throwUninitializedPropertyAccessException("skyAtlasTask");
        throw null;
    }

    public final BitmapDisplayObject getSnowTexture() {
        BitmapDisplayObject bitmapDisplayObject = this.snowTextureTask;
        if (bitmapDisplayObject != null) {
            return bitmapDisplayObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("snowTextureTask");
        throw null;
    }

    public final BitmapDisplayObject getStarTexture() {
        BitmapDisplayObject bitmapDisplayObject = this.starTextureTask;
        if (bitmapDisplayObject != null) {
            return bitmapDisplayObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("starTextureTask");
        throw null;
    }

    public final BitmapDisplayObject getWaveTexture() {
        BitmapDisplayObject bitmapDisplayObject = this.waveTextureTask;
        if (bitmapDisplayObject != null) {
            return bitmapDisplayObject;
        }
        Intrinsics.throwUninitializedPropertyAccessException("waveTextureTask");
        throw null;
    }

    /**
     * Every setter rejects null, and can replace an object after load; dispose then frees the
     * replacement rather than the object load created.
     */
    public final void setAircraftsTask(RendererObject rendererObject) {
        Intrinsics.checkNotNullParameter(rendererObject, "<set-?>");
        this.aircraftsTask = rendererObject;
    }

    public final void setLandscapeShareTask(RendererObject rendererObject) {
        Intrinsics.checkNotNullParameter(rendererObject, "<set-?>");
        this.landscapeShareTask = rendererObject;
    }

    public final void setOvercastTexture(BitmapDisplayObject bitmapDisplayObject) {
        Intrinsics.checkNotNullParameter(bitmapDisplayObject, "<set-?>");
        this.overcastTextureTask = bitmapDisplayObject;
    }

    public final void setRainTexture(BitmapDisplayObject bitmapDisplayObject) {
        Intrinsics.checkNotNullParameter(bitmapDisplayObject, "<set-?>");
        this.rainTextureTask = bitmapDisplayObject;
    }

    public final void setRainbowTexture(BitmapDisplayObject bitmapDisplayObject) {
        Intrinsics.checkNotNullParameter(bitmapDisplayObject, "<set-?>");
        this.rainbowTextureTask = bitmapDisplayObject;
    }

    public final void setSkyAtlasTask(TextureAtlasLoadTask textureAtlasLoadTask) {
        Intrinsics.checkNotNullParameter(textureAtlasLoadTask, "<set-?>");
        this.skyAtlasTask = textureAtlasLoadTask;
    }

    public final void setSnowTexture(BitmapDisplayObject bitmapDisplayObject) {
        Intrinsics.checkNotNullParameter(bitmapDisplayObject, "<set-?>");
        this.snowTextureTask = bitmapDisplayObject;
    }

    public final void setStarTexture(BitmapDisplayObject bitmapDisplayObject) {
        Intrinsics.checkNotNullParameter(bitmapDisplayObject, "<set-?>");
        this.starTextureTask = bitmapDisplayObject;
    }

    public final void setWaveTexture(BitmapDisplayObject bitmapDisplayObject) {
        Intrinsics.checkNotNullParameter(bitmapDisplayObject, "<set-?>");
        this.waveTextureTask = bitmapDisplayObject;
    }
}
