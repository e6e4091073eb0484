/*
 * Fills a WindView with the host's current wind: a speed or speed-gusts range, units, a compass
 * direction or state word, and a rotating arrow. update picks one of four layouts: hidden when
 * there is an error or no weather, "Calm", fixed direction with arrow, or "Variable" without
 * arrow. It finishes by recolouring and invalidating the view so the layout reflects the new
 * visibility. The view is created in doAttach, which must run before update or onSchemeChange.
 */
package yo.lib.gl.ui.inspector.phone;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.weather.forecast.Wind;
import app.weather.forecast.WindDirection;

import lib.android.util.PathUtils;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.units.UnitManager;

public class WindPart extends PhoneInspectorPart {
	
	public WindView myView;
	
	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();
		
		// The arrow keeps a fixed white tint; only its alpha follows the host scheme.
		myView.arrow.getImage().setColor(0xffffff);
		myView.arrow.getImage().setAlpha(alpha);
		myView.speedTxt.setColor(color);
		myView.speedTxt.setAlpha(alpha);
		myView.stateTxt.setColor(color);
		myView.stateTxt.setAlpha(alpha);
		myView.unitsTxt.setColor(color);
		myView.unitsTxt.setAlpha(alpha);
	}
	@Override
	public void doAttach () {
		if (myView != null) return;
		myView = new WindView(myHost);
	}

	@Override
	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myView;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		Weather w = myHost.getMomentModel().weather;
		Wind wind = w.wind;
		float windSpeed = wind.speed.getValue();
		boolean isArrowVisible = true;

		// Every child visibility is set in each branch, because WindView's layout depends on which
		// children are visible.
		if (wind.error == null && w.available) {
			myView.stateTxt.setVisible (true);

			// A calm wind shows only the state word, with no speed, units or arrow.
			if (wind.speed.calm) {
				isArrowVisible = false;
				myView.speedTxt.setVisible(false);
				myView.unitsTxt.setVisible(false);
				myView.stateTxt.setText(ErrorStrings.get("Calm"));
			}
			else {
				String text = "";

				// The speed is shown without its sign through Math.abs.
				if (!Float.isNaN(windSpeed)) {
					text = UnitManager.formatValue("wind_speed", Math.abs(windSpeed), false);
				}
				else {

					// A NaN speed leaves the text empty. The wind is captured and a crash report
					// is queued through runLater, so it is not logged during this update.
					final Wind wind2 = w.wind;
					PlatformKt.getPlatformFactoryAlt().runLater(() -> {
						CrashReporter.setStringKey("wind", wind2.toString());
						CrashReporter.logException(new IllegalStateException("windSpeed is NaN"));
						return null;
					});
				}

				float g = wind.gusts.getValue();
				// Gusts are appended only when they differ from the speed by more than 0.01 and
				// format differently; a speed of 5 with gusts of 9 gives "5-9".
				if (!Float.isNaN(g) && Math.abs(Math.abs(windSpeed) - Math.abs(g)) > 0.01) {
					String gusts = UnitManager.formatValue("wind_speed", Math.abs(g), false);
					if (!PathUtils.isEqual(gusts, text)) {
						text += "-" + gusts;
					}
				}

				String unitId = UnitManager.getInstance().getUnit("wind_speed");

				WindDirection windDirection = wind.direction;
				// With a fixed direction, the arrow, speed and units each show on their own.
				if (!windDirection.variable) {
					float direction = wind.direction.getValue();
					// Degrees are turned into radians for the arrow; for example, 90 becomes PI/2.
					myView.arrow.setDirection((float) (Math.PI * direction / 180));
					myView.unitsTxt.setText(UnitManager.getSymbol(unitId));
					myView.unitsTxt.setVisible(true);
					myView.stateTxt.setText(PrecipitationAmounts.formatDirection(direction, true, false));

					myView.speedTxt.setText(text);
					myView.speedTxt.setVisible(true);
				}
				else {
					// With a variable direction there is no arrow. The speed text moves into the
					// units line, for example "5-9 km/h", and the state reads "Variable".
					isArrowVisible = false;
					myView.speedTxt.setVisible(false);
					myView.unitsTxt.setText(text + " " + UnitManager.getSymbol(unitId));
					myView.unitsTxt.setVisible(true);
					myView.stateTxt.setText(ErrorStrings.get("Variable"));
				}
			}

		}
		else {
			// On a wind error or unavailable weather, every child is hidden, which leaves the view
			// empty.
			isArrowVisible = false;
			myView.speedTxt.setVisible (false);
			myView.stateTxt.setVisible (false);
			myView.unitsTxt.setVisible (false);
		}

		myView.arrow.setVisible(isArrowVisible);
		updateColor();

		// The view is invalidated because visibility and text widths changed.
		myView.invalidate();
	}
}
