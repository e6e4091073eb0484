package yo.app.hud;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import yo.app.App;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Owns the forecast panel of a landscape screen: built on first request, refreshed when the
 * moment, the forecast or the moment model changes (the model also announces itself when the
 * screen resumes, e.g. back from the settings with other units), released by dispose().
 */
public class ForecastPanelController {
    private final App app;
    private ForecastPanel view;
    private MomentModel momentModel;
    private final LibEventListener<LibEvent> changeListener = e -> onModelChange();

    public ForecastPanelController(App app) {
        this.app = app;
    }

    public ForecastPanel requestView() {
        if (view == null) {
            momentModel = app.getModel().getMomentModel();
            view = new ForecastPanel(momentModel);
            view.setInteractive(true);
            momentModel.moment.onChange.add(changeListener);
            momentModel.location.weather.forecast.onChange.add(changeListener);
            momentModel.eventDispatcher.add(changeListener);
        }
        return view;
    }

    public ForecastPanelSkin requestSkin() {
        return requestView().getSkin();
    }

    public ForecastPanel getView() {
        return view;
    }

    public ForecastPanel getPanel() {
        return requestView();
    }

    /**
     * The control that takes the focus on TV.
     */
    public ForecastPanel getFocusTarget() {
        return requestView();
    }

    private void onModelChange() {
        if (view != null) {
            view.update();
        }
    }

    public void dispose() {
        if (view == null) {
            return;
        }
        momentModel.moment.onChange.remove(changeListener);
        momentModel.location.weather.forecast.onChange.remove(changeListener);
        momentModel.eventDispatcher.remove(changeListener);
        view.dispose();
        view = null;
        momentModel = null;
    }
}
