/*
 * Keeps a layer of drifting cloud sprites whose number follows a primary and a secondary density,
 * and blends between the two by fading a subset of the clouds. Each setter stores its value, sets
 * one of cloudsDirty, alphaDirty or lightDirty to false and calls invalidate. doValidate then runs
 * the matching work and sets that flag back to true, so true means the work is done. Cloud
 * instances stay in cloudPool for reuse, with the ones in use kept at its front. clouds lists the
 * clouds on the layer and activeClouds the ones whose alpha follows cloudAlpha, while tick moves
 * every cloud sideways by its pseudo depth.
 */
package app.sky.cloud.drift;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.FloatRange;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.layout.box.Box;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.strings.IndexSequence;
import rs.lib.mp.time.TimeFormat;

public final class ClassicCloudField extends Box {
    public static final Companion companion = new Companion(null);

    private final TextureAtlas atlas;
    private final String texturePrefix;
    /**
     * Clouds currently on cloudLayer; removeCloud and acquireCloud keep this set equal to the
     * front of cloudPool.
     */
    private ArrayList<Cloud> clouds;
    /**
     * Every cloud created so far; entries from index clouds.size() onward are free for reuse.
     */
    private ArrayList<Cloud> cloudPool;
    private float cloudAlpha;
    private boolean alphaDirty;
    private boolean cloudsDirty;
    /**
     * Clouds whose alpha follows cloudAlpha; updateClouds sizes this list to the difference
     * between the primary and secondary counts.
     */
    private ArrayList<Cloud> activeClouds;
    /**
     * The primary count comes from density with bottomInset, the secondary one from
     * secondaryDensity with topInset.
     */
    private float density;
    private float bottomInset;
    private float secondaryDensity;
    private float topInset;
    /**
     * Units per second at scale 1; a negative value moves clouds toward smaller x.
     */
    private float speed;
    private final IndexSequence random;
    /**
     * Added to the field height to give the cloud layer height in setSize.
     */
    private final float extraHeight;
    private float pseudoZScale;
    private final float[] colorTransform;
    private final Box cloudLayer;
    private final CloudSpawner ticker;
    private boolean initialized;
    private boolean lightDirty;
    /**
     * Counts from the last updateClouds pass; a change in either one triggers a rebuild, and which
     * one is larger picks the fade direction in applyAlpha.
     */
    private int densityCount;
    private int secondaryCount;
    private FloatRange pseudoZRange;

    public ClassicCloudField(TextureAtlas atlas, String textureNamePrefix, int cloudCount) {
        this.atlas = atlas;
        this.texturePrefix = textureNamePrefix;
        this.clouds = new ArrayList<>();
        this.cloudPool = new ArrayList<>();
        this.cloudAlpha = 1.0F;
        this.activeClouds = new ArrayList<>();
        this.density = 0.5F;
        this.secondaryDensity = 0.5F;
        this.speed = -12.0F;
        this.random = new IndexSequence(cloudCount, cloudCount, cloudCount);
        this.extraHeight = 400.0F;
        this.pseudoZScale = 1.0F;
        this.colorTransform = ColorTransformUtil.create();
        name = "ClassicCloudField";
        this.cloudLayer = new Box();
        addChild(this.cloudLayer);
        // Default depth range; each new cloud gets a uniform pseudo depth from it.
        this.pseudoZRange = new FloatRange(1000.0F, 2.0E4F);
        this.ticker = new CloudSpawner(this);
    }

    /**
     * Adds the cloud to the cloud layer and to the list of clouds.
     * */
    private void addCloud(Cloud cloud) {
        cloudLayer.addChild(cloud);
        clouds.add(cloud);
    }

    /**
     * Does nothing unless a count changed, then works through the steps in order: drop fully
     * opaque clouds from the active set, trim clouds above the larger count, place new clouds, and
     * fill the active set up to the difference.
     */
    private void updateClouds() {
        // Example: width 1000, layer height 1400, bottomInset 10 and density 0.75 give 1000 * 1390
        // / 20000 * 0.75 = 52.125, truncated to 52.
        int densityCount = computeCloudCount(this.density, cloudLayer.getHeight() - this.bottomInset);
        int secondaryCount = computeCloudCount(this.secondaryDensity, cloudLayer.getHeight() - this.topInset);
        if (this.densityCount != densityCount || this.secondaryCount != secondaryCount) {
            this.densityCount = densityCount;
            this.secondaryCount = secondaryCount;
            int maxCount = Math.max(densityCount, secondaryCount);
            int midCount = Math.min(densityCount, secondaryCount);
            int i = 0;
            int size = activeClouds.size();

            int idx;
            // idx is the number of clouds that fade, e.g. counts 52 and 10 give 42; active clouds
            // at alpha exactly 1 leave the set so it can be refilled below.
            for(idx = maxCount - midCount; i < size; ++i) {
                Cloud item = activeClouds.get(i);
                if (item == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                if (!clouds.contains(item)) {
                    throw new IllegalStateException("cloud is missing in myClouds");
                }

                if (item.getAlpha() == 1.0f) {
                    activeClouds.remove(i);
                    // Step back because remove shifted the next item into slot i.
                    --i;
                    --size;
                }
            }

            // Excess beyond the larger count; active clouds go first, from the end of that list,
            // and get alpha 1 back so a reused instance starts opaque.
            int removedCount = Math.max(0, clouds.size() - maxCount);
            i = 0;

            for(size = activeClouds.size(); i < size && removedCount != 0; ++i) {
                Cloud removed = activeClouds.remove(activeClouds.size() - 1);
                if (removed == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                if (!clouds.contains(removed)) {
                    throw new RuntimeException("cloud is missing in myClouds");
                }

                removeCloud(removed);
                --removedCount;
                removed.setAlpha(1.0F);
            }

            if (removedCount > clouds.size()) {
                throw new RuntimeException("Unexpected removeCount=" + removedCount + ", myClouds.size()=" + clouds.size());
            }

            i = 0;

            // Whatever excess remains is taken from the end of clouds.
            for(size = removedCount; i < size; ++i) {
                removeCloud(clouds.get(clouds.size() - 1));
            }

            float yMargin;
            // New clouds keep clear of the inset that belongs to the larger count.
            if (this.densityCount > this.secondaryCount) {
                yMargin = this.bottomInset;
            } else {
                yMargin = this.topInset;
            }

            if (maxCount > clouds.size()) {
                i = 0;

                for(size = maxCount - clouds.size(); i < size; ++i) {
                    Cloud cloud = this.obtainCloud();
                    this.addCloud(cloud);
                    // x spans the field width plus one cloud width on each side, centred on 0; y
                    // lies between -layerHeight and -(yMargin + cloud height).
                    float x = -cloud.getWidth() + (this.getWidth() + cloud.getWidth() * 2.0f) * Random.Default.nextFloat() - this.getWidth() / 2.0f;
                    float y = -yMargin - cloud.getHeight() - (this.cloudLayer.getHeight() - yMargin - cloud.getHeight()) * Random.Default.nextFloat();
                    cloud.setX(x);
                    cloud.setY(y);
                    // New clouds fill the active set first, until it holds idx entries.
                    if (this.activeClouds.size() < idx) {
                        this.activeClouds.add(cloud);
                    }
                }
            }

            if (this.activeClouds.size() < idx) {
                i = 0;

                // Each missing slot is filled by scanning clouds from a random start, wrapping
                // around, and taking the first cloud not yet active.
                for(size = idx - this.activeClouds.size(); i < size; ++i) {
                    int offset = (int)((float)this.clouds.size() * Random.Default.nextFloat());
                    int loopCount = this.clouds.size();

                    for(int step = 0; step < loopCount; ++step) {
                        Cloud cloud = this.clouds.get((step + offset) % loopCount);
                        if (!this.activeClouds.contains(cloud)) {
                            this.activeClouds.add(cloud);
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Removes all clouds from the cloud layer and from the list of clouds.
     * */
    private void removeAllClouds() {
        // The count is fixed beforehand because removeCloud shrinks clouds, so index 0 is always
        // taken.
        int i = 0;

        for(int count = clouds.size(); i < count; ++i) {
            Cloud first = this.clouds.get(0);
            this.removeCloud(first);
        }

        // Zeroed counts make the next updateClouds see a change and build from scratch.
        this.activeClouds.clear();
        this.densityCount = 0;
        this.secondaryCount = 0;
    }

    /**
     * Truncates width * skyHeight / 20000 * density; a zero or NaN density gives 0, and NaN is
     * also logged.
     */
    private int computeCloudCount(float density, float skyHeight) {
        if (density == 0.0F) {
            return 0;
        } else if (Float.isNaN(density)) {
            Logger.logSevere("MaggieCloudField.createClouds(), density is NaN");
            return 0;
        } else {
            return (int) (this.getWidth() * skyHeight / 20000.0f * density);
        }
    }

    /**
     * The texture name is texturePrefix followed by TimeFormat.padNumber of the next index from
     * random.
     */
    private Cloud createCloud() {
        int i = this.random.next();
        String regionName = Intrinsics.stringPlus(this.texturePrefix, TimeFormat.padNumber(i));
        TextureRegion texture = this.atlas.getTextureRegion(regionName);
        return new Cloud(this, texture);
    }

    /**
     * Takes a free cloud from the pool or creates one, then resets its alpha, visibility and depth.
     * */
    private Cloud obtainCloud() {
        Cloud mc = acquireCloud();
        mc.setAlpha(1.0F);
        mc.setVisible(true);
        mc.setPseudoZ(randomPseudoZ());
        return mc;
    }

    /**
     * Uniform in [start, end), e.g. 2000..4500 with a draw of 0.4 gives 3000.
     */
    private float randomPseudoZ() {
        return pseudoZRange.getStart() + Random.Default.nextFloat() * (pseudoZRange.getEnd() - pseudoZRange.getStart());
    }

    /**
     * When the primary count is larger, the active clouds are those that vanish as cloudAlpha
     * rises, so the value is inverted, e.g. 0.25 becomes 0.75. A cloud turning visible again gets
     * colorTransform reapplied.
     */
    private void applyAlpha() {
        float alpha = this.cloudAlpha;
        if (this.secondaryCount < this.densityCount) {
            alpha = 1.0F - alpha;
        }

        int i = 0;

        for(int count = activeClouds.size(); i < count; ++i) {
            Cloud cloud = this.activeClouds.get(i);
            if (cloud == null) {
                throw new IllegalStateException("Required value was null.");
            }

            cloud.setAlpha(alpha);
            if (alpha != 0.0F && !cloud.isVisible()) {
                cloud.setVisible(true);
                cloud.setColorTransform(this.colorTransform);
            }
        }

    }

    /**
     * Expects the cloud in both clouds and cloudPool; it also leaves activeClouds.
     */
    private void removeCloud(Cloud cloud) {
        int indexClouds = clouds.indexOf(cloud);
        clouds.remove(indexClouds);
        int indexPool = cloudPool.indexOf(cloud);
        int last = clouds.size();
        // Move the removed cloud behind the clouds in use, so the pool front mirrors the cloud list
        this.cloudPool.set(indexPool, this.cloudPool.get(last));
        this.cloudPool.set(last, cloud);
        cloudLayer.removeChild(cloud);
        activeClouds.remove(cloud);
    }

    /**
     * The pool keeps the clouds in use in front, so the entry at clouds.size() is the first free one.
     * Creates a new cloud when no free one is left.
     * */
    private Cloud acquireCloud() {
        int i = clouds.size();
        Cloud mc;
        // The free entry is at clouds.size(), so the caller must add the result with addCloud
        // before the next acquire, or the same entry is returned again.
        if (cloudPool.size() > i) {
            mc = cloudPool.get(i);
            mc.setVisible(true);
        }
        else {
            mc = createCloud();
            // Named by its 1-based pool position, e.g. cloud_1 for the first.
            mc.name = Intrinsics.stringPlus("cloud_", cloudPool.size() + 1);
            cloudPool.add(mc);
        }

        mc.setColorTransform(colorTransform);
        return mc;
    }

    /**
     * Clears every cloud and rebuilds, then applies alpha and light; run on the first validation.
     */
    private void totalUpdate() {
        removeAllClouds();
        updateClouds();
        applyAlpha();
        updateLight();
    }

    private void moveCloud(Cloud cloud, float dt) {
        // Example: speed -12, dt 1000 ms and scale 2 move the cloud by -24.
        float delta = speed * (dt / 1000.0F) * scaleForPseudoZ(cloud.getPseudoZ());
        float x = cloud.getX() + delta;
        float xRight = cloud.getX() + cloud.getWidth() + delta;
        float leftEdge = -this.getWidth();
        float rightEdge = this.getWidth();
        // Field x runs from -width/2 to width/2; a cloud fully past the left edge reappears at the
        // right edge, and one past the right edge reappears just left of the left edge.
        if (xRight < leftEdge / 2.0f) {
            x = rightEdge / 2.0f;
        } else if (cloud.getX() + delta > rightEdge / 2.0f) {
            x = -rightEdge / 2.0f - cloud.getWidth();
        }

        if (x != cloud.getX()) {
            cloud.setX(x);
        }
    }

    private void updateLight() {
        int i = 0;

        for(int count = clouds.size(); i < count; ++i) {
            Cloud mc = clouds.get(i);
            mc.setColorTransform(colorTransform);
        }
    }

    @Override
    protected void doDispose() {
        // Resets the ticker, disposes the cloud at the head of clouds unless already disposed,
        // then empties all three lists before the base disposal.
        ticker.reset();
        int i = 0;

        for(int count = clouds.size(); i < count; ++i) {
            Cloud mc = clouds.get(0);
            if (!mc.isDisposed()) {
                mc.dispose();
            }
        }

        cloudPool.clear();
        clouds.clear();
        activeClouds.clear();
        super.doDispose();
    }

    @Override
    protected void doValidate() {
        // The first pass rebuilds everything; later, a cloud rebuild also redoes alpha and light,
        // so alpha runs alone only when it is the only pending request.
        if (!initialized) {
            initialized = true;
            totalUpdate();
        }
        else {
            if (!cloudsDirty) {
                cloudsDirty = true;
                updateClouds();
                applyAlpha();
                updateLight();
            }
            else {
                if (!alphaDirty) {
                    alphaDirty = true;
                    applyAlpha();
                }
            }

            if (!lightDirty) {
                lightDirty = true;
                updateLight();
            }
        }
    }

    public final void setPseudoZScale(float pseudoZ, float scale) {
        // scaleForPseudoZ divides this product by a depth, e.g. 1 and 4000 give scale 2 at depth
        // 2000; existing clouds keep their scale until setPseudoZ is called again.
        this.pseudoZScale = pseudoZ * scale;
    }

    public final CloudSpawner getTicker() {
        return ticker;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final void setSpeed(float value) {
        this.speed = value;
    }

    public final ArrayList<Cloud> getClouds() {
        return clouds;
    }

    public final float[] getColorTransform2() {
        // Returns the array itself; callers write light into it and then call
        // invalidateColorTransform.
        return colorTransform;
    }

    @Override
    public void invalidateColorTransform() {
        // A false lightDirty makes the next doValidate push colorTransform to every cloud.
        lightDirty = false;
        invalidate();
    }

    public final float scaleForPseudoZ(float pseudoZ) {
        // Example: pseudoZScale 4000 and depth 4500 give about 0.89.
        return pseudoZScale / pseudoZ;
    }

    public final void setBottomInset(float value) {
        if (bottomInset == value) return;

        bottomInset = value;
        cloudsDirty = false;
        invalidate();
    }

    public final void setSecondaryDensity(float density) {
        // Values from 0 to 1.5 are accepted, others are logged and ignored; an unchanged value
        // skips invalidation.
        if (density < 0.0F || density > 1.5) {
            Logger.logSevere(Intrinsics.stringPlus("Illegal argument value, density = ", density));
            return;
        }

        if (this.secondaryDensity == density) {
            return;
        }

        this.secondaryDensity = density;
        this.cloudsDirty = false;
        this.invalidate();
    }

    public final void setTopInset(float value) {
        if (topInset == value) return;

        topInset = value;
        cloudsDirty = false;
        invalidate();
    }

    public final void setCloudAlpha(float value) {
        if (cloudAlpha == value) return;

        cloudAlpha = value;
        alphaDirty = false;
        invalidate();
    }

    public final void setPseudoZRange(FloatRange range) {
        if (Intrinsics.areEqual(pseudoZRange, range)) {
            return;
        }

        // No invalidation here: only clouds obtained later use the new range.
        pseudoZRange = range;
    }

    /**
     * dt is in milliseconds, matching the division by 1000 in moveCloud.
     */
    public final void tick(long dt) {
        int i = 0;

        for(int count = clouds.size(); i < count; ++i) {
            Cloud mc = clouds.get(i);
            moveCloud(mc, (float)dt);
        }
    }

    public final void setDensity(float density) {
        if (density < 0.0F || density > 1.5) {
            Logger.logSevere(Intrinsics.stringPlus("Illegal argument value, density = ", density));
            return;
        }

        if (this.density == density) {
            return;
        }

        this.density = density;
        cloudsDirty = false;
        invalidate();
    }

    @Override
    public void setSize(float width, float height) {
        if (MathUtil.isEqual(getWidth(), width) && MathUtil.isEqual(getHeight(), height)) {
            return;
        }

        super.setSize(width, height);
        float skyWidth = width / 2.0f;
        float skyHeight = height + this.extraHeight;
        // This incremental pass runs only when no cloud rebuild is pending.
        if (cloudsDirty) {
            if (Flags.debug && height < 0.0F) {
                CrashReporter.Companion.put("width", width);
                CrashReporter.Companion.put("height", height);
                CrashReporter.Companion.report(new IllegalStateException("height is less than zero"));
            }

            ArrayList<Cloud> offset = new ArrayList<>();
            float yMin = -skyHeight;
            float yDelta = skyHeight - bottomInset;
            int toCreateCount = computeCloudCount(density, yDelta);
            int i = 0;

            int removeCount;
            for(removeCount = clouds.size(); i < removeCount; ++i) {
                Cloud cloud = clouds.get(i);
                // Clouds above the new top, y < -skyHeight, are collected while at least
                // toCreateCount clouds would remain.
                if (offset.size() + toCreateCount < clouds.size() && cloud.getY() < yMin) {
                    offset.add(cloud);
                }
            }

            i = 0;

            for(removeCount = offset.size(); i < removeCount; ++i) {
                Cloud cloud = offset.get(i);
                removeCloud(cloud);
            }

            // New clouds top up to the primary count only; with a layer y of 600 and a new height
            // of 800, yDelta is 200 and y falls in [-1200, -1000).
            if (!Float.isNaN(cloudLayer.getHeight()) && toCreateCount > clouds.size()) {
                i = 0;

                for(removeCount = toCreateCount - clouds.size(); i < removeCount; ++i) {
                    Cloud cloud = obtainCloud();
                    this.addCloud(cloud);
                    float x = -cloud.getWidth() + (width + cloud.getWidth() * 2.0f) * Random.Default.nextFloat() - width / 2.0f;
                    yDelta = height - cloudLayer.getY();
                    if (yDelta <= 0.0F) {
                        Logger.logSevere("yDelta < 0");
                    }

                    float y = yMin + yDelta * Random.Default.nextFloat();
                    cloud.setX(x);
                    cloud.setY(y);
                }
            }
        }

        // Bounds are set last, so the pass above still sees the previous layer y and height.
        cloudLayer.setBounds(skyWidth, height, width, skyHeight);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
