/*
 * Shows a TimeLabel bound to the host's moment as it is at attach time. update is empty, so this
 * part writes nothing to the label after creating it.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {

	private TimeLabel myLabel;

	public TimePart () {
	}

	@Override
	public void doAttach () {
		// The label is created only on the first attach.
		if (myLabel != null) return;
		myLabel = new TimeLabel(myHost.getMomentModel().moment);
	}

	@Override
	public void doDetach () {

	}

	@Override
	public DisplayObject getView () {
		return myLabel;
	}

	@Override
	public void update () {
	}
}
