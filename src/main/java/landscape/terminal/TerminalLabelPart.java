/*
 * Shows the current location's name as a text label on the terminal. The label is created on
 * attach and rebuilt when the whole context changes or a temperature range arrives in the moment
 * delta. Light-only changes go to updateLight instead.
 */
package landscape.terminal;

import app.landscape.region.context.LandscapeDelta;

import app.landscape.LandscapePart;

import app.core.render.text.TextLabel;

import rs.lib.mp.font.FontSpec;

import yo.lib.mp.model.location.moment.ChangeFlags;

public class TerminalLabelPart extends LandscapePart {
	private TextLabel label;

	protected void doAttach() {
		FontSpec font = this.getContext().getMediumFontStyle();
		this.label = new TextLabel(font);
		this.label.name = "label_mc";
		float size = font.getSize();
		float f = 18.0F * this.getVectorScale();
		// The label is scaled to a fixed height of 18 vector units whatever the font size; for
		// example, a 36-point font at vector scale 1 gets a scale of 0.5.
		float scale = f / size;
		this.label.setFiltering(2);
		this.label.setScaleX(scale);
		this.label.setScaleY(scale);
		this.getContainer().addChild(this.label);
		this.update();
	}

	protected void doLandscapeContextChange(LandscapeDelta delta) {
		ChangeFlags momentModelDelta = delta.momentModelDelta;
		if(!delta.allChanged && (momentModelDelta == null || momentModelDelta.temperatureRange == null)) {
			if(delta.lightChanged) {
				this.updateLight();
			}

		} else {
			this.update();
		}
	}

	private void update() {
		if(this.label != null) {
			// A missing location info and a missing name both end up as an empty string.
			String s = this.context.model.location.getInfo() == null ? null : this.context.model.location.getInfo().getName();
			if(s == null) {
				s = "";
			}

			float d = this.getVectorScale();
			this.label.setText(s);
			TextLabel bm = this.label;
			// The scaled label is centred on x = 403 × d, and its bottom edge is placed at y = 70
			// × d.
			bm.setX(403.0F * d - bm.getWidth()*this.label.getScaleX() / 2.0F);
			bm = this.label;
			bm.setY(70.0F * d - bm.getHeight()*this.label.getScaleY());
			this.updateLight();
		}
	}

	private void updateLight() {
	}

	protected void doDispose() {
	}
}
