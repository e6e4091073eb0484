/*
 * Shows the text from formatVisibility while weather is available and hides itself otherwise. The
 * label is built once on the first attach, and update and onSchemeChange both reapply the host's
 * text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.render.text.TextLabel;
import app.weather.PrecipitationAmounts;
import app.weather.Weather;

import rs.lib.mp.display.DisplayObject;

public class VisibilityLine extends TabletInspectorLine {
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
        boolean visible = wdata.available;

        this.myTxt.setVisible(visible);
        // While hidden, the label keeps the text from its last visible update.
        if (visible) {
            String text = PrecipitationAmounts.formatVisibility(wdata);
            this.myTxt.setText(text);
        }
        this.updateColor();
    }

    @Override
    public void doDetach() {
    }
}
