/*
 * Shows the water temperature as localized "Water" text followed by the formatted amount, and
 * hides the field when no value is available. The field is created once on attach, and colour and
 * alpha follow the host on both updates and scheme changes.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.weather.entity.FloatEntity;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.ErrorStrings;

import engine.core.render.text.TextField;

public class WaterPart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor () {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	public WaterPart () {
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[water]");
	}

	@Override
	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		Weather w = myHost.getMomentModel().weather;

		FloatEntity f = w.water.temperature;
		// The value shows only if the weather is available and the water temperature is provided;
		// otherwise the old text stays but is hidden.
		boolean isVisible = w.available && f.isProvided();

		if (isVisible) {
			// The amount is formatted against the whole weather object; a formatted "12°" would
			// read as the localized form of "Water 12°".
			String value = ErrorStrings.get("Water") + " " + PrecipitationAmounts.formatAmount(w, f, false, false);
			myTxt.setText(value);
		}
		myTxt.setVisible(isVisible);

		updateColor();
	}
}
