/*
 * Full-stage loading overlay that draws a background quad, hosts one swappable WaitScreenPage and
 * fades its own alpha in and out. A fade registers the tick listener on the timer, and each tick
 * moves alpha linearly from startAlpha to finishAlpha over fadeIntervalSec, then runs the pending
 * finish handler. Completion is true once the assigned task has finished and the current page, if
 * any, reports complete; each change is announced through onCompleteChange. The page is attached
 * only while the screen is visible and has a parent, and the screen follows stage size only while
 * visible. setTask must be called before validateComplete can run, because it throws while the
 * task is null.
 */
package yo.lib.gl.ui.screen.wait;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lib.android.event.EventDispatcher;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Stage;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.layout.box.Box;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Timer;

import yo.lib.mp.model.location.LocationManager;

/**
 * Multi-page wait screen.
 * Used to show loading progress.
 */
public final class WaitScreen extends Box {
    private static final int BACKGROUND = 1320503;
    /**
     * When true, setAlpha multiplies every requested alpha by 0.8, so the screen can never report
     * itself as opaque.
     */
    private static boolean DEBUG_TRANSPARENT;
    public static final Companion Companion = new Companion(null);
    /**
     * Caller-supplied callback from fadeIn or fadeOut; the internal onFadeIn or onFadeOut handler
     * hands it on and clears it.
     */
    private FinishCallback fadeFinishCallback;
    /**
     * Internal handler (onFadeIn or onFadeOut) that onFadeFinish runs once when the current fade
     * ends or is cancelled.
     */
    private FinishCallback fadeFinishHandler;
    /**
     * Length of one full fade, whatever distance alpha has to travel; the 0.4 default gives 400
     * ms.
     */
    private float fadeIntervalSec;
    private float finishAlpha;
    private boolean isComplete;
    /**
     * True from fadeTo starting the timer until completeFade or cancelFade stops it.
     */
    private boolean isFadePending;
    /**
     * True whenever the alpha last passed through setAlpha differs from exactly 1.0.
     */
    private boolean isTransparent;
    public LocationManager locationManager;
    public FontSpec mediumFontStyle;
    private EventDispatcher<Object> onCompleteChange;
    public EventDispatcher<Object> onTransparentChange;
    public EventDispatcher<Object> onVisibleChange;
    private WaitScreenPage page;
    private ProgressWaitPage progressPage;
    public FontSpec smallFontStyle;
    private float startAlpha;
    /**
     * Timestamp taken in fadeTo that the tick listener measures elapsed time from.
     */
    private long startMs;
    private Task2 task;
    public FontSpec temperatureFontStyle;
    private final Quad background;
    private Timer timer;
    private final LibEventListener<LibEvent> tick;
    private final LibEventListener<Object> onStageResize;
    private final LibEventListener<Object> onPageCompleteChange;
    private final FinishCallback onFadeIn;
    private final FinishCallback onFadeOut;
    private final LibEventListener<LibEvent> onTaskFinish;

    public static final class Companion {
        private Companion() {
        }

        public final boolean getDEBUG_TRANSPARENT() {
            return WaitScreen.DEBUG_TRANSPARENT;
        }

        public final void setDEBUG_TRANSPARENT(boolean value) {
            WaitScreen.DEBUG_TRANSPARENT = value;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public interface FinishCallback {
        void onFinish(boolean success);
    }

    public WaitScreen() {
        background = new Quad();
        timer = new Timer(1L);
        onCompleteChange = new EventDispatcher();
        onVisibleChange = new EventDispatcher();
        onTransparentChange = new EventDispatcher();
        fadeIntervalSec = 0.4f;
        name = "WaitScreen";
        background.setColor(BACKGROUND);
        background.name = "background";
        addChild(background);
        page = null;
        // Per-tick interpolation. With startAlpha 0, finishAlpha 1 and a 0.4 s interval, 200 ms
        // elapsed gives d = 0.5 and alpha 0.5. At 450 ms d is 1.125, which is clamped to 1 and
        // ends the fade.
        tick = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                long now = PlatformKt.getTimeMillis();
                // fadeTo reads System.currentTimeMillis while ticks read PlatformKt.getTimeMillis.
                // Moving startMs forward keeps d from going negative, which would push alpha past
                // startAlpha.
                if (now < startMs) {
                    startMs = now;
                }
                float d = (float) (now - startMs) / (getFadeIntervalSec() * 1000);
                boolean finished = false;
                if (d > 1) {
                    d = 1;
                    finished = true;
                }
                float alpha = startAlpha + (finishAlpha - startAlpha) * d;
                setAlpha(alpha);
                if (finished) {
                    completeFade();
                }
            }
        };
        // Refits the screen to the stage on resize. It is subscribed only while the content is
        // visible, and the visibility check covers any event still delivered after hiding.
        onStageResize = new LibEventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                if (!isVisible()) {
                    return;
                }
                Stage stage = getStage();
                if (stage == null) throw new IllegalStateException("Required value was null.");
                setSize(stage.getWidth(), stage.getHeight());
                apply();
            }
        };
        onPageCompleteChange = new LibEventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                validateComplete();
            }
        };
        // Forwards the fade result to the caller's callback, clearing the field first so that
        // callback may start another fade.
        onFadeIn = new FinishCallback() {
            @Override
            public void onFinish(boolean canceled) {
                FinishCallback fadeHandlerHold = fadeFinishCallback;
                fadeFinishCallback = null;
                if (fadeHandlerHold != null) {
                    fadeHandlerHold.onFinish(canceled);
                }
            }
        };
        // Also hides the screen after the callback, even when the fade was cancelled, so a
        // cancelled fade-out still ends invisible.
        onFadeOut = new FinishCallback() {
            @Override
            public void onFinish(boolean canceled) {
                FinishCallback fadeHandlerHold = fadeFinishCallback;
                fadeFinishCallback = null;
                if (fadeHandlerHold != null) {
                    fadeHandlerHold.onFinish(canceled);
                }
                setVisible(false);
            }
        };
        onTaskFinish = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                validateComplete();
            }
        };
    }

    /**
     * Stops the timer and reports false to the pending handler. fadeIn and fadeOut call this
     * before installing new handlers so the old fade's handler is the one told about the
     * cancellation.
     */
    private final void cancelFade() {
        if (isFadePending) {
            Timer timer = this.timer;
            timer.stop();
            timer.onTick.remove(this.tick);
            onFadeFinish(false);
        }
        isFadePending = false;
    }

    private final void completeFade() {
        isFadePending = false;
        Timer timer = this.timer;
        timer.stop();
        timer.onTick.remove(this.tick);
        onFadeFinish(true);
    }

    /**
     * If alpha already equals the target, no timer is started and the handler gets true at once.
     * Otherwise the current alpha becomes the starting point, so a reversed fade continues from
     * wherever it stopped.
     */
    private final void fadeTo(float alpha) {
        if (isFadePending) {
            cancelFade();
        }
        if (getAlpha() == alpha) {
            onFadeFinish(true);
            return;
        }
        startMs = System.currentTimeMillis();
        startAlpha = getAlpha();
        finishAlpha = alpha;
        isFadePending = true;
        Timer timer = this.timer;
        timer.onTick.add(this.tick);
        timer.reset();
        timer.start();
    }

    /**
     * The handler is read and cleared before it is called, so it runs at most once and may install
     * a new handler.
     */
    private final void onFadeFinish(boolean success) {
        FinishCallback completeHandlerHolder = fadeFinishHandler;
        fadeFinishHandler = null;
        if (completeHandlerHolder != null) {
            completeHandlerHolder.onFinish(success);
        }
    }

    /**
     * Attaches the page only while the screen is visible and parented, and detaches it otherwise.
     * Nothing happens if the page's attached state already matches. On attach the page is added as
     * a child and sized to the screen before its attach hook runs.
     */
    private final void updatePageAttach() {
        if (isDisposed()) {
            return;
        }
        boolean needAttach = isVisible() && parent != null;

        WaitScreenPage page = this.page;

        if (page == null) {
            return;
        }
        if (page.isAttached() == needAttach) {
            return;
        }
        if (!needAttach) {
            page.detach();
            removeChild(page);
            return;
        }

        addChild(page);
        page.setSize(getWidth(), getHeight());
        page.attach();
        invalidate();
    }

    /**
     * Completion is task.isFinished() AND page.isComplete(); with no page only the task counts. A
     * dispatch happens only when the combined value flips.
     */
    private final void validateComplete() {
        Task2 task = this.task;
        if (task == null) throw new IllegalStateException("Required value was null.");
        boolean complete = task.isFinished();
        WaitScreenPage page = this.page;
        if (page != null) {
            complete = complete && page.isComplete();
        }
        if (isComplete == complete) {
            return;
        }
        this.isComplete = complete;
        onCompleteChange.dispatch(null);
    }

    /**
     * Subscribes to stage resizes and fits the stage only while shown, then re-evaluates page
     * attachment and notifies onVisibleChange.
     */
    @Override
    protected void doContentVisible(boolean visible) {
        Stage stage = getStage();
        if (stage != null) {
            if (visible) {
                stage.onResize.add(this.onStageResize);
                setSize(stage.getWidth(), stage.getHeight());
                invalidate();
                apply();
            } else {
                stage.onResize.remove(this.onStageResize);
            }
        }
        updatePageAttach();
        onVisibleChange.dispatch(null);
    }

    /**
     * The page is disposed here only when it has no parent; a page that is still a child is left
     * alone and its reference kept. The timer is stopped so no tick arrives after disposal.
     */
    @Override
    protected void doDispose() {
        WaitScreenPage page = this.page;
        if (page != null && page.parent == null) {
            if (!page.isDisposed()) {
                page.dispose();
            }
            this.page = null;
        }
        progressPage = null;
        timer.stop();
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        Box pa = page;
        if (pa != null) {
            pa.setSize(getWidth(), getHeight());
        }
        background.setSize(getWidth(), getHeight());
    }

    /**
     * Matches the stage size when added to a stage while already visible; onStageResize is not
     * subscribed from here.
     */
    @Override
    public void doStageAdded() {
        super.doStageAdded();
        if (isContentVisible()) {
            Stage stage = getStage();
            if (stage == null) throw new IllegalStateException("Required value was null.");
            setSize(stage.getWidth(), stage.getHeight());
        }
    }

    /**
     * Shows the screen before fading so the fade from the current alpha up to 1 is rendered.
     */
    public final void fadeIn(FinishCallback onFinish) {
        if (isFadePending) {
            cancelFade();
        }
        fadeFinishCallback = onFinish;
        fadeFinishHandler = onFadeIn;
        setVisible(true);
        fadeTo(1);
    }

    /**
     * Requires a stage. While the renderer is paused, alpha jumps to 0 and onFadeOut runs
     * immediately with true, which calls the callback and then hides the screen.
     */
    public final void fadeOut(FinishCallback onFinish) {
        if (isFadePending) {
            cancelFade();
        }
        fadeFinishCallback = onFinish;
        fadeFinishHandler = onFadeOut;
        Stage stage = getStage();
        if (stage == null) throw new IllegalStateException("Required value was null.");
        // No animation while the renderer is paused
        if (stage.getRenderer().isPaused()) {
            setAlpha(0);
            onFadeFinish(true);
            return;
        }
        fadeTo(0);
    }

    @Override
    public float getAlpha() {
        return super.getAlpha();
    }

    public final float getFadeIntervalSec() {
        return this.fadeIntervalSec;
    }

    /**
     * This getter and the three font getters throw if the field was never set, so callers must
     * assign these before first use.
     */
    public final LocationManager getLocationManager() {
        LocationManager location = this.locationManager;
        if (location != null) {
            return location;
        }
        Intrinsics.throwUninitializedPropertyAccessException("locationManager");
        throw null;
    }

    public final FontSpec getMediumFontStyle() {
        FontSpec fontSpec = this.mediumFontStyle;
        if (fontSpec != null) {
            return fontSpec;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediumFontStyle");
        throw null;
    }

    public final EventDispatcher<Object> getOnCompleteChange() {
        return this.onCompleteChange;
    }

    public final WaitScreenPage getPage() {
        return this.page;
    }

    public final ProgressWaitPage getProgressPage() {
        return this.progressPage;
    }

    public final FontSpec getSmallFontStyle() {
        FontSpec fontSpec = this.smallFontStyle;
        if (fontSpec != null) {
            return fontSpec;
        }
        Intrinsics.throwUninitializedPropertyAccessException("smallFontStyle");
        throw null;
    }

    public final Task2 getTask() {
        return this.task;
    }

    public final FontSpec getTemperatureFontStyle() {
        FontSpec fontSpec = this.temperatureFontStyle;
        if (fontSpec != null) {
            return fontSpec;
        }
        Intrinsics.throwUninitializedPropertyAccessException("temperatureFontStyle");
        throw null;
    }

    /**
     * Sets visibility and alpha directly, leaving any running fade and its handlers untouched.
     */
    public final void instantFadeIn(){
        setVisible(true);
        setAlpha(1);
    }

    public final void instantFadeOut(){
        setVisible(false);
        setAlpha(0);
    }

    public final boolean isTransparent() {
        return this.isTransparent;
    }

    /**
     * Creates the progress page once, on first request; this needs locationManager to be set, or
     * getLocationManager throws.
     */
    public final ProgressWaitPage requestProgressPage() {
        ProgressWaitPage t = this.progressPage;
        if (t == null) {
            t = new ProgressWaitPage(this, getLocationManager());
            this.progressPage = t;
        }
        return t;
    }

    @Override
    public void setAlpha(float alpha) {
        if (DEBUG_TRANSPARENT) {
            alpha *= 0.8f;
        }
        // Exact comparison: only an alpha of exactly 1.0 counts as opaque. With DEBUG_TRANSPARENT
        // set, a requested 1.0 becomes 0.8 and stays transparent.
        boolean transparent = !(alpha == 1.0f);
        if (this.isTransparent != transparent) {
            this.isTransparent = transparent;
            onTransparentChange.dispatch(null);
        }
        super.setAlpha(alpha);
    }

    public final void setFadeIntervalSec(float fadeIntervalSec) {
        this.fadeIntervalSec = fadeIntervalSec;
    }

    public final void setLocationManager(LocationManager locationInfo2) {
        Intrinsics.checkNotNullParameter(locationInfo2, "<set-?>");
        this.locationManager = locationInfo2;
    }

    public final void setMediumFontStyle(FontSpec fontSpec) {
        Intrinsics.checkNotNullParameter(fontSpec, "<set-?>");
        this.mediumFontStyle = fontSpec;
    }

    public final void setOnCompleteChange(EventDispatcher<Object> eventDispatcher) {
        Intrinsics.checkNotNullParameter(eventDispatcher, "<set-?>");
        this.onCompleteChange = eventDispatcher;
    }

    /**
     * Moves the completion listener from the old page to the new one and detaches the old page if
     * it was attached. updatePageAttach then attaches the new page if the screen is currently
     * shown.
     */
    public final void setPage(WaitScreenPage newPage) {
        Intrinsics.checkNotNullParameter(newPage, "newPage");
        WaitScreenPage oldPage = this.page;
        if (oldPage == newPage) {
            return;
        }
        if (oldPage != null) {
            oldPage.getOnCompleteChange().remove(this.onPageCompleteChange);
            if (oldPage.isAttached()) {
                oldPage.detach();
                removeChild(oldPage);
            }
        }
        newPage.getOnCompleteChange().add(this.onPageCompleteChange);
        this.page = newPage;
        updatePageAttach();
    }

    public final void setSmallFontStyle(FontSpec fontSpec) {
        Intrinsics.checkNotNullParameter(fontSpec, "<set-?>");
        this.smallFontStyle = fontSpec;
    }

    /**
     * Passing the current task again is a no-op. Otherwise the listener moves from the previous
     * task's finish signal to the new one, and the page sees both tasks before completion is
     * recomputed.
     */
    public final void setTask(Task2 task) {
        Task2 prevTask = this.task;
        if (prevTask == task) {
            return;
        }
        // Rejects null only when it would replace a task; null while no task is set returns at the
        // identity check above.
        if (task == null) throw new IllegalStateException("Required value was null.");
        if (prevTask != null) {
            EventFlow<LibEvent> eventFlow = prevTask.onFinishSignal;
            if (eventFlow != null) {
                eventFlow.remove(this.onTaskFinish);
            }
        }
        Task2 prevTask2 = this.task;
        this.task = task;
        WaitScreenPage page = this.page;
        if (page != null) {
            page.onTaskChange(task, prevTask2);
        }
        task.onFinishSignal.add(this.onTaskFinish);
        validateComplete();
    }

    public final void setTemperatureFontStyle(FontSpec fontSpec) {
        Intrinsics.checkNotNullParameter(fontSpec, "<set-?>");
        this.temperatureFontStyle = fontSpec;
    }
}
