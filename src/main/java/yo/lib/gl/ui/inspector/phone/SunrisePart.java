/*
 * Shows the day's sunrise time as an icon-plus-text label inside the phone inspector. doAttach
 * builds the label once, and update reads the sunrise from the host's moment model and writes it
 * as text. Both update and scheme changes reapply the host's text colour and alpha. update,
 * onSchemeChange and getView rely on the label, so doAttach must run before them.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.Locale;

import app.core.textures.CoreView;
import engine.core.ui.controls.TextLabel;
import engine.core.ui.controls.style.LabelStyle;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.TimeFormatter;

import engine.core.render.text.TextField;

public class SunrisePart extends PhoneInspectorPart {
	private TextLabel myLabel;

	private void updateColor() {
		myLabel.setColorLight(myHost.getTextColor());
		myLabel.setAlpha(myHost.getTextAlpha());
	}
	@Override
	public void doAttach() {
		// Repeated attaches keep the existing label rather than building a second one.
		if (myLabel != null) return;
		float uiScale = Stage.Companion.getInstance().getUiManager().scale;
		TextField txt = myHost.createSimpleTextField("[sunrise]");
		TextureSprite icon = CoreView.getThreadInstance().uiAtlas.findTexture("sunrise");
		myLabel = new TextLabel(icon, txt);
		// The size follows the stage UI scale, so at scale 2 the value is 8.
		myLabel.setSize(4 * uiScale);
		((LabelStyle)myLabel.getStyle()).setAlign(2);
	}
	@Override
	public DisplayObject getView() {
		return myLabel;
	}
	@Override
	public void onSchemeChange() {
		updateColor();
	}
	@Override
	public void update() {
		long time = myHost.getMomentModel().day.getSunRiseSet().getSunrise();
		String value;
		// A sunrise of 0 means no value; the localized "Absent" text is then shown, lowercased in
		// the default locale.
		if (time != 0) {
			TimeFormatter formatter = TimeFormatter.getInstance();
			value = formatter.format(time,false, true);
		}
		else {
			value = ErrorStrings.get("Absent").toLowerCase(Locale.getDefault());
		}
		myLabel.getTxt().setText(value);
		updateColor();
	}
	@Override
	public void doDetach() {
		
	}
}
