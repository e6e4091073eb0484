/*
 * Shows the current temperature in a text field that uses the host's temperature font style.
 * doAttach creates the field once, and update formats the host's weather through
 * PrecipitationAmounts and then reapplies the host's colour and alpha, which scheme changes also
 * refresh.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.PrecipitationAmounts;

import rs.lib.mp.display.DisplayObject;

import engine.core.render.text.TextField;

public class TemperaturePart extends PhoneInspectorPart {

	public TextField myTxt;

	private void updateColor () {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	public TemperaturePart () {
	}

	@Override
	public void doAttach () {
		// The guard keeps one field across repeated attaches.
		if (myTxt != null) return;
		myTxt = new TextField(myHost.temperatureFontStyle);
	}

	@Override
	public void doDetach () {
	}

	@Override
	public DisplayObject getView () {
		return myTxt;
	}

	@Override
	public void onSchemeChange () {
		updateColor();
	}

	@Override
	public void update () {
		String value = PrecipitationAmounts.formatTemperature(myHost.getMomentModel().weather, false, false);
		myTxt.setText(value);
		updateColor();
	}
}
