/*
 * Shows the moon phase as a percentage label next to an arrow, both inside one container built
 * once on first attach. update reads the phase from the host moment's sun-moon state, writes the
 * label and turns the arrow to one of two fixed angles, depending on whether the phase is below
 * one half. Colors are set on the whole container, so the text and arrow share the host tint and
 * alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.core.textures.CoreView;

import engine.core.render.text.TextField;
import app.core.ui.widget.UiContainer;
import app.core.ui.widget.layout.ContainerLayout;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.locale.ErrorStrings;

import yo.lib.gl.ui.ArrowControl;

public class MoonPhasePart extends PhoneInspectorPart {
	/**
	 * These angles are in degrees and are public and non-final, so update reads their current
	 * values each time.
	 */
	public static float ANGLE_GROWING = -155;
	public static float ANGLE_SHRINKING = -25;
	private ArrowControl myArrow;
	private UiContainer myContainer;
	private TextField myTxt;

	private void updateColor () {
		myContainer.setColorLight(myHost.getTextColor());
		myContainer.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach () {
		if (myContainer != null) return;

		ContainerLayout layout = new ContainerLayout();
		layout.setLayoutType(2);
		myContainer = new UiContainer(layout);
		myContainer.name = "moonPhase";
		final TextField txt = myHost.createSimpleTextField("[moonPhase]");
		myTxt = txt;
		myContainer.addChild(txt);
		TextureSprite t = CoreView.getThreadInstance().uiAtlas.getTexture("arrow1");
		t.setFiltering(2);
		final ArrowControl arrow = new ArrowControl(t);
		myArrow = arrow;
		myContainer.addChild(arrow);
	}

	@Override
	public void doDetach() {
	}

	@Override
	public DisplayObject getView () {
		return myContainer;
	}

	@Override
	public void onSchemeChange () {
		updateColor();
	}

	@Override
	public void update () {
		// The phase is scaled by 100 and rounded; for example, 0.374 shows as 37%.
		String fraction = String.valueOf(Math.round(myHost.getMomentModel().astro.getSunMoonState().moonPhase * 100.0)) + "%";
		String title = ErrorStrings.get("Moon Phase");
		String text = title + " " + fraction;
		myTxt.setText(text);
		// Phases below 0.5 use ANGLE_GROWING, and all others, including exactly 0.5, use
		// ANGLE_SHRINKING. The line after this converts the chosen angle to radians, so -155
		// becomes about -2.705.
		double angle = myHost.getMomentModel().astro.getSunMoonState().moonPhase < 0.5 ? ANGLE_GROWING : ANGLE_SHRINKING;
		myArrow.setDirection((float)(angle * Math.PI / 180));
		myContainer.invalidate();
		updateColor();
	}
}
