/*
 * Creates the TimeBar on the first requestView (getTimeBar does the same), makes it interactive
 * and subscribes to the moment's onChange, so every change invalidates the bar. getView never
 * creates the bar and returns null before a request or after dispose. dispose unsubscribes,
 * disposes the bar and clears both references, so a later request builds a new bar and subscribes
 * again. A dispose before any request does nothing.
 */
package yo.app.hud;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.app.App;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Owns the time bar of a landscape screen: built on first request, moved with the moment,
 * released by dispose().
 */
public class TimeBarController {
    private final App app;
    private TimeBar view;
    private MomentModel momentModel;
    /**
     * Held in a field so dispose can remove this same listener instance.
     */
    private final LibEventListener<LibEvent> momentListener = e -> onMomentChange();

    public TimeBarController(App app) {
        this.app = app;
    }

    public TimeBar requestView() {
        if (view == null) {
            // Kept so dispose removes the listener from the model it was added to.
            momentModel = app.getModel().getMomentModel();
            view = new TimeBar(momentModel);
            view.setInteractive(true);
            momentModel.moment.onChange.add(momentListener);
        }
        return view;
    }

    public TimeBar getView() {
        return view;
    }

    public TimeBar getTimeBar() {
        return requestView();
    }

    private void onMomentChange() {
        if (view != null) {
            view.invalidate();
        }
    }

    public void dispose() {
        if (view == null) {
            return;
        }
        momentModel.moment.onChange.remove(momentListener);
        view.dispose();
        view = null;
        momentModel = null;
    }
}
