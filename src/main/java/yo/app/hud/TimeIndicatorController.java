package yo.app.hud;

import app.core.render.text.TextLabel;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeFormatter;
import rs.lib.mp.time.TimeTicker;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * The local time of the moment shown at the top left of the HUD; while the moment is not live
 * the time is dimmed. Built on first request, released by dispose().
 */
public class TimeIndicatorController {
    private final LandscapeScreen screen;
    private TextLabel view;
    private MomentModel momentModel;
    /** Ticks on each change of the moment and, while it is live, once a minute. */
    private TimeTicker ticker;
    private final LibEventListener<Object> momentListener = e -> update();

    public TimeIndicatorController(LandscapeScreen screen) {
        this.screen = screen;
    }

    public TextLabel requestView() {
        if (view == null) {
            UiManager uiManager = screen.getApp().getView().getStage().getUiManager();
            view = new TextLabel(uiManager.getTheme().timeFontStyle);
            view.name = "time-indicator";
            momentModel = screen.getApp().getModel().getMomentModel();
            ticker = new TimeTicker(momentModel.moment);
            ticker.events.add(momentListener);
            update();
        }
        return view;
    }

    /**
     * Rewrites the time; dimmed while the moment is not live.
     */
    public void update() {
        if (view == null) {
            return;
        }
        Moment moment = momentModel.moment;
        view.setText(TimeFormatter.getInstance().formatTime(moment.getLocalTime(), false, false));
        UiManager uiManager = screen.getApp().getView().getStage().getUiManager();
        float alpha = uiManager.getFloat("alpha");
        view.setColor(uiManager.getInt("color"));
        view.setAlpha(moment.isLive() ? alpha : alpha * 0.6f);
        screen.invalidate();
    }

    public void dispose() {
        if (view == null) {
            return;
        }
        ticker.dispose();
        view.dispose();
        view = null;
        momentModel = null;
    }
}
