/*
 * Shows the current temperature in the host's temperature font, in a label built once on the first
 * attach. There is no visibility check, so the line shows whatever formatTemperature returns.
 * update and onSchemeChange both reapply the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.render.text.TextLabel;
import app.weather.PrecipitationAmounts;

import rs.lib.mp.display.DisplayObject;

public class TemperatureLine extends TabletInspectorLine {
    private TextLabel myTxt;

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (this.myTxt != null) {
            return;
        }

        this.myTxt = new TextLabel(this.myHost.temperatureFontStyle);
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
        String value = PrecipitationAmounts.formatTemperature(this.myHost.getMomentModel().weather, false, false);
        this.myTxt.setText(value);
        this.updateColor();
    }

    @Override
    public void doDetach() {
    }
}
