/*
 * Shows a small non-interactive pair of texts, a localized precipitation label and a percentage,
 * built from the current moment's precipitation type and probability. The constructor places two
 * transparent labels in a wrapping button group, wraps that in a PrecipitationChanceWidget that
 * starts hidden, and subscribes to the moment model's dispatcher so each event re-runs refresh.
 * refresh decides visibility and, only when visible, rewrites both texts; onResume forces the same
 * pass. dispose or unsubscribe detaches the listener.
 */
package yo.app.hud;

import lib.android.gl.ui.ButtonGroup;
import app.ui.button.ButtonWidget;
import lib.android.gl.ui.PrecipitationChanceWidget;
import app.ui.button.UiControl;
import app.core.ui.widget.layout.ContainerLayout;
import lib.android.util.PathUtils;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.locale.ErrorStrings;
import app.weather.forecast.PrecipitationData;
import yo.app.App;

public class PrecipitationChanceController {
	private LandscapeScreen host;
	private PrecipitationChanceWidget container;
	private ButtonWidget chanceLabel;
	private ButtonWidget valueLabel;

	public PrecipitationChanceController(LandscapeScreen host) {
		this.host = host;

		UiManager uiManager = host.getStage().getUiManager();
		ContainerLayout layout = new ContainerLayout();
		layout.wrap = true;
		ButtonGroup container = new ButtonGroup(layout);
		ButtonWidget c = new ButtonWidget();
		c.name = "yo-transparent-button";
		this.chanceLabel = c;
		this.chanceLabel.supportsRtl = true;
		this.chanceLabel.setInteractive(false);
		this.chanceLabel.init();
		// Zero start padding here and zero end padding on the value label drop the outer padding
		// of the pair.
		this.chanceLabel.setPaddingStart(0);
		this.chanceLabel.ensureLabel().setFontStyle(uiManager.getFonts().getSmallFontStyle());
		container.addChild(this.chanceLabel);

		ButtonWidget v = new ButtonWidget();
		v.supportsRtl = true;
		v.name = "yo-transparent-button";
		this.valueLabel = v;
		this.valueLabel.init();
		this.valueLabel.setMinWidth(0);
		this.valueLabel.setPaddingEnd(0);
		this.valueLabel.ensureLabel().setFontStyle(uiManager.getFonts().getSmallFontStyle());
		container.addChild(this.valueLabel);

		this.container = new PrecipitationChanceWidget(container);
		((DisplayObject) this.container).name = "precipitationChance";
		this.container.supportsRtl = true;
		this.container.setInteractive(false);
		this.container.setVisible(false);
		// weatherListener is a field initializer, so it is already set when the constructor body
		// runs despite being declared below.
		host.getApp().getModel().getMomentModel().eventDispatcher.add(this.weatherListener);

		this.container.setVisible(false);
		// Sets the initial visibility and texts at once instead of waiting for the first model
		// event.
		refresh();
	}

	private final LibEventListener weatherListener = (LibEventListener<LibEvent>) e -> onWeatherChanged(e);

	private void onWeatherChanged(LibEvent e) {
		refresh();
	}

	private void refresh() {
		App app = host.getApp();
		PrecipitationData rain = app.getModel().getMomentModel().weather.sky.precipitation;
		float v = rain.probability;
		// Visible only if a probability is known (not NaN), both hide flags are off, locations are
		// not loading and the view mode is 0.
		boolean visible = !Float.isNaN(v) && !Flags.hidePrecipitationChance && !Flags.hideLiveInfo && !app.getLocationStore().isLoading() && host.getViewMode() == 0;
		// The host is invalidated only when visibility actually flips.
		if (this.container.isVisible() != visible) {
			this.container.setVisible(visible);
			host.invalidate();
		}
		if (!visible) {
			return;
		}
		String type = rain.type;
		String label;
		// "rain" is tested before "snow", so a type matching both gets the rain label; anything
		// else falls back to the generic label.
		if (PathUtils.contains(type, "rain")) {
			label = ErrorStrings.get("Rain chance");
		} else if (PathUtils.contains(type, "snow")) {
			label = ErrorStrings.get("Snow chance");
		} else {
			label = ErrorStrings.get("Precipitation chance");
		}
		chanceLabel.setText(label);

		// The probability is scaled by 100 and rounded, for example 0.376 gives 37.6 and then
		// "38%".
		String valueLabel = Math.round(100 * v)  + "%";
		this.valueLabel.setText(valueLabel);
	}

	public UiControl getContainer() {
		return container;
	}

	public void unsubscribe() {
		host.getApp().getModel().getMomentModel().eventDispatcher.remove(this.weatherListener);
	}

	public void onResume() {
		refresh();
	}

	public void dispose() {
		unsubscribe();
	}
}
