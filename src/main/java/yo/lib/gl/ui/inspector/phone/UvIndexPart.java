/*
 * Shows the UV index as localized "UV index" text followed by the number. The field is hidden when
 * the weather is unavailable or the index is not provided. Colour and alpha follow the host on
 * both updates and scheme changes.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.Weather;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.ErrorStrings;

import engine.core.render.text.TextField;

public class UvIndexPart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor () {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	public UvIndexPart () {
	}

	@Override
	public void doAttach () {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[uvIndex]");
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
		Weather w = myHost.getMomentModel().weather;

		// While hidden, the text is not rewritten, so the field keeps its previous value.
		boolean isVisible = w.available && w.ultraVioletIndex.isProvided();
		myTxt.setVisible(isVisible);

		if (isVisible) {
			int v = w.ultraVioletIndex.value;
			// An index of 5 gives the localized form of "UV index 5".
			String value = ErrorStrings.get("UV index") + " " + v;

			myTxt.setText(value);
		}

		updateColor();
	}
}
