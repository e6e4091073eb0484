/*
 * Shows visibility distance as text formatted by PrecipitationAmounts from the host's weather.
 * doAttach creates the field once, and update and scheme changes reapply the host's colour and
 * alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.PrecipitationAmounts;

import rs.lib.mp.display.DisplayObject;

import engine.core.render.text.TextField;

public class VisibilityPart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor () {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	public VisibilityPart () {
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[visibility]");
	}

	@Override
	public void doDetach() {
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange () {
		updateColor();
	}

	@Override
	public void update () {
		String value = PrecipitationAmounts.formatVisibility(myHost.getMomentModel().weather);
		myTxt.setText(value);
		updateColor();
	}
}
