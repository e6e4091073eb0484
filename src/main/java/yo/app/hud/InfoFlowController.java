package yo.app.hud;

import app.core.render.text.TextLabel;
import rs.lib.mp.RsError;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;

/**
 * A line of information under the HUD: shown while the current weather could not be loaded, with
 * the reason; otherwise there is no view.
 */
public class InfoFlowController {
    private final LandscapeScreen screen;
    private TextLabel view;
    private MomentModel momentModel;
    private final LibEventListener<LibEvent> weatherListener = e -> update();

    public InfoFlowController(LandscapeScreen screen) {
        this.screen = screen;
        momentModel = screen.getApp().getModel().getMomentModel();
        momentModel.location.weather.current.onChange.add(weatherListener);
        update();
    }

    /**
     * Null while there is nothing to show.
     */
    public TextLabel getView() {
        return view;
    }

    /**
     * Shows or drops the line after a weather change; not shown in view mode 2.
     */
    public void update() {
        if (momentModel == null) {
            return;
        }
        CurrentWeatherLoader current = momentModel.location.weather.current;
        RsError error = current.error;
        boolean shown = error != null && screen.getViewMode() != 2;
        if (!shown) {
            if (view != null) {
                view.dispose();
                view = null;
                screen.invalidate();
            }
            return;
        }
        UiManager uiManager = screen.getApp().getView().getStage().getUiManager();
        if (view == null) {
            view = new TextLabel(uiManager.getTheme().smallFontStyle);
            view.name = "info-flow";
        }
        view.setText(error.getErrorMessage());
        view.setColor(uiManager.getInt("color"));
        view.setAlpha(uiManager.getFloat("alpha"));
        screen.invalidate();
    }

    /**
     * Places the line at y, with the screen's horizontal margin.
     */
    public void layout(float y) {
        if (view == null) {
            return;
        }
        view.setMaxWidth(screen.getWidth() - 2 * screen.marginX);
        view.validate();
        view.setX(screen.marginX);
        view.setY(y);
    }

    public void dispose() {
        if (momentModel == null) {
            return;
        }
        momentModel.location.weather.current.onChange.remove(weatherListener);
        momentModel = null;
        if (view != null) {
            view.dispose();
            view = null;
        }
    }
}
