/*
 * Lays out the wind display: a large speed text, a small state text with an arrow, and a small
 * units text, all right-aligned within the control's width. The constructor builds and adds the
 * children using the host's font styles. WindPart sets their text and visibility, and doLayout
 * reads that visibility to place them, with the units line below the state line. The control
 * height is fixed at 24 units scaled by the UI scale.
 */
package yo.lib.gl.ui.inspector.phone;

import app.core.textures.CoreView;
import app.ui.button.UiControl;

import rs.lib.mp.display.TextureSprite;

import engine.core.render.text.TextField;

import yo.lib.gl.ui.ArrowControl;

public class WindView extends UiControl {
	private PhoneInspector myHost;
	public TextField speedTxt;
	public TextField stateTxt;
	public TextField unitsTxt;

	public ArrowControl arrow;

	public WindView(PhoneInspector host) {
		myHost = host;
		
		speedTxt = new TextField(myHost.windFontStyle);
		addChild(speedTxt);

		stateTxt = new TextField(myHost.smallFontStyle);
		stateTxt.alignment = 0;
		addChild(stateTxt);

		unitsTxt = new TextField(myHost.smallFontStyle);
		unitsTxt.alignment = 0;
		addChild(unitsTxt);

		TextureSprite icon = CoreView.getThreadInstance().uiAtlas.findTexture("arrow1");
		icon.setFiltering(2);

		arrow = new ArrowControl(icon);
		// The arrow starts at PI/6, which is 30 degrees, until the first update sets a real
		// direction.
		arrow.setDirection((float)Math.PI / 6);
		addChild(arrow);


	}
	
	@Override
	protected void doLayout() {
		// All gaps and minimum widths below are in UI units multiplied by this scale.
		float scale = getStage().getUiManager().scale;

		float x = 0;
		float w = 0;
		TextField speedTxt = this.speedTxt;
		if (speedTxt.isVisible()) w = speedTxt.getWidth();

		TextField stateTxt = this.stateTxt;
		float stateW = 0;
		if (stateTxt.isVisible()) {
			// The state column is at least 24 units wide, and widens by the arrow plus a 3-unit
			// gap when the arrow shows.
			stateW = Math.max(stateTxt.getWidth(), 24 * scale);
			if (arrow.isVisible()) stateW += 3 * scale + arrow.getWidth();
		}

		TextField unitsTxt = this.unitsTxt;
		float unitsW = 0;
		if (unitsTxt.isVisible()) unitsW = unitsTxt.getWidth();

		// The block is right-aligned. At scale 1, with speed 30, state 20 (raised to 24) plus gap
		// 3 and arrow 10 giving 37, units 15, and control width 100: actualW = 30+3+37 = 70, so x
		// = 30.
		float actualW = w + 3 * scale + Math.max(stateW, unitsW);
		x = getWidth() - actualW;

		if (speedTxt.isVisible()) {
			speedTxt.setX((float)Math.floor(x));
			speedTxt.setY((float)Math.floor(1 * scale));
			x += speedTxt.getWidth() + 2 * scale;
		}

		// The arrow gets 1 unit before it and 2 after it. The layout pass advances x by 2 units
		// after the speed text, while the width estimate allows 3.
		if (arrow.isVisible()) {
			x += 1 * scale;
			arrow.setX((float)Math.floor(x));
			x += arrow.getWidth() + 1 * scale;
			x += 1 * scale;
			arrow.setY((float)Math.floor(1 * scale));
		}

		float unitY = 1 * scale;
		if (stateTxt.isVisible()) {
			stateTxt.setX((float)Math.floor(x));
			stateTxt.setY((float)Math.floor(1 * scale));
			// The units line starts one unit below the bottom of the state text, or 1 unit from
			// the top when the state is hidden.
			unitY = stateTxt.getHeight() + 1 * scale;
		}

		if (this.speedTxt.isVisible()) {
			// The units text is placed 3 units after the speed text, so it lines up under the
			// arrow and state rather than after them.
			x = this.speedTxt.getX() + this.speedTxt.getWidth() + 3 * scale;
		}

		if (unitsTxt.isVisible()) {
			unitsTxt.setX((float)Math.floor(x));
			unitsTxt.setY((float)Math.floor(unitY));
			unitY += unitsTxt.getHeight() + 1 * scale;
		}

		setHeight(24 * scale);
	}
}
