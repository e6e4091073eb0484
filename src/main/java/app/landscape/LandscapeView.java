package app.landscape;

import app.client.render.core.landscape.scene.Landscape2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.PointF;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.gl.ScaleTransform;

import landscape.sky.classic.SkyModel;

import lib.android.ScreenInfo;
import lib.core.Environment;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeTransform;
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;

/**
 * One view of a landscape: the sky part (when the view wants sky) under the land part, inside the
 * view's own container. Holds the view size from its manifest in vector units times the vector
 * scale, the projector that turns distances into pseudo-Z, the pan/zoom transform and the
 * parallax: a rotation in -1..1 on each axis shifts each part by the land parallax radius scaled
 * with distanceToLand / distance.
 */
public class LandscapeView extends LandscapePart {
    public LandPart landPart;
    public ClassicSkyPart skyPart;
    public LandscapeTransform defaultTransform;
    public boolean wasReloaded;
    public final EventFlow<LibEvent> onTransformChange;
    public final EventFlow<LibEvent> onParallaxChange;
    /**
     * Whether the advanced GL effects are on for this view; the app sets it.
     */
    public final ObservableValue<Boolean> advancedEffects = new ObservableValue<>(false);
    protected PointF tempPoint;
    private final LandscapeViewInfo info;
    private final LandscapeTransform transform;
    public ScaleTransform projector;
    private float vectorScale;
    private Polyline skyLine;
    private float parallaxFocalLength;
    private float parallaxDistanceToLand;
    private final PointF landParallaxRadius;
    private final PointF parallaxRotation;
    private boolean isOwnParallaxAnimation;
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    public LandscapeView(Landscape2 landscape) {
        this(landscape, null, 2, null);
    }

    public LandscapeView(Landscape2 landscape, LandscapeViewInfo info, int mask, DefaultConstructorMarker marker) {
        this(landscape, (mask & 2) != 0 ? null : info);
    }

    /**
     * A null info takes the landscape's default view, so the landscape info must be set (init sets
     * it before doInit builds the view).
     */
    public LandscapeView(Landscape2 landscape, LandscapeViewInfo info) {
        super(landscape, "view");
        Intrinsics.checkNotNullParameter(landscape, "landscape");
        this.defaultTransform = new LandscapeTransform();
        this.onTransformChange = new EventFlow<>();
        this.onParallaxChange = new EventFlow<>();
        this.tempPoint = new PointF();
        this.transform = new LandscapeTransform();
        this.vectorScale = 1.0f;
        this.parallaxFocalLength = 1.0f;
        this.parallaxDistanceToLand = Float.NaN;
        this.landParallaxRadius = new PointF(0.0f, 0.0f);
        this.parallaxRotation = new PointF(0.0f, 0.0f);
        if (info == null) {
            LandscapeInfo landscapeInfo = landscape.getInfo();
            if (landscapeInfo == null) {
                throw new IllegalStateException("Required value was null.");
            }
            info = landscapeInfo.getDefaultView();
        }
        this.info = info;
        // The sky goes first so the land covers it.
        if (getWantSky()) {
            ClassicSkyPart sky = new ClassicSkyPart();
            this.skyPart = sky;
            add(sky);
        }
        LandPart land = new LandPart();
        this.landPart = land;
        add(land);
    }

    @Override
    public LandscapeView getViewOrNull() {
        return this;
    }

    public final LandscapeViewInfo getInfo() {
        return this.info;
    }

    public final boolean getWantSky() {
        return this.info.getManifest().getWantSky();
    }

    public final SkyModel getSkyModel() {
        ClassicSkyPart sky = this.skyPart;
        if (sky == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return sky.getSkyView().getModel();
    }

    @Override
    public float getVectorScale() {
        return this.vectorScale;
    }

    public final void setVectorScale(float value) {
        this.vectorScale = value;
    }

    public final int getWidth() {
        return Math.round(this.info.getManifest().getWidth() * this.vectorScale);
    }

    public final int getHeight() {
        return Math.round(this.info.getManifest().getHeight() * this.vectorScale);
    }

    /**
     * Horizon level in view pixels; a manifest without one puts the horizon at the bottom.
     */
    public final int getSkyHorizonLevel() {
        float level = this.info.getManifest().getHorizonLevel();
        if (Float.isNaN(level) || level == -1.0f) {
            return getHeight();
        }
        return Math.round(level * this.vectorScale);
    }

    /**
     * The horizon level in stage coordinates, through the land's display transform.
     */
    public final float getGlobalHorizonLevel() {
        PointF p = this.tempPoint;
        p.x = 0.0f;
        p.y = getSkyHorizonLevel();
        return getLandDob().localToGlobal(p, p).y;
    }

    /**
     * A view can show the advanced effects unless a subclass says otherwise.
     */
    public boolean canUseAdvancedEffects() {
        return true;
    }

    public final boolean getHasProjector() {
        return this.projector != null;
    }

    public final ScaleTransform getProjector() {
        ScaleTransform p = this.projector;
        if (p == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return p;
    }

    public final void setProjector(ScaleTransform value) {
        this.projector = value;
    }

    public final Polyline getSkyLine() {
        return this.skyLine;
    }

    public final void setSkyLine(Polyline value) {
        this.skyLine = value;
    }

    public final void setParallaxFocalLength(float value) {
        this.parallaxFocalLength = value;
        reflectParallaxDeep();
    }

    public final void setParallaxDistanceToLand(float value) {
        this.parallaxDistanceToLand = value;
        reflectParallaxDeep();
    }

    public final void setLandParallaxRadiusVector(float x, float y) {
        this.landParallaxRadius.x = x;
        this.landParallaxRadius.y = y;
        reflectParallaxDeep();
    }

    public final boolean isOwnParallaxAnimation() {
        return this.isOwnParallaxAnimation;
    }

    public final void setOwnParallaxAnimation(boolean value) {
        this.isOwnParallaxAnimation = value;
    }

    /**
     * Rotation from the device tilt, each axis in -1..1.
     */
    public final void setParallaxRotation(float x, float y) {
        PointF r = this.parallaxRotation;
        if (r.x == x && r.y == y) {
            return;
        }
        r.x = x;
        r.y = y;
        reflectParallaxDeep();
        this.onParallaxChange.dispatch(null);
    }

    /**
     * Shift of a part at the given distance: the land radius (in vector units) times the rotation,
     * scaled by focalLength * distanceToLand / distance. A NaN distance, or no distance to land,
     * gives no shift.
     */
    public final PointF projectShiftAtDistance(float distance) {
        PointF result = new PointF(0.0f, 0.0f);
        if (Float.isNaN(distance) || Float.isNaN(this.parallaxDistanceToLand) || distance == 0.0f) {
            return result;
        }
        float k = this.parallaxFocalLength * this.parallaxDistanceToLand / distance * this.vectorScale;
        result.x = this.landParallaxRadius.x * this.parallaxRotation.x * k;
        result.y = this.landParallaxRadius.y * this.parallaxRotation.y * k;
        return result;
    }

    public final LandscapeTransform getTransform() {
        return this.transform;
    }

    public final void setTransform(LandscapeTransform value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.transform.assign(value);
        reflectTransform();
        this.onTransformChange.dispatch(null);
    }

    public final float getZoom() {
        return this.transform.scale;
    }

    /**
     * Scales the view to the zoom, keeping the point (centerX, centerY) where it is.
     */
    public final void setZoom(float zoom, float centerX, float centerY) {
        LandscapeTransform t = this.transform;
        float k = zoom / t.scale;
        t.getPan().x = centerX - (centerX - t.getPan().x) * k;
        t.getPan().y = centerY - (centerY - t.getPan().y) * k;
        t.scale = zoom;
        reflectTransform();
        this.onTransformChange.dispatch(null);
    }

    public final void shiftPan(float deltaX, float deltaY) {
        this.transform.getPan().x += deltaX;
        this.transform.getPan().y += deltaY;
        reflectTransform();
        this.onTransformChange.dispatch(null);
    }

    /**
     * Applies the transform to the view without telling the listeners.
     */
    public final void assignTransform(LandscapeTransform value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.transform.assign(value);
        reflectTransform();
    }

    /**
     * A transform can be shown once the view is attached and has its container.
     */
    public final boolean isReadyToTransform() {
        return this.isAttached && this.dob != null;
    }

    /**
     * No animator drives the transform; the target is applied at once.
     */
    public final void animateTransform(LandscapeTransform target, float durationSec) {
        setTransform(target);
    }

    /**
     * Fraction of a shiner (sun or moon) disc of the given radius, centered at the stage point
     * (x, y), that is not hidden by the land.
     */
    public final float findShinerOcclusion(float x, float y, float radius) {
        return doFindShinerOcclusion(x, y, radius);
    }

    /**
     * With a sky line, the share of 8 points on the disc edge that stay above the line (in view
     * coordinates); otherwise the centre is tested against the global horizon level.
     */
    protected float doFindShinerOcclusion(float x, float y, float radius) {
        Polyline line = this.skyLine;
        if (line == null) {
            return y > getGlobalHorizonLevel() ? 0.0f : 1.0f;
        }
        DisplayObject landscape = getLandDob();
        float scale = this.vectorScale;
        int hidden = 0;
        for (int i = 0; i < 8; i++) {
            double angle = i * (3.1415927f * 2.0f / 8.0f);
            PointF p = this.tempPoint;
            p.x = x + ((float) Math.sin(angle)) * radius;
            p.y = y + ((float) Math.cos(angle)) * radius;
            landscape.globalToLocal(p, p);
            p.x /= scale;
            p.y /= scale;
            if (line.isBelow(p)) {
                hidden++;
            }
        }
        return 1.0f - hidden / 8.0f;
    }

    /**
     * On a new viewport size the view gets its default transform: scaled to cover the viewport,
     * centred across it with its bottom on the viewport's bottom, and shows the transform saved for
     * the orientation, if any.
     */
    @Override
    protected void doLayout() {
        int viewportWidth = getLandscape().getViewportWidth();
        int viewportHeight = getLandscape().getViewportHeight();
        if (viewportWidth > 0 && viewportHeight > 0 && getWidth() > 0 && getHeight() > 0
                && (viewportWidth != this.layoutWidth || viewportHeight != this.layoutHeight)) {
            this.layoutWidth = viewportWidth;
            this.layoutHeight = viewportHeight;
            float scale = Math.max(viewportWidth / (float) getWidth(), viewportHeight / (float) getHeight());
            this.defaultTransform.scale = scale;
            this.defaultTransform.getPan().x = (viewportWidth - getWidth() * scale) / 2;
            this.defaultTransform.getPan().y = viewportHeight - getHeight() * scale;
            // A transform the user left in this orientation is kept.
            LandscapeInfo info = getLandscape().getInfo();
            LandscapeTransform saved = info == null ? null : info.getOrientationInfo(viewportWidth <= viewportHeight ? 1 : 2).transform;
            this.transform.assign(saved != null ? saved : this.defaultTransform);
        }
        if (this.skyPart != null && !Environment.disableDpiScaling) {
            // As the sky-only view does: 160 dpi is the base density.
            getSkyModel().setPixelScale((ScreenInfo.getScreenDpi() / 160.0F) * 1.2F);
        }
        reflectTransform();
    }

    /** The land's container, which the transform moves; the landscape before the land is attached. */
    private DisplayObject getLandDob() {
        LandPart land = this.landPart;
        return land != null && land.dob != null ? land.dob : getLandscape();
    }

    /**
     * Places the land's container by the transform (scale about the origin, then pan); the sky
     * stays on the screen, down to the horizon.
     */
    public final void reflectTransform() {
        DisplayObject dob = this.landPart != null ? this.landPart.dob : null;
        if (dob != null) {
            LandscapeTransform t = this.transform;
            dob.setScaleX(t.scale);
            dob.setScaleY(t.scale);
            dob.setX(t.getPan().x);
            dob.setY(t.getPan().y);
        }
        doReflectTransform();
    }

    protected void doReflectTransform() {
        int viewportWidth = getLandscape().getViewportWidth();
        if (this.skyPart != null && viewportWidth > 0) {
            SkyModel model = getSkyModel();
            float scaleFactor = model.getScaleFactor();
            LandscapeTransform t = this.transform;
            model.setSize(viewportWidth / scaleFactor, (t.getPan().y + getSkyHorizonLevel() * t.scale) / scaleFactor);
        }
    }

    private void reflectParallaxDeep() {
        if (this.isAttached) {
            reflectParallaxRecursive(this);
        }
    }

    private static void reflectParallaxRecursive(LandscapePart part) {
        for (int i = 0; i < part.children.size(); i++) {
            LandscapePart child = part.children.get(i);
            if (child.isAttached) {
                child.reflectParallax();
                reflectParallaxRecursive(child);
            }
        }
    }

    @Override
    protected void doAfterAttach() {
        reflectParallaxRecursive(this);
    }

    @Override
    protected void doDispose() {
        this.onTransformChange.dispose();
        this.onParallaxChange.dispose();
        super.doDispose();
    }

    /**
     * Pans the view across the viewport by a ratio: 0 shows its left edge, 1 its right edge (a
     * live wallpaper follows the home-screen page offset). Nothing happens before the viewport is set.
     */
    public final void setXPanRatio(float ratio) {
        float viewportWidth = getLandscape().getViewportWidth();
        if (viewportWidth == -1.0f) {
            return;
        }
        LandscapeTransform t = this.transform;
        t.getPan().x = (viewportWidth - getWidth() * t.scale) * ratio;
        reflectTransform();
        this.onTransformChange.dispatch(null);
    }
}
