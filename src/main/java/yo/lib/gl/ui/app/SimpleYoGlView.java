/*
 * Base GL view that, once the GL surface exists, runs a named parent preload task that subclasses
 * fill with load steps. If preload succeeds and a UI atlas task was set, it hands the atlas to the
 * fonts and UI manager, builds a button row as HUD, lays it out and relays it out on each stage
 * resize. Each rendered frame samples FPS, draw count and quad count from the renderer. When a
 * monitor TextView is set, a posted runnable writes these and memory figures into it. Disposal
 * cancels a running preload and detaches the resize listener only if preload succeeded.
 */
package yo.lib.gl.ui.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.TextView;

import kotlin.Unit;

import app.core.textures.CoreView;
import lib.android.AndroidApp;
import lib.android.ScreenInfo;
import rs.lib.android.font.FontManager;
import app.ui.button.ButtonWidget;
import app.core.ui.widget.UiContainer;
import app.ui.button.UiControl;
import rs.lib.gl.ui.layout.HorizontalLayout;

import rs.lib.mp.DpiScale;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureAtlasLoadTask;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.YoGLSurfaceView;

@SuppressLint("ObsoleteSdkInt")
public abstract class SimpleYoGlView extends YoGLSurfaceView {
    private UiContainer buttonContainer;
    /**
     * Reused text buffer for the monitor; updateMonitor copies the formatted builder into it and
     * hands the TextView only the used length.
     */
    private final char[] charArray = new char[128];
    /**
     * Created in doGlSurfaceCreated; doDispose cancels it if it is still running.
     */
    private ParentTask glPreloadTask;
    /**
     * Set only after a successful preload, and guards the removal of onResize in doDispose, since
     * the listener is added only on that path.
     */
    private boolean isGlPreloaded;
    /**
     * Click handler for the A button; the hook runs from the platform factory's post rather than
     * inside the click dispatch itself.
     */
    private final LibEventListener<LibEvent> onAAction = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            PlatformKt.getPlatformFactoryAlt().post(() -> {
                doAAction();
                return Unit.INSTANCE;
            });
        }
    };
    private final LibEventListener<LibEvent> onBAction = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            PlatformKt.getPlatformFactoryAlt().post(() -> {
                doBAction();
                return Unit.INSTANCE;
            });
        }
    };
    /**
     * Registered on stage.onResize at the end of onGlPreloadFinish, so relayout can only start
     * once the HUD exists.
     */
    private final LibEventListener<Object> onResize = new LibEventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            layout();
        }
    };
    private int lastDrawCount;
    private int lastFps;
    private int lastTotalQuadCount;
    private TextView monitorTextView;
    /**
     * Posted from onDrawFrame to the app handler, so the TextView is updated outside the render
     * callback; doFormatMonitor can be overridden, for example to return fullFormatMonitor.
     */
    private final Runnable updateMonitor = new Runnable() {
        @Override
        public void run() {
            StringBuilder builder = doFormatMonitor();
            builder.getChars(0, builder.length(), getCharArray(), 0);
            TextView textView = getMonitorTextView();
            if (textView != null) {
                textView.setText(getCharArray(), 0, builder.length());
            }
        }
    };
    /**
     * Set by preloadXhdpiUiAtlasTask or setUiAtlasTask; when null, no HUD is built and doLayout
     * returns at once.
     */
    private TextureAtlasLoadTask uiAtlasTask;

    public SimpleYoGlView(Activity activity) {
        super(activity);
    }

    private final void doFillButtons(UiContainer buttonContainer) {
    }

    /**
     * Buttons are laid out in a row with a gap of 8 scaled by dpiScale, for example 16 at a
     * dpiScale of 2.
     */
    private final UiContainer doCreateButtonContainer() {
        UiManager uim = getStage().getUiManager();
        HorizontalLayout layout = new HorizontalLayout();
        layout.setGap(8 * uim.dpiScale);
        UiContainer c = new UiContainer(layout);
        doFillButtons(c);
        return c;
    }

    /**
     * Keeps the container in buttonContainer so that doLayout can position it later.
     */
    private final DisplayObjectContainer doCreateHud() {
        this.buttonContainer = doCreateButtonContainer();
        UiContainer landscape2 = this.buttonContainer;
        return landscape2;
    }

    private final void layout() {
        doLayout();
    }

    /**
     * Runs on each drawnSignal dispatch: the subclass hook goes first, then the renderer counters
     * are sampled for the monitor.
     */
    private final void onDrawFrame(Object e) {
        doDrawFrame();
        this.lastFps = renderer.getFps();
        this.lastDrawCount = renderer.getDrawCount();
        this.lastTotalQuadCount = renderer.getTotalQuadCount();
        if (this.monitorTextView != null) {
            AndroidApp.Companion.getInstance().getHandler().post(this.updateMonitor);
        }
    }

    /**
     * On failure nothing is set up and isGlPreloaded stays false. The atlas branch has to come
     * before doGlPreloadFinish and layout, because doLayout reads buttonContainer, which is
     * created here.
     */
    private final void onGlPreloadFinish(TaskEvent e) {
        if (!e.getTask().isSuccess()) {
            return;
        }
        this.isGlPreloaded = true;
        TextureAtlasLoadTask task = this.uiAtlasTask;
        if (task != null) {
            // The atlas is handed to CoreView before the null check, so a null atlas still reaches
            // setUiAtlas before the exception is thrown.
            CoreView.Companion.getInstance().setUiAtlas(task.getAtlas());
            TextureAtlas atlas = task.getAtlas();
            if (atlas == null) {
                throw new IllegalStateException("Required value was null.");
            }
            TextureAtlas theAtlas = atlas;
            // The font manager and the UI theme both depend on the atlas, so they are configured
            // before any HUD widget is created.
            FontManager fm = (FontManager) getStage().getFontManager();
            fm.setTextureAtlas(theAtlas);
            UiManager uim = getStage().getUiManager();
            // Stores the current screen info both in the static ScreenInfo.current and in the UI
            // manager.
            uim.setScreenInfo(ScreenInfo.current = ScreenInfo.fromContext(getContext()));
            uim.setTheme(new SimpleTheme(uim));
            DisplayObjectContainer hud = doCreateHud();
            getStage().addChild(hud);
        }
        doGlPreloadFinish();
        layout();
        // Added last, after the first layout; doDispose removes it only when isGlPreloaded is
        // true.
        getStage().onResize.add(this.onResize);
    }

    @Override
    protected void doDispose() {
        if (this.glPreloadTask != null) {
            ParentTask task = this.glPreloadTask;
            if (task.isRunning()) {
                this.glPreloadTask.cancel();
            }
        }
        if (this.isGlPreloaded) {
            getStage().onResize.remove(this.onResize);
        }
        super.doDispose();
    }

    /**
     * Helper for subclasses that adds the A and B buttons; each button is initialized before its
     * click listener and text are set.
     */
    protected final void fillABButtons(UiContainer buttonContainer) {
        ButtonWidget button2 = new ButtonWidget();
        button2.init();
        button2.clickSignal.add(this.onAAction);
        button2.setText("A");
        buttonContainer.addChild(button2);
        ButtonWidget button22 = new ButtonWidget();
        button22.init();
        button22.clickSignal.add(this.onBAction);
        button22.setText("B");
        buttonContainer.addChild(button22);
    }

    /**
     * Values are MiB truncated to two decimals. With 64 MiB total, 16.5 MiB free and 256 MiB max,
     * used is floor(47.5*100)/100 = 47.5, giving "Memory: 47.5/256.0 MB".
     */
    protected StringBuilder doFormatMonitor() {
        StringBuilder builder = new StringBuilder();
        builder.setLength(0);
        StringBuilder withFps = builder.append("FPS: ").append(this.lastFps).append("\n");
        double totalMem = Runtime.getRuntime().totalMemory();
        double freeMem = Runtime.getRuntime().freeMemory();
        double maxMem = Runtime.getRuntime().maxMemory();
        StringBuilder withMemoryLabel = withFps.append("Memory: ");
        double scale = 100;
        double usedMb = Math.floor((totalMem / 1048576.0d - freeMem / 1048576.0d) * scale) / 100.0f;
        StringBuilder withUsed = withMemoryLabel.append(usedMb).append("/");
        StringBuilder result = withUsed.append(Math.floor((maxMem / 1048576.0d) * scale) / scale).append(" MB");
        return result;
    }

    /**
     * Adds draw and quad counts and texture memory to the default text. The Total line adds
     * renderer texture memory to the total heap floored to whole MiB, then floors the sum:
     * floor(12.3 + floor(80.7)) = 92, printed as 92.0 MB.
     */
    protected final StringBuilder fullFormatMonitor() {
        StringBuilder builder = new StringBuilder();
        builder.setLength(0);
        StringBuilder withCounts = builder.append("FPS: ").append(this.lastFps).append("\n").append("Draw count: ").append(this.lastDrawCount).append("\n").append("Quad count: ").append(this.lastTotalQuadCount).append("\n");
        double totalMem = Runtime.getRuntime().totalMemory();
        double freeMem = Runtime.getRuntime().freeMemory();
        double maxMem = Runtime.getRuntime().maxMemory();
        StringBuilder withMemoryLabel = withCounts.append("Memory: ");
        double scale = 100;
        double usedMb = Math.floor((totalMem / 1048576.0d - freeMem / 1048576.0d) * scale) / 100.0f;
        StringBuilder withUsed = withMemoryLabel.append(usedMb).append("/");
        StringBuilder withTextures = withUsed.append(Math.floor((maxMem / 1048576.0d) * scale) / scale).append(" MB").append("\n").append("\n").append("App Texture Manager: ").append("" + renderer.getTextureMemory()).append(" MB").append("\n").append("Total: ");
        double textureMem = renderer.getTextureMemory();
        double currentTotalMem = Runtime.getRuntime().totalMemory();
        double totalMb = Math.floor(textureMem + Math.floor(currentTotalMem / 1048576.0d));
        return withTextures.append(totalMb * scale / 100.0f).append(" MB");
    }

    @Override
    protected void doGlSurfaceCreated() {
        // Both callbacks are attached before start so neither event can be missed; between them,
        // subclasses add child tasks through the abstract overload.
        this.glPreloadTask = new ParentTask();
        renderer.drawnSignal.addCallback(e -> {
            onDrawFrame(e);
            return Unit.INSTANCE;
        });
        this.glPreloadTask.setName("glPreload");
        this.glPreloadTask.setOnFinishCallbackFun(e -> {
            onGlPreloadFinish((TaskEvent) e);
            return Unit.INSTANCE;
        });
        doGlSurfaceCreated(this.glPreloadTask);
        this.glPreloadTask.start();
    }

    /**
     * Subclasses add their load tasks to the given parent before it starts, for example by calling
     * preloadXhdpiUiAtlasTask.
     */
    protected abstract void doGlSurfaceCreated(ParentTask task);

    protected void doGlPreloadFinish() {
    }

    /**
     * Places the button row at the top right. apply() runs first so the row's width is current,
     * then x = stage width - row width - margin. With a stage width of 1080, a row width of 200
     * and dpiScale 2, margin is 16, x is 864 and y is 16.
     */
    protected void doLayout() {
        if (this.uiAtlasTask == null) {
            return;
        }
        float margin = 8 * getStage().getUiManager().dpiScale;
        UiControl control = this.buttonContainer;
        control.apply();
        DisplayObject displayObject = this.buttonContainer;
        UiControl control2 = this.buttonContainer;
        float x = (getStage().getWidth() - control2.getWidth() - margin);
        displayObject.setX(x);
        DisplayObject displayObject2 = this.buttonContainer;
        displayObject2.setY(margin);
    }

    protected final char[] getCharArray() {
        return this.charArray;
    }

    protected final int getLastDrawCount() {
        return this.lastDrawCount;
    }

    protected final int getLastFps() {
        return this.lastFps;
    }

    protected final int getLastTotalQuadCount() {
        return this.lastTotalQuadCount;
    }

    protected final TextView getMonitorTextView() {
        return this.monitorTextView;
    }

    protected final TextureAtlasLoadTask getUiAtlasTask() {
        return this.uiAtlasTask;
    }

    protected static void isGlPreloaded$annotations() {
    }

    protected final boolean isGlPreloaded() {
        return this.isGlPreloaded;
    }

    protected void doAAction() {
    }

    protected void doBAction() {
    }

    protected void doDrawFrame() {
    }

    /**
     * Must be called from doGlSurfaceCreated(ParentTask) so that the atlas loads inside the
     * preload and onGlPreloadFinish sees it. It loads atlas "ui" with argument 2 and dpiId 3;
     * extraHeight is 512 scaled by DpiScale for id 3, truncated to an int.
     */
    protected final void preloadXhdpiUiAtlasTask(ParentTask glPreloadTask) {
        TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, "ui", 2);
        task.dpiId = 3;
        task.extraHeight = (int) (DpiScale.INSTANCE.getScale(3) * 512);
        glPreloadTask.add(task);
        this.uiAtlasTask = task;
    }

    protected final void setGlPreloaded(boolean isGlPreloaded) {
        this.isGlPreloaded = isGlPreloaded;
    }

    protected final void setLastDrawCount(int lastDrawCount) {
        this.lastDrawCount = lastDrawCount;
    }

    protected final void setLastFps(int lastFps) {
        this.lastFps = lastFps;
    }

    protected final void setLastTotalQuadCount(int lastTotalQuadCount) {
        this.lastTotalQuadCount = lastTotalQuadCount;
    }

    protected final void setMonitorTextView(TextView monitorTextView) {
        this.monitorTextView = monitorTextView;
    }

    protected final void setUiAtlasTask(TextureAtlasLoadTask uiAtlasTask) {
        this.uiAtlasTask = uiAtlasTask;
    }
}
