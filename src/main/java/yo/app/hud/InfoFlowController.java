package yo.app.hud;

import yo.lib.gl.ui.weather.WeatherStatePanel;

/**
 * The info flow under the HUD: the weather state panel of the moment's location ("Updating
 * weather...", the update error with its reload button, "Weather expired", "No connection"). The
 * panel shows and fades out by itself; error feedback is off in view mode 2.
 */
public class InfoFlowController {
    private final LandscapeScreen screen;
    private WeatherStatePanel view;

    public InfoFlowController(LandscapeScreen screen) {
        this.screen = screen;
        view = new WeatherStatePanel(screen.getApp().getModel().getMomentModel());
    }

    public WeatherStatePanel getView() {
        return view;
    }

    /**
     * Follows the view mode; the panel redraws when it is on the stage.
     */
    public void update() {
        if (view == null) {
            return;
        }
        view.showWeatherErrorFeedback = screen.getViewMode() != 2;
        if (view.getStage() != null) {
            view.update();
        }
    }

    /**
     * Places the panel at y, with the screen's horizontal margin.
     */
    public void layout(float y) {
        if (view == null) {
            return;
        }
        view.validate();
        view.setX(screen.marginX);
        view.setY(y);
    }

    public void dispose() {
        if (view == null) {
            return;
        }
        view.dispose();
        view = null;
    }
}
