/*
 * Shows the day's sunset time as an icon-plus-text label inside the phone inspector, mirroring the
 * sunrise part. doAttach builds the label once, and update reads the sunset from the host's moment
 * model, writes it as text and reapplies the host's colour and alpha. Scheme changes reapply only
 * the colour. The label must exist, so doAttach has to run before update or onSchemeChange.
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

public class SunsetPart extends PhoneInspectorPart {
private TextLabel myLabel;
private void updateColor() {
	myLabel.setColorLight(myHost.getTextColor());
	myLabel.setAlpha(myHost.getTextAlpha());
}
@Override
public void doAttach() {
	// Repeated attaches reuse the label already built.
	if (myLabel != null) return;
	float uiScale = Stage.Companion.getInstance().getUiManager().scale;
	TextField txt = myHost.createSimpleTextField("[sunset]");
	TextureSprite icon = CoreView.getThreadInstance().uiAtlas.findTexture("sunset");
	myLabel = new TextLabel(icon, txt);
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
	long time = myHost.getMomentModel().day.getSunRiseSet().getSunset();
	String value;
	// A sunset of 0 means no value, so the lowercased localized "Absent" text replaces a formatted
	// time.
	if (time != 0) {
		TimeFormatter formatter = TimeFormatter.getInstance();
		value = formatter.format(time, false, true);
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
