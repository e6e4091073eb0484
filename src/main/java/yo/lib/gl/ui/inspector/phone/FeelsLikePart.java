/*
 * Shows the feels-like text that PrecipitationAmounts.describeFeelsLike derives from the host
 * moment's weather, in a single text field created once on first attach. update sets the text and
 * then reapplies the host's text color and alpha; scheme changes reapply only those colors.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;

import rs.lib.mp.display.DisplayObject;

import engine.core.render.text.TextField;

public class FeelsLikePart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor () {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach () {
		if (myTxt != null) return;

		myTxt = myHost.createSimpleTextField("[feelsLike]");
	}

	@Override
	public void doDetach() {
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
		Weather weather = myHost.getMomentModel().weather;
		String value = PrecipitationAmounts.describeFeelsLike(weather);
		myTxt.setText(value);
		updateColor();
	}
}
