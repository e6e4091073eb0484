/*
 * Shows the host moment's day length in a single text field, created once on first attach by the
 * host's simple text factory. update sets the text and reapplies the host's text color and alpha;
 * scheme changes reapply only the colors.
 */
package yo.lib.gl.ui.inspector.phone;

import engine.core.render.text.TextField;

import rs.lib.mp.display.DisplayObject;

import yo.lib.mp.model.location.moment.MomentLabels;

public class DayLengthPart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor () {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach () {
		if (myTxt != null) return;

		myTxt = myHost.createSimpleTextField("[dayLength]");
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
		String value = MomentLabels.describeDayLength(myHost.getMomentModel());
		myTxt.setText(value);
		updateColor();
	}
}
