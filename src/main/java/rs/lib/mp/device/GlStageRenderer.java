/*
 * Drives a stage from the GLSurfaceView callbacks on the GL thread. onSurfaceCreated records the
 * context, builds the thread controller and the stage once, and reads device limits.
 * onSurfaceChanged rebuilds textures and the drawer after a new surface and sets the projection.
 * onDrawFrame runs queued tasks, ticks the frame clock and draws through renderStage, which
 * throttles to frameIntervalMs and measures fps. A timer started while active and unpaused sets
 * paused when it ticks, after which frames only dispatch pausedSignal until paused is cleared by
 * setPaused(false) or setActive2(false).
 */
package rs.lib.mp.device;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.text.StringsKt;

import rs.lib.mp.sound.SoundManager;
import sprite.render.SpriteBatchRenderer;
import app.wallpaper.GlThreadDispatcher;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Matrices;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureManagerBase;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

/**
 * OpenGL ES renderer that draws a stage into a GLSurfaceView.
 */
public class GlStageRenderer extends Renderer implements GLSurfaceView.Renderer {
    public GL10 glContext;
    private final Stage.StageFactory stageBuilder;
    public Stage stage2;
    public EventFlow<Object> pausedSignal = new EventFlow<>();
    public EventFlow<Object> drawnSignal = new EventFlow<>();

    private  float[] projectionMatrix;

    private long lastFrameTime;
    private int targetFps;
    private int fps;
    private int frameCount;
    private int fpsAccumulator;
    /**
     * Stays 0 until setTargetFps gets a rate different from the current one; the constructor's 50
     * only sets targetFps, so renderStage does not sleep until then.
     */
    private long frameIntervalMs;
    private final GLSurfaceView glSurfaceView;


    private boolean paused;
    private boolean active2;
    private Timer timer;
    private SpriteBatchRenderer drawer;
    private SoundManager listener;
    private boolean needsSetup;
    private long lastTimestamp;

    public GlStageRenderer(String name, GLSurfaceView glSurfaceView, Stage.StageFactory stageBuilder) {
		super(name);
		this.glSurfaceView = glSurfaceView;
		this.stageBuilder = stageBuilder;
		this.projectionMatrix = Matrices.INSTANCE.createIdentity4x4();
		this.targetFps = 50;
		this.needsSetup = true;
		// The timer's tick calls timerListener, which sets paused; onDrawFrame starts the timer
		// again whenever the renderer is active2, unpaused and the timer is idle.
		this.timer = new Timer(2000L, 1);
		this.lastTimestamp = -1;
		// timerListener is declared further down, but field initializers run before the
		// constructor body, so it is already set here.
		this.timer.onTick.add(this.timerListener);
	}

	/**
	 * Created on first use; release sets it to null and onSurfaceChanged replaces it directly, so
	 * a later call here builds a fresh one.
	 */
	private SpriteBatchRenderer getDrawer() {
		SpriteBatchRenderer result;
		result = this.drawer;
		if (result != null) {
            return result;
        }
		result = new SpriteBatchRenderer(this);
		this.drawer = result;
		return result;
	}


	/**
	 * Disposes the stage, the drawer and the textures of this renderer.
	 */
	public final void release() {
		// Marks disposed first, then unhooks the timer so a later tick cannot set paused, then
		// tears down the stage, drawer buffers, textures and draw state; the thread controller is
		// disposed only when active.
		setDisposed(true);
		this.timer.onTick.remove(this.timerListener);
		DisplayObjectContainer tmp = this.stage2;
		if (tmp != null) {
			tmp.dispose();
            stage2 = null;
		}
		SpriteBatchRenderer tmpDrawer = this.drawer;
		if(tmpDrawer!=null){
			tmpDrawer.clearBuffers();
			this.drawer=null;
		}
		getTicker().clearTextures();
		getDrawState().reset();
		if(isActive()) {
			getThreadController().dispose();
		}

	}

	public final float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	public final void setProjectionMatrix(float[] value) {
		this.projectionMatrix = value;
	}

	/**
	 * Example: fps 30 gives 1000/30 = 33.3, truncated to 33 ms between frames; fps 0 yields
	 * Infinity, which the long cast turns into Long.MAX_VALUE.
	 */
	public final void setTargetFps(int fps){
		if (this.targetFps == fps)  return;
		this.targetFps = fps;
		this.frameIntervalMs = (long) (1000.0f / fps);
	}

	/**
	 * Byte count divided by 1024 twice, e.g. 6,291,456 bytes gives 6144 and then 6.0 MB.
	 */
	public final double getUsedMemoryMb() {
		double kb = ((TextureManagerBase) getTicker()).getByteCount() / 1024;
		return kb / 1024.0;
	}

	/** Frames counted during the last measured second. */
	public final int getFps(){
		return fps;
	}

	public final int getDrawerSize() {
		return getDrawer().getLastSpriteCount();
	}

	public final int getDrawCalls() {
		return getDrawer().getLastDrawCalls();
	}

	/**
	 * Alias of getDrawCalls; getTotalQuadCount and getTextureMemory below are likewise aliases of
	 * getDrawerSize and getUsedMemoryMb.
	 */
	public final int getDrawCount() {
		return getDrawCalls();
	}

	public final int getTotalQuadCount() {
		return getDrawerSize();
	}

	public final double getTextureMemory() {
		return getUsedMemoryMb();
	}


	public final void invalidateTextures() {
		((TextureManagerBase) getTicker()).invalidateTextures();
	}

	public final boolean hasGlContext() {
		return this.glContext != null;
	}

	public final GLSurfaceView getGlSurfaceView() {
		return this.glSurfaceView;
	}

	/**
	 * Deactivating also clears paused and stops the timer, so the next activation draws again and
	 * onDrawFrame starts a fresh timer.
	 */
	public final void setActive2(boolean value) {
		if (!value) {
			this.paused = false;
			this.timer.stop();
		}

		this.active2 = value;
	}

	/**
	 * Draws the stage and waits so that frames are not drawn faster than the target fps.
	 * @param stage
	 */
	public final void renderStage(Stage stage) {
		getTicker().restore();
		stage.updateTransform();
		GLES20.glViewport(0, 0, getWidth(), getHeight());
		getDrawer().drawFrame();
		long now = System.currentTimeMillis();
		// The first frame, with lastFrameTime 0, only records the time, with no sleep and no fps
		// counting; a clock that moved backwards is clamped to delta 0.
		long delta = lastFrameTime == 0? 0 : now - lastFrameTime;
		if (delta < 0) delta = 0;
		if (lastFrameTime == 0) {
			lastFrameTime = now;
		}
		else {
			// Example at frameIntervalMs 20: a frame done 8 ms after the last one sleeps 12 ms and
			// delta is measured again as about 20. On interruption the trace is printed and the
			// pre-sleep now and delta are kept.
			if (delta < frameIntervalMs) {
				try {
					Thread.sleep(frameIntervalMs - delta);
					now = System.currentTimeMillis();
					delta = now - lastFrameTime;

				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastFrameTime = now;

			// Frame gaps add up until they reach 1000 ms; then fps takes the frames counted in
			// that span and both sums restart, dropping any excess over 1000. The current frame is
			// counted after the check, so it belongs to the next span.
			fpsAccumulator += (int)delta;
			if (fpsAccumulator >= 1000) {
				fpsAccumulator = 0;

				fps = frameCount;
				frameCount = 0;
			}

			frameCount++;
 		}

 		getThreadController().afterFrame();
	}

	/**
	 * Called by the drawer once all batches of a frame were drawn.
	 */
	public final void finishFrame() {
		GLES20.glFlush();
	}

	public final void onPause() {

	}

	/**
	 * Sets a projection that maps pixel coordinates, origin at the top left, to clip space.
	 * @param width
	 * @param height
	 */
	public final void updateProjection(int width, int height) {
		// Returns early when the size is unchanged, so listeners fire only on a real resize.
		if (getWidth() == width && getHeight() == height) return;
		setWidth(width);
		setHeight(height);
		// Column-major orthographic scale and translation: with width 800 and height 600, x 0 maps
		// to -1 and x 800 to 1, y 0 to 1 and y 600 to -1. Only these four entries are written; the
		// rest keep what the array held, identity from the constructor.
		this.projectionMatrix[0] = 2.0f / (float) getWidth();
		this.projectionMatrix[5] = -2.0f / (float) getHeight();
		this.projectionMatrix[12] = -1.0f;
		this.projectionMatrix[13] = 1.0f;
		getListeners().dispatch(null);
	}

	public final void setListener(SoundManager listener) {
		this.listener = listener;
	}

	public final void setSoundManager(SoundManager manager) {
		setListener(manager);
	}

	@Override
	public boolean isPaused() {
		return this.paused;
	}

	public final void setPaused(boolean value) {
		this.paused = value;
	}

	/**
	 * Runs block on the GL thread once the next frame has been drawn.
	 */
	public final void onNextFrame(Runnable block) {
		// Queued on preTasks, which onDrawFrame runs after renderStage; the lambda returns Unit
		// because the queued entries are called through invoke().
		getPreTasks().add(() -> {
			block.run();
			return kotlin.Unit.INSTANCE;
		});
	}


    @Override
    public TextureManagerBase createTicker() {
        return new TextureManager(this);
    }


    @Override
    public Stage createFrameClock() {
        // Fails until onSurfaceCreated has built stage2, and again after release sets it to null.
        Stage stage = stage2;
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return stage;
    }


    @Override
    public TextureManagerBase createStage() {
        // Returns the ticker itself, cast to TextureManagerBase.
        return (TextureManagerBase) getTicker();
    }


    @Override
    public void onDrawFrame(GL10 gl) {
    	// A suspended thread controller skips the whole frame, before the stage check.
    	if (getThreadController().isSuspended()) return;
		Stage stage = stage2;
		if (stage == null) {
			throw new IllegalStateException("Required value was null.");
		}
        // Started only when active, unpaused and idle, so a running countdown is not restarted by
        // each frame.
        if (active2 && !paused && !timer.isRunning()) {
            timer.reset();
            timer.start();
        }

        // While paused, queued tasks wait and nothing is ticked or drawn; only pausedSignal fires.
        if (paused) {
            pausedSignal.dispatch(null);
            return;
        }

        // The count is taken before running, so tasks enqueued by running tasks stay for the next
        // frame; only the first tmpTasksLength entries are removed.
        int tmpTasksLength = getPostTasks().size();
        if (tmpTasksLength != 0) {
            for (int i = 0; i < tmpTasksLength; i++) {
                getPostTasks().get(i).invoke();
            }
            getPostTasks().subList(0, tmpTasksLength).clear();
        }

        // The GL thread's frame clock: its animators and the landscape's timeline step with it.
        getThreadController().getTicker().tick();
        renderStage(stage);


        // Same snapshot rule as above, applied to preTasks after the frame is drawn, which is
        // where onNextFrame blocks run.
        final int tmpTasksLength2 = getPreTasks().size();
        if (tmpTasksLength2 != 0) {
            for (int i = 0; i < tmpTasksLength2; i++) {
                getPreTasks().get(i).invoke();
            }
            getPreTasks().subList(0, tmpTasksLength2).clear();
        }
        drawnSignal.dispatch(null);
        // isSupported is true only in RENDERMODE_WHEN_DIRTY, so tick listeners are notified only
        // when frames are drawn on request.
        if (isSupported()) {
            getTickListeners().dispatch(null);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
	    Stage stageController = stage2;
	    if (stageController == null) {
	        throw new IllegalStateException("Required value was null.");
	    }
        // needsSetup is set by onSurfaceCreated, so this branch runs on the first size change
        // after each new surface: textures are reloaded, "dropped" is sent, and the drawer is
        // rebuilt before "created" is dispatched.
        if (needsSetup) {
            needsSetup = false;
            invalidateTextures();
			lateDispatcher.dispatch(new LibEvent("dropped"));
            if (drawer != null) {
                drawer.clearBuffers();
					drawer = null;
            }
			drawer = new SpriteBatchRenderer(this);
            // The projection is updated before the created event so listeners see the new size;
            // the stage is resized last.
            updateProjection(width, height);
			eventDispatcher.dispatch(new LibEvent("created"));
			stageController.setSize(width, height);

        } else {
            updateProjection(width, height);
			stageController.setSize(width, height);

        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    // A non-null context means the surface was created again on this renderer; this is
	    // reported but does not stop setup.
	    if (glContext != null) {
			CrashReporter.Companion.reportError(new IllegalStateException("glContext lost"));
	    }
	    this.getDrawState().reset();
		this.glContext = gl;
        // The thread controller and the stage are made only once and survive later surface
        // recreations; textures are rebuilt in onSurfaceChanged.
        if (!isActive()) {
            this.setThreadController(new GlThreadDispatcher(glSurfaceView));
			this.setActive(true);
        }
		if (stage2 == null) {
			stage2  = stageBuilder.create(this);
		}
        this.needsSetup = true;

		float[] floatarray = new float[1];
		int[] intarray = new int[1];
		GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, floatarray, 0);
		// Capped at 8 after truncating the float, so 16.0 becomes 8 and 4.0 becomes 4.
		this.setMaxAnisotropy(Math.min((int)floatarray[0], 8));
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, intarray, 0);
		this.setMaxTextureSize(intarray[0]);
		String s = GLES20.glGetString(GLES20.GL_VERSION);
		// The GL version is 2 when the GL version string contains "2.0" or there is none (no current
		// context gives null), otherwise 3.
		this.setGlVersion(s != null && !StringsKt.contains(s, "2.0", false) ? 3 : 2);
    }

    @Override
    public boolean isSupported() {
	    return glSurfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }

    @Override
    public void render(DisplayObject dob) {
        // flush runs even when dob is not world-visible, so anything already batched is still
        // drawn.
        SpriteBatchRenderer drawer = getDrawer();
        if (dob.isWorldVisible())
            drawer.drawDisplayObject(dob);
        drawer.flush();
    }

	public static final Companion Companion = new Companion();

	/**
	 * Runs on the timer tick; pausing stops frame work in onDrawFrame until paused is cleared.
	 */
	private final LibEventListener<LibEvent> timerListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent libEvent) {
			setPaused(true);
		}
	};

	public static final class Companion {
		private Companion() {
		}
	}

}
