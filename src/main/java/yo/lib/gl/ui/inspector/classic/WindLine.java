/*
 * Shows the current wind as one container holding a speed text, a direction arrow and a direction
 * label. doAttach builds these once; update reads the host's moment weather, decides visibility
 * and text, then sets the arrow's direction and visibility. updateColor runs after each visible
 * update and on scheme change. The arrow image is tinted white and takes only the host alpha,
 * while both texts take the host color and alpha. update dereferences the container and text
 * fields, so doAttach must run first.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.weather.forecast.Wind;
import app.core.textures.CoreView;

import engine.core.render.text.TextField;
import app.core.ui.widget.UiContainer;
import app.core.ui.widget.layout.ContainerLayout;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.units.UnitManager;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;

public class WindLine extends TabletInspectorLine {
	private ArrowControl myArrow;
	private UiContainer myContainer;
	private TextField myTxt;
	private TextField myStateTxt;

	private void updateColor () {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();

		myArrow.getImage().setColor(0xffffff);
		myArrow.getImage().setAlpha(alpha);
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
		myStateTxt.setColor(color);
		myStateTxt.setAlpha(alpha);
	}

	@Override
	public void doAttach () {
		// Attach builds the container only once, and doDetach leaves it in place, so a later
		// attach reuses the same views.
		if (myContainer != null) return;

		float uiScale = Stage.Companion.getInstance().getUiManager().scale;
		ContainerLayout layout = new ContainerLayout();
		// Padding grows with the UI scale; a scale of 2 gives 15.
		layout.setPadding(uiScale * 7.5f);
		layout.setLayoutType(2);
		myContainer = new UiContainer(layout);
		TextField valueTxt = new TextField(myHost.fontStyle);
		myTxt = valueTxt;
		valueTxt.alignment = 0;
		myContainer.addChild(valueTxt);
		TextureSprite t = CoreView.getThreadInstance().uiAtlas.getTexture("arrow1");
		t.setFiltering(2);
		myArrow = new ArrowControl(t);

		// Initial arrow direction in radians, kept until update sets a direction from the weather.
		double angle = 0.5235987755982988f;
		myArrow.setDirection((float)angle);
		myContainer.addChild(myArrow);
		TextField stateTxt = new TextField(myHost.fontStyle);
		myStateTxt = stateTxt;
		stateTxt.alignment = 0;
		myContainer.addChild(stateTxt);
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
		WeatherUi weatherUi = AndroidYoStage.getThreadInstance().getWeatherUi();

		String title = ErrorStrings.get("Wind");
		Weather weather = myHost.getMomentModel().weather;
		Wind wind = weather.wind;
		float speed = wind.speed.getValue();
		// Defaults hide the whole row with empty text unless the weather is available.
		String errorText = null;
		boolean arrowVisible = false;
		boolean visible = false;
		String text = "";

		if (weather.available) {
			visible = weather.available;
			arrowVisible = visible;
			errorText = wind.error;
			// A wind error hides the arrow. The row stays visible only when weatherUi.skip returns
			// false for that error, and then the formatted error replaces the speed text.
			if (errorText != null) {
				arrowVisible = false;
				visible = !weatherUi.skip(errorText);
				if (visible) {
					text = weatherUi.formatErrorText(title, errorText);
				}
			}
		}
		myContainer.setVisible(visible);
		// A hidden row returns early, so its text, arrow and colors keep their previous values.
		if (!visible) return;
		// The empty branch keeps the error text set above.
		if (errorText != null) {
		} else if (wind.speed.calm) {
			// Calm wind shows only the title and the word, with no arrow.
			text = title + ":  " + ErrorStrings.get("Calm");
			arrowVisible = false;
		} else {
			String unitName = "wind_speed";
			// The sign of the speed is dropped before formatting.
			String value = UnitManager.format(unitName, Math.abs(speed), false);
			float gusts = wind.gusts.getValue();
			if (!Float.isNaN(gusts)) {
				// Gusts are appended as a range only when known and more than 0.01 away from the
				// speed; for example, speed 5 and gusts 9 format as "5-9" in the current unit.
				if (Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
					value += "-" + UnitManager.format(unitName, Math.abs(gusts), false);
				}
			}

			String speedUnit = UnitManager.getInstance().getUnit(unitName);
			text = title + "  " + value + " " + UnitManager.getSymbol(speedUnit);
			// The direction label stays hidden unless a fixed direction is shown below.
			myStateTxt.setVisible(false);

			// A variable direction appends the lowercased word and hides the arrow, because there
			// is no single bearing.
			if (wind.direction.variable) {
				text += " " + ErrorStrings.get("Variable").toLowerCase(Locale.getDefault());
				arrowVisible = false;
			} else {
				myStateTxt.setVisible(true);
				float direction = wind.direction.getValue();
				if (arrowVisible) {
					// Degrees become radians for the arrow; 90 gives about 1.571.
					float angle = (float)(direction * Math.PI / 180);
					myArrow.setDirection(angle);
				}
				// The title is dropped here, and the speed sits beside the arrow and the direction
				// label instead.
				text = value + " " + UnitManager.getSymbol(speedUnit);
				myStateTxt.setText(PrecipitationAmounts.describeWindDirection(direction, true, false));
			}
		}
		myTxt.setText(text);
		myContainer.invalidate();
		myArrow.setVisible(arrowVisible);
		updateColor();
	}
}
