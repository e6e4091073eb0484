package yo.activity.guide;

import android.app.Activity;

import lib.android.event.EventDispatcher;

import yo.activity.AppActivity;

/**
 * One guide (an offer, a hint or a dialog) shown over the main screen. start() runs onStart and
 * then launch; the guide ends with finish() (or cancel()), which calls onDestroy and then
 * onFinished. A guide that is not instant becomes the host's current guide while it runs.
 */
public abstract class Guide {
    protected final GuideHost host;
    public final EventDispatcher<Guide> onFinished = new EventDispatcher<>();
    /**
     * Shown at most once on this device.
     */
    public boolean showOnce;
    /**
     * Shown even when showOnce would skip it.
     */
    public boolean forced;
    /**
     * Started directly, outside the host's current-guide slot.
     */
    public boolean instant;
    protected boolean started;
    protected boolean finished;
    protected boolean isCancelled;

    public Guide(GuideHost host) {
        this.host = host;
    }

    public GuideHost getHost() {
        return host;
    }

    public GuideHost getMyHost() {
        return host;
    }

    public AppActivity getApp() {
        return host.getFragment().getApp();
    }

    public Activity getActivity() {
        return host.getFragment().getActivity();
    }

    public void start() {
        started = true;
        onStart();
        launch();
    }

    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        onDestroy();
        onFinished.dispatch(this);
    }

    public void cancel() {
        isCancelled = true;
        finish();
    }

    public boolean isRunning() {
        return started && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isDisposed() {
        return finished;
    }

    protected void onStart() {
    }

    protected void launch() {
    }

    protected void onDestroy() {
    }
}
