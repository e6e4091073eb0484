/*
 * Shows when the host's weather was last updated, formatted by PrecipitationAmounts from the
 * weather and the moment's time in milliseconds. doAttach creates the text field once. Each update
 * and each detach reset a held 1000 ms timer, and update and scheme changes reapply the host's
 * colour and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.PrecipitationAmounts;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.Timer;

import engine.core.render.text.TextField;

import yo.lib.mp.model.location.moment.MomentModel;

public class UpdateTimePart extends PhoneInspectorPart {
	private TextField myTxt;
	private Timer myUpdateTimer = new Timer(1000);

	private void updateColor () {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	public UpdateTimePart () {
	}

	@Override
	public void doAttach() {
		// Later attaches keep the first field.
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[updateTime]");
	}

	@Override
	public void doDetach() {
		myUpdateTimer.reset();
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
		myUpdateTimer.reset();

		MomentModel mm = myHost.getMomentModel();
		String value = PrecipitationAmounts.formatUpdateTime(mm.weather, mm.moment.getTimeMillis());
		myTxt.setText(value);
		updateColor();
	}
}
