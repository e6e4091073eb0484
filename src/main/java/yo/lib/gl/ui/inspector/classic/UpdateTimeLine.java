/*
 * Shows the weather update time in a small-font, left-aligned label built on the first attach, 275
 * scaled units wide. The text is rebuilt on each update, and the host's text color and alpha are
 * reapplied on update and on scheme change.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.render.text.TextLabel;
import app.weather.PrecipitationAmounts;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.time.Timer;

import yo.lib.mp.model.location.moment.MomentModel;

public class UpdateTimeLine extends TabletInspectorLine {
    private TextLabel myTxt;
    /**
     * The timer is reset on every update and again on detach.
     */
    private Timer myUpdateTimer = new Timer(1000);

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (this.myTxt != null) {
            return;
        }
        float scale =  Stage.Companion.getInstance().getUiManager().scale;

        this.myTxt = new TextLabel(this.myHost.smallFontStyle);
        this.myTxt.setWidth(275 * scale);
        this.myTxt.alignment = 0;
    }

    @Override
    public void doDetach() {
        this.myUpdateTimer.reset();
    }

    @Override
    public DisplayObject getView() {
        return this.myTxt;
    }

    @Override
    public void onSchemeChange() {
        this.updateColor();
    }

    @Override
    public void update() {
        this.myUpdateTimer.reset();

        MomentModel momentModel = this.myHost.getMomentModel();
        // Both the weather and the moment's time in milliseconds go into the text, so it can
        // change when either one does.
        String value = PrecipitationAmounts.formatUpdateTime(momentModel.weather, momentModel.moment.getTimeMillis());
        this.myTxt.setText(value);
        this.updateColor();
    }
}
