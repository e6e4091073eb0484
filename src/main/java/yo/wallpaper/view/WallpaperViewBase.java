/*
 * Base view of the wallpaper scene. Once a landscape controller exists, setupLandscape builds the
 * display tree: a landscape container with the landscape host, and a HUD holding the location
 * label and landscape panel. It also keeps a monitor overlay, a clip container targeting the host,
 * and dark glass and top cover quads that are created lazily. Subclasses supply createContent and
 * the layout. Panel visibility and resize events invalidate the view, and landscape context
 * changes refresh the dark glass alpha. doBeforeChildrenDispose undoes these subscriptions only if
 * setup ran.
 */
package yo.wallpaper.view;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.landscape.region.context.LandscapeContext;
import app.waitscreen.TopCoverRenderable;

import lib.android.ScreenInfo;
import sprite.render.ClipContainer;
import lib.base.sprite.SpriteUtilsKt;
import app.timeline.tween.TweenFactory;
import app.ui.button.UiControl;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.animator.ObjectAnimator;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.layout.box.Box;
import rs.lib.mp.strings.MathUtil;

import yo.app.game.NanoMonitor;
import yo.app.hud.LandscapePanel;
import yo.app.landscape.UiSchemeController;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.wallpaper.Wallpaper;

public abstract class WallpaperViewBase extends Box {
    public Wallpaper.WallpaperEngine engine;

    public WallpaperLandscapeController landscapeController;
    protected NanoMonitor overlay;
    protected LocationInfoLabel infoLabel;
    protected UiControl hud;
    protected ClipContainer touchController;
    protected DisplayObjectContainer landscapeContainer = new DisplayObjectContainer();
    private Quad bottomCover = new Quad();
    protected LandscapePanel landscapePanel;
    private TopCoverRenderable topCover;
    protected Quad darkGlass;

    /**
     * When true, the subclass layout keeps the landscape container at offset 0 and hides the dark
     * glass. setLandscapeVisible invalidates only when the value changes.
     */
    protected boolean landscapeVisible;

    /**
     * The screen's top inset scaled to stage units, read once in setupLandscape. The subclass
     * layout places content below it.
     */
    protected int topMargin;

    /**
     * The bottom inset chosen in the last layout pass; it is 0 whenever the bottom cover is not
     * shown.
     */
    protected int bottomInset;
    private float bottomOffset;
    private ObjectAnimator bottomOffsetAnimation;
    private boolean topCoverVisible;
    /**
     * Set by setupLandscape. It gates teardown so that a view disposed before setup does not touch
     * a panel, context or scheme controller that was never created.
     */
    private boolean attached;
    private UiSchemeController uiSchemeController;

    public WallpaperViewBase(Wallpaper.WallpaperEngine engine) {
        this.engine = engine;

        bottomCover.name = "bottom_cover";
        bottomCover.setVertexColor24(0, 0);
        bottomCover.setVertexColor24(1, 0);
        bottomCover.setVertexColor24(2, 0xff000000);
        bottomCover.setVertexColor24(3, 0xff000000);
    }

    /**
     * The view must already be on a stage: LocationInfoLabel reads the stage's font manager, and
     * the UI scheme controller needs its UI manager, which is checked only after createContent.
     */
    public final void setupLandscape(WallpaperLandscapeController landscapeController) {
        setLandscapeController(landscapeController);
        attached = true;

        addChild(landscapeContainer);
        LandscapeContext landscapeContext = landscapeController.getContext();

        overlay = new NanoMonitor(landscapeContext);
        Function0<Unit> checkDisposed = () -> {
            if (isDisposed()) {
            }
            return Unit.INSTANCE;
        };
        PlatformKt.getPlatformFactoryAlt().post(checkDisposed);

        topMargin = (int) SpriteUtilsKt.scale(ScreenInfo.Companion.getInstance().getTopInset());
        LandscapeHost landscapeHost = landscapeController.getHost();
        landscapeContainer.addChild(landscapeHost);

        setHud(new UiControl());
        addChild(getHud());

        infoLabel = new LocationInfoLabel(this);
        DisplayObjectUtil.nestChild(getHud(), infoLabel, true);

        ClipContainer clipContainer = new ClipContainer();
        clipContainer.setTarget(landscapeHost);
        touchController = clipContainer;

        setLandscapePanel(new WallpaperLandscapePanel(landscapeHost));
        getHud().addChild(getLandscapePanel());
        getLandscapePanel().getOnVisibleChange().subscribe(visibilityListener);
        getLandscapePanel().getOnResize().subscribe(resizeListener);
        // Each subscription made here has a matching removal in doBeforeChildrenDispose, and any
        // new one needs the same.
        landscapeContext.changeEvents.add(landscapeContextListener);

        createContent();

        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }

        UiSchemeController uiSchemeController = new UiSchemeController(stage.getUiManager(), landscapeHost);
        uiSchemeController.start();
        this.uiSchemeController = uiSchemeController;

        // Queued thread controller tasks run before setup returns.
        getThreadController().getQueue().flush();
    }

    private final LibEventListener visibilityListener =
            event -> invalidate();

    private final LibEventListener resizeListener =
            event -> invalidate();

    private final LibEventListener landscapeContextListener =
            event -> {
                Quad glass = darkGlass;
                if (glass != null) {
                    updateDarkGlassAlpha(glass);
                }
            };

    protected abstract void createContent();

    /**
     * The quad is created on first use with color 0x60000000 on all four vertices, and later calls
     * return the same quad. The layout sizes it, and updateDarkGlassAlpha sets its alpha.
     */
    protected final Quad getDarkGlass() {
        Quad result = darkGlass;
        if (result == null) {
            result = new Quad();
            darkGlass = result;
            result.name = "darkGlass";
            result.setVertexColor24(0, 0x60000000);
            result.setVertexColor24(1, 0x60000000);
            result.setVertexColor24(2, 0x60000000);
            result.setVertexColor24(3, 0x60000000);
        }
        return result;
    }

    private LandscapeHost getLandscapeHost() {
        return getLandscapeController().getHost();
    }

    public final LandscapeContext getLandscapeContext() {
        return getLandscapeController().getContext();
    }

    public final Landscape getLandscape() {
        return getLandscapeHost().getLandscape();
    }

    /**
     * The cover is created once and reused. The layout nests it only when the dark status bar
     * background is on and dark glass is off.
     */
    protected final TopCoverRenderable getTopCover() {
        TopCoverRenderable result = topCover;
        if (result == null) {
            result = new TopCoverRenderable();
            topCover = result;
            result.name = "top_cover";
        }
        return result;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (attached) {
            getLandscapePanel().getOnVisibleChange().unsubscribe(visibilityListener);
            getLandscapePanel().getOnResize().unsubscribe(resizeListener);
            getLandscapeContext().changeEvents.remove(landscapeContextListener);
            UiSchemeController controller = uiSchemeController;
            controller.dispose();
        }
    }

    protected final LandscapePanel getLandscapePanel() {
        return landscapePanel;
    }

    protected final void setHud(UiControl uiControl) {
        hud = uiControl;
    }

    protected final UiControl getHud() {
        return hud;
    }

    public final WallpaperLandscapeController getLandscapeController() {
        return landscapeController;
    }

    public final void setLandscapeController(WallpaperLandscapeController wallpaperLandscapeController) {
        landscapeController = wallpaperLandscapeController;
    }

    protected final void setLandscapePanel(LandscapePanel landscapePanel) {
        this.landscapePanel = landscapePanel;
    }

    public final void setLandscapeVisible(boolean value) {
        if (landscapeVisible == value) {
            return;
        }
        landscapeVisible = value;
        invalidate();
    }

    /**
     * Equal values return early. The first real call sets the container's y at once and creates a
     * y tween with duration 250. Each later change retargets that tween, cancelling it first if it
     * is running, and then starts it again.
     */
    protected final void setBottomOffset(float value) {
        if (bottomOffset == value) {
            return;
        }
        bottomOffset = value;

        ObjectAnimator tween = bottomOffsetAnimation;
        if (tween == null) {
            tween = TweenFactory.yTween(landscapeContainer);
            tween.setDuration(250);
            bottomOffsetAnimation = tween;
            landscapeContainer.setY(value);
        } else {
            tween.setFloatValues(value);
            if (tween.isRunning()) {
                tween.cancel();
            }
            tween.start();
        }
    }

    public final void setTopCoverVisible(boolean value) {
        if (topCoverVisible == value) {
            return;
        }
        topCoverVisible = value;
        invalidate();
    }

    /**
     * A null landscape matches neither, and a landscape without info throws. Only the two ids
     * listed here match, by exact string equality.
     */
    protected final boolean isSkyOrOcean(Landscape landscape) {
        if (landscape == null) {
            return false;
        }
        LandscapeInfo landscapeInfo = landscape.getInfo();
        if (landscapeInfo == null) {
            String message = "Required value was null.";
            throw new IllegalStateException(message);
        }
        String id = landscapeInfo.getId();
        return "com.yowindow.sky".equals(id) || "com.yowindow.ocean".equals(id);
    }

    /**
     * Sun elevation is mapped linearly from the range 3..5 to alpha 0..1. Elevation 3 gives 0, 4
     * gives 0.5, and 5 gives 1.
     */
    protected final void updateDarkGlassAlpha(Quad quad) {
        float alpha = MathUtil.mapRange((float) getLandscapeContext().getAirModelInfo().getSunMoonState().sun.elevation, 3.0f, 5.0f, 0.0f, 1.0f);
        quad.setAlpha(alpha);
    }
}
