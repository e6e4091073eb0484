/*
 * Shows a button labelled with the station or provider name and an antenna icon; a click opens the
 * weather link's URL through an Android view intent. The button is built in the constructor, while
 * attach and detach only add and remove the click listener, and attach also sets the small font.
 * update hides the button when weather is unavailable or a thunderstorm is reported, and disables
 * it when there is no link URL.
 */
package yo.lib.gl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import app.ui.button.ButtonWidget;
import app.core.textures.CoreView;
import app.weather.Weather;
import app.weather.WeatherManager;
import app.weather.forecast.WeatherLink;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.lib.mp.model.location.Station;
import yo.lib.mp.model.location.moment.MomentModel;

public class ProviderLine extends TabletInspectorLine {
	private ButtonWidget myButton;
	private TextureSprite myAntennaImage;
	/**
	 * Clicks are ignored when the host is not interactive or there is no link. The URL is read at
	 * click time, and opening it is posted through the main thread controller.
	 */
	private LibEventListener<LibEvent> onAction = event -> {
		if (!myHost.isInteractive()) return;
		WeatherLink link = myHost.getMomentModel().weather.link;
		if (link == null) return;
		String url = link.getUrl();
		AndroidApp.getInstance()
			.mainThreadController
			.postLambda(() -> openUrl(url));
	};

	public ProviderLine() {
		float scale = Stage.Companion.getInstance().getUiManager().scale;
		myButton = new ButtonWidget();
		this.myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.propagateTouch = true;
		myButton.setAlignment( ButtonWidget.ALIGN_LEFT);
		myButton.setAlphaKey("alpha");
		myButton.setColorKey("color");
		myButton.setPaddingTop(scale);
		myButton.setPaddingBottom(scale);
		myButton.setPaddingLeft(scale);
		myButton.setPaddingRight(scale);
		myButton.setMinHeight(0f);
		myButton.setMinWidth(0f);
		// The touch area stays at least 50 scaled units tall, even though the button's own minimum
		// size is zero.
		myButton.minTouchHeight = 50f * scale;
	}

	@Override
	public void doAttach() {
		this.myButton.clickSignal.add(this.onAction);
		myButton.fontStyle = this.myHost.smallFontStyle;
	}

	@Override
	public void doDetach() {
		this.myButton.clickSignal.remove(onAction);
	}

	/**
	 * A null URL only logs a warning. Otherwise a view intent for the parsed URL starts in a new
	 * task. It returns null typed as Unit, which becomes the result of the lambda passed to
	 * postLambda.
	 */
	public static Unit openUrl(String url) {
		if (url == null) {
			Logger.warn("url missing");
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		AndroidApp.getInstance().getActivity().startActivity(intent);
		return null;
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}

	@Override
	public void update() {
		MomentModel momentModel = myHost.getMomentModel();
		Weather weather = momentModel.weather;

		Station station = momentModel.location.getLocationInfo().getStation();
        boolean visible = weather.available && !weather.isThunderstorm();

		if (visible) {
			String providerName = weather.providerId;

			WeatherLink link = weather.link;
            String url = null;
            if (link != null) url = link.getUrl();

            this.myButton.setEnabled(url != null);

            String contentString = null;
            // The station name is used only when a station exists and there is no precipitation.
            // Otherwise the provider id is mapped to a display name, and if neither path yields a
            // name the label falls back to "Unknown".
            if (station != null && !weather.hasPrecipitation()) {
                contentString = station.getName();
            } else if (providerName != null) {
                contentString = WeatherManager.getProviderName(providerName);
            }
            if (contentString == null) contentString = ErrorStrings.get("Unknown");
			this.myButton.ensureLabel().setText(contentString);

            // The antenna texture is fetched once and the same sprite is reused on every later
            // update.
            TextureSprite image = requestAntennaImage();
			myButton.setContent(image);

			// Validating after the label and content change lets the button lay out the new text
			// and icon.
			this.myButton.validate();
		}

		this.myButton.setVisible(visible);
	}

	private TextureSprite requestAntennaImage() {
		if (this.myAntennaImage == null) {
			this.myAntennaImage = CoreView.getThreadInstance().uiAtlas.getTexture("antenna");
			myAntennaImage.setFiltering(2);
		}

		return this.myAntennaImage;
	}

	private void setImage(TextureSprite image) {
		this.myButton.setContent(null);
		if (image == null) {
			return;
		}
		myButton.setContent(image);
		this.myButton.validate();
	}
}
