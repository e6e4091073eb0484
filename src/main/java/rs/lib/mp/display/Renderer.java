package rs.lib.mp.display;

import java.util.ArrayList;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.gl.shader.ShaderState;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.thread.ThreadController;

/**
 * Base for rendering back ends. Subclasses supply the ticker, stage and clock and keep the surface
 * size and GL limits through the protected setters.
 */
public abstract class Renderer {
    private boolean disposed;
    private int width;
    private int height;
    private boolean updating;
    private boolean active;
    private int maxTextureSize;
    private int glVersion;
    
    private int maxAnisotropy;
    private ArrayList<Function0<Unit>> preTasks;
    private ArrayList<Function0<Unit>> postTasks;
    private EventFlow<Object> listeners;
    private EventFlow<LibEvent> tickListeners;

    private ShaderState drawState;
    private TextureManager ticker;
    protected ThreadController threadController;
    public String name;
    /**
     * Clip of the objects drawn through a render proxy; null when drawing to the whole surface.
     */
    public Rectangle clipRect;
    /**
     * Transform applied after the world transform of GL display objects, or null.
     */
    public float[] viewTransform;
    public float[] buffer;
    public EventFlow<Object> eventDispatcher;
    public EventFlow<Object> lateDispatcher;

    public Renderer(String name) {
        this.name = name;
        eventDispatcher = new EventFlow<>(false, 1, null);
        lateDispatcher = new EventFlow<>(false, 1, null);
        tickListeners = new EventFlow<>(false, 1, null);
        listeners = new EventFlow<>(false, 1, null);
        // createTicker is abstract and runs from this constructor, so a subclass override runs
        // before the subclass's own fields are set.
        ticker = createTicker();
        // Defaults are GL version 2 and a maximum anisotropy of 1 until a subclass changes them.
        glVersion = 2;
        maxAnisotropy = 1;
        preTasks = new ArrayList<>();
        postTasks = new ArrayList<>();
        drawState = new ShaderState();
    }
    
    /**
     * Asks for a new frame. Renderers that draw only on request override this to ask their
     * surface for one; the others draw every frame anyway.
     */
    public void invalidate() {
    }

    protected final void setThreadController(ThreadController controller) {
        threadController = controller;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void startUpdating() {
        updating = true;
    }

    public final void stopUpdating() {
        updating = false;
    }

    /**
     * Tasks are only queued here; the subclass decides when the pre and post lists run.
     */
    public final void addPreTask(Function0<Unit> lambda) {
        preTasks.add(lambda);
    }

    /**
     * Wraps the runnable so it runs with the pre tasks.
     */
    public final void addTask(final rs.lib.mp.Runnable runnable) {
        addPreTask(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                runnable.run();
                return Unit.INSTANCE;
            }
        });
    }
    
    /**
     * Runs the lambda later on this renderer's (GL) thread.
     */
    public final void post(Function0<Unit> lambda) {
        threadController.postLambda(lambda);
    }

    public final void addPostTask(Function0<Unit> lambda) {
        postTasks.add(lambda);
    }

    protected final ArrayList<Function0<Unit>> getPreTasks() {
        return preTasks;
    }

    protected final ArrayList<Function0<Unit>> getPostTasks() {
        return postTasks;
    }

    public abstract boolean isSupported();

    public abstract FrameClock createFrameClock();

    public abstract TextureManager createStage();
    
    public abstract TextureManager createTicker();

    public abstract void render(DisplayObject displayObject);

    public final int getGlVersion() {
        return glVersion;
    }

    public final int getHeight() {
        return height;
    }

    protected final void setHeight(int value) {
        height = value;
    }

    public final int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    protected final void setMaxAnisotropy(int value) {
        maxAnisotropy = value;
    }

    public final int getMaxTextureSize() {
        return maxTextureSize;
    }

    protected final void setMaxTextureSize(int value) {
        maxTextureSize = value;
    }

    public final EventFlow<Object> getListeners() {
        return listeners;
    }

    public final EventFlow<LibEvent> getTickListeners() {
        return tickListeners;
    }

    public final ShaderState getDrawState() {
        return drawState;
    }

    public final ShaderState getShaderManager() {
        return drawState;
    }

    public final ShaderState getShaders() {
        return drawState;
    }

    /**
     * True while the renderer is paused (its surface is not drawn); only GL stage renderers
     * pause.
     */
    public boolean isPaused() {
        return false;
    }

    /**
     * The stage this renderer draws.
     */
    public final Stage getStage() {
        return (Stage) createFrameClock();
    }

    public final UiManager getUiManager() {
        return getStage().getUiManager();
    }

    public final TextureManager getTicker() {
        return ticker;
    }

    public final TextureManager getTextureManager() {
        return ticker;
    }

    public final ThreadController getThreadController() {
        return threadController;
    }

    public final int getWidth() {
        return width;
    }

    protected final void setWidth(int value) {
        width = value;
    }
    
    public final boolean isDisposed() {
        return disposed;
    }

    protected final void setDisposed(boolean value) {
        disposed = value;
    }

    public final boolean isUpdating() {
        return updating;
    }

    public final boolean isActive() {
        return active;
    }

    protected final void setGlVersion(int value) {
        glVersion = value;
    }

}
