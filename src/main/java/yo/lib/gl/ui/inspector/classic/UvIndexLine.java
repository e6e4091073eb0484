/*
 * Shows the UV index as a looked-up label and a number. The line is hidden when weather is
 * unavailable or the index is not provided. The label is built once on the first attach, and
 * update and onSchemeChange reapply the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.render.text.TextLabel;
import app.weather.Weather;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.ErrorStrings;

public class UvIndexLine extends TabletInspectorLine {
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
        boolean visible = wdata.available && wdata.ultraVioletIndex.isProvided();

        this.myTxt.setVisible(visible);
        // Text is set only while visible, so a hidden line keeps its last text. An index of 7
        // reads as the looked-up label, a space and "7".
        if (visible) {
            int index = wdata.ultraVioletIndex.value;
            String text = ErrorStrings.get("UV index") + " " + index;
            this.myTxt.setText(text);
        }
        this.updateColor();
    }

    @Override
    public void doDetach() {
    }
}
