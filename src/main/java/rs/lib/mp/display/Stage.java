/*
 * Root of a display tree, bound to the thread that constructs it. The constructor registers the
 * stage in a static map keyed by thread id. Companion lookups resolve the calling thread's stage,
 * falling back to a stage whose renderer's stopped thread controller reports the caller as its
 * current thread. Pointer, layout box, font and UI managers are built lazily on first access. The
 * stage also holds size and orientation with a resize event, a background color, three scratch
 * vectors and a twelve-hour timer whose ticks are re-dispatched through onHalfDayTick. doDispose
 * unregisters the stage, releases the managers and stops the timer.
 */
package rs.lib.mp.display;

import java.util.HashMap;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.font.Observable;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.layout.box.BoxManager;
import rs.lib.mp.stage.StageTaskQueue;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.time.Timer;

public class Stage extends DisplayObjectContainer implements FrameClock {
	public static final Companion Companion = new Companion(null);
	/**
	 * Maps thread ids to stages. All access synchronizes on the map itself, and a later stage
	 * built on the same thread replaces the earlier entry.
	 */
	private static final HashMap<Long, Stage> ourThreadToInstance = new HashMap<>();
	private Renderer renderer;
	private final long threadId;
	private final LibEventListener<LibEvent> tickHalfDay;
	private int width;
	private int height;
	private float[] vector0;
	private float[] vector1;
	private float[] vector2;
	private boolean isPortraitOrientation;
	public EventFlow<Object> onResize;
	private EventFlow<Object> onKey;
	private EventFlow<Object> onHalfDayTick;
	private final float[] backgroundColor;
	private final Lazy interactionManagerLazy;
	private final Lazy boxManagerLazy;
	private final Lazy fontManagerLazy;
	private final Lazy uiManagerLazy;
	private Timer halfDayTimer;
	private StageTaskQueue taskQueue;

	public final PointerDispatcher getInteractionManager() {
		return (PointerDispatcher) this.interactionManagerLazy.getValue();
	}

	public final BoxManager getBoxManager() {
		return (BoxManager) this.boxManagerLazy.getValue();
	}

	public final Observable getFontManager() {
		return (Observable) this.fontManagerLazy.getValue();
	}

	public final UiManager getUiManager() {
		return (UiManager) this.uiManagerLazy.getValue();
	}

	public Stage(Renderer renderer) {
		this.renderer = renderer;
		this.threadId = PlatformKt.getThreadId();
		synchronized (ourThreadToInstance) {
			ourThreadToInstance.put(Long.valueOf(threadId), this);
		}
		// The stage is its own stage.
		setStage(this);
		tickHalfDay = new LibEventListener<LibEvent>() {

			@Override
			public void onEvent(LibEvent libEvent) {
				Stage.this.getOnHalfDayTick().dispatch(null);
			}
		};
		vector0 = ColorTransforms.create();
		vector1 = ColorTransforms.create();
		vector2 = ColorTransforms.create();
		onResize = new EventFlow<>(false, 1, null);
		onKey = new EventFlow<>(false, 1, null);
		onHalfDayTick = new EventFlow<>(false, 1, null);
		// Background RGB components range from 0 to 1 and start as black.
		backgroundColor = new float[]{0.0F, 0.0F, 0.0F};

		final class InteractionManagerFactory extends Lambda<PointerDispatcher> implements Function0<PointerDispatcher> {

			InteractionManagerFactory() {
				super(0);
			}

			@Override
			public final PointerDispatcher invoke() {
				return new PointerDispatcher(Stage.this);
			}
		}
		// Each factory runs at most once, on the first call to its getter.
		interactionManagerLazy = LazyKt.lazy(new InteractionManagerFactory());

		final class BoxManagerFactory extends Lambda<BoxManager> implements Function0<BoxManager> {

			BoxManagerFactory() {
				super(0);
			}

			@Override
			public final BoxManager invoke() {
				return new BoxManager(Stage.this);
			}
		}
		boxManagerLazy = LazyKt.lazy(new BoxManagerFactory());

		final class FontManagerFactory extends Lambda<Observable> implements Function0<Observable> {

			FontManagerFactory() {
				super(0);
			}

			@Override
			public final Observable invoke() {
				// The font and UI managers come from the overridable doCreate methods, so
				// subclasses can substitute their own.
				return Stage.this.doCreateFontManager();
			}
		}
		fontManagerLazy = LazyKt.lazy(new FontManagerFactory());

		final class UiManagerFactory extends Lambda<UiManager> implements Function0<UiManager> {

			UiManagerFactory() {
				super(0);
			}

			@Override
			public final UiManager invoke() {
				return Stage.this.doCreateUiManager();
			}
		}
		uiManagerLazy = LazyKt.lazy(new UiManagerFactory());

		// The period is 43,200,000 ms, which is 12 hours; each tick is forwarded to onHalfDayTick.
		Timer timer = new Timer(43200000L);
		timer.onTick.add(tickHalfDay);
		timer.start();
		halfDayTimer = timer;
		setInteractive(true);
	}

	public final int getOrientation() {
		// Returns 1 for portrait and 2 otherwise. A square stage counts as portrait because
		// setSize uses width <= height.
		return isPortraitOrientation ? 1 : 2;
	}

	public final void handleTouchEvent(AbstractEvent rsEvent, long time) {
		getInteractionManager().onPointerEvent(rsEvent, time);
	}

	@Override
	protected void doDispose() {
		// Unregistering first keeps Companion lookups from returning this stage while it is torn
		// down.
		synchronized (ourThreadToInstance) {
			ourThreadToInstance.remove(this.threadId);
		}
		getFontManager().release();
		getUiManager().dispose();
		getBoxManager().cancelValidation();

		halfDayTimer.onTick.remove(tickHalfDay);
		halfDayTimer.stop();
	}

	public Observable doCreateFontManager() {
		return new Observable();
	}

	public PointerDispatcher doCreateInteractionManager() {
		return new PointerDispatcher(this);
	}

	public BoxManager doCreateRsBoxManager() {
		return new BoxManager(this);
	}

	public UiManager doCreateUiManager() {
		return new UiManager(this);
	}

	/**
	 * Tasks run on the coming frames of this stage, see {@link StageTaskQueue}.
	 */
	public final StageTaskQueue getTaskQueue() {
		StageTaskQueue queue = this.taskQueue;
		// Created on the first call and cached afterwards.
		if (queue == null) {
			queue = new StageTaskQueue(this);
			this.taskQueue = queue;
		}
		return queue;
	}

	public static Stage getInstance() {
		// Resolves the calling thread's stage and throws IllegalStateException if there is none.
		return Companion.getInstance();
	}

	public static Stage getThreadInstance() {
		return Companion.getInstance();
	}

	public final float[] getBackgroundColor() {
		return this.backgroundColor;
	}

	public final int getHeight() {
		return this.height;
	}

	public final EventFlow<Object> getOnHalfDayTick() {
		return this.onHalfDayTick;
	}

	public final EventFlow<Object> getOnKey() {
		return this.onKey;
	}

	public final Renderer getRenderer() {
		return this.renderer;
	}

	public final long getThreadId() {
		return this.threadId;
	}

	public final float[] getV() {
		// getV and getVector0 return the same scratch array. The setters replace the arrays rather
		// than copying into them.
		return this.vector0;
	}

	public final float[] getVector0() {
		return this.vector0;
	}

	public final float[] getV1() {
		return this.vector1;
	}

	public final float[] getV2() {
		return this.vector2;
	}

	public final int getWidth() {
		return this.width;
	}

	public final boolean isPortraitOrientation() {
		return this.isPortraitOrientation;
	}

	public final void setBackgroundColor(int backgroundColor) {
		float[] color = this.backgroundColor;
		// Unpacks 0xRRGGBB and ignores the top byte. For example, 0xFF8000 gives 1.0, 128/255 ≈
		// 0.502 and 0.
		color[0] = ((backgroundColor >> 16) & 0xff) / 255.0f;
		color[1] = ((backgroundColor >> 8) & 0xff) / 255.0f;
		color[2] = (backgroundColor & 255) / 255.0f;
	}

	public final void setOnHalfDayTick(EventFlow<Object> onHalfDayTick) {
		this.onHalfDayTick = onHalfDayTick;
	}

	public final void setOnKey(EventFlow<Object> onKey) {
		this.onKey = onKey;
	}

	public final void setPortraitOrientation(boolean isPortraitOrientation) {
		this.isPortraitOrientation = isPortraitOrientation;
	}

	public final void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public final void setSize(int width, int height) {
		// Unchanged dimensions return early, so onResize fires only on a real change. For example,
		// 800x600 sets isPortraitOrientation to false.
		if (this.width == width && this.height == height) return;
		this.width = width;
		this.height = height;
		this.isPortraitOrientation = width <= height;

		this.onResize.dispatch(null);
	}

	public final void setV(float[] v) {
		this.vector0 = v;
	}

	public final void setV1(float[] v1) {
		this.vector1 = v1;
	}

	public final void setV2(float[] v2) {
		this.vector2 = v2;
	}


	public static final class Companion {
		private Companion() {}


		public final Stage getInstance() {
			Stage stage = current();
			if (stage != null) return stage;
			throw new IllegalStateException("Required value was null.");
		}

		public final Stage getThreadInstance() {
			return getInstance();
		}

		/**
		 * The stage of the calling thread, kept for short uses such as its scratch vectors.
		 */
		public final Stage getTempInstance() {
			return getInstance();
		}

		/**
		 * The stage of the calling thread, or null. A thread that took over a stopped GL thread's
		 * controller (its teardown) has that thread's stage.
		 */
		public final Stage current() {
			synchronized (ourThreadToInstance) {
				// The direct thread lookup comes first. The scan below finds a stage whose stopped
				// controller now runs on the calling thread.
				Stage stage = ourThreadToInstance.get(Long.valueOf(PlatformKt.getThreadId()));
				if (stage != null) return stage;
				for (Stage handedOver : ourThreadToInstance.values()) {
					ThreadController controller = handedOver.renderer.getThreadController();
					if (controller.isStopped() && controller.isCurrentThread()) return handedOver;
				}
				return null;
			}
		}

		/**
		 * Parts may dispose shared views only while the stage of the thread is alive.
		 */
		public final boolean isDisposeAllowed() {
			// False when the calling thread has no stage or its stage is already disposed.
			Stage stage = current();
			return stage != null && !stage.isDisposed();
		}

		public final boolean hasInstance() {
			return current() != null;
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	@Override
	public void addChild(DisplayObject child) {
		super.addChild(child);
		// After the base insert, the stage root is set explicitly to this stage.
		child.setStageRoot(this);
	}

	@Override
	public void addChildAt(DisplayObject child, int index) {
		super.addChildAt(child, index);
		child.setStageRoot(this);
	}

	@Override
	public void removeChild(DisplayObject child) {
		super.removeChild(child);
		// After the base removal, the stage root is cleared again.
		child.setStageRoot(null);
	}

	@Override
	public void updateTransform() {
		// Updates only the children; the stage's own transform is not recomputed here.
		int numChildren = getChildren().size();
		for (int i = 0; i < numChildren; i++) {
			getChildren().get(i).updateTransform();
		}
	}

	public interface StageFactory {
		Stage create(Renderer renderer);
	}
}
