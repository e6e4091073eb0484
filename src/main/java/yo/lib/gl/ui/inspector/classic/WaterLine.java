/*
 * Shows the water temperature after a "Water" label, only while weather is available and the water
 * temperature entity is provided. The label is built on the first attach and reused, and update
 * and onSchemeChange both reapply the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.render.text.TextLabel;
import app.weather.entity.FloatEntity;
import app.weather.PrecipitationAmounts;
import app.weather.Weather;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.ErrorStrings;

public class WaterLine extends TabletInspectorLine {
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

        this.myTxt = new TextLabel(this.myHost.fontStyle);
        this.myTxt.alignment = 0;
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
        Weather wdata = this.myHost.getMomentModel().weather;
        FloatEntity entity = wdata.water.temperature;
        boolean visible = wdata.available && entity.isProvided();

        // The text is the looked-up "Water" string, a space and the formatted value. While hidden,
        // the label keeps its previous text.
        if (visible) {
            String text = ErrorStrings.get("Water") + " " + PrecipitationAmounts.formatWater(wdata, entity, false, false);
            this.myTxt.setText(text);
        }
        this.myTxt.setVisible(visible);
        this.updateColor();
    }

    @Override
    public void doDetach() {
    }

}
