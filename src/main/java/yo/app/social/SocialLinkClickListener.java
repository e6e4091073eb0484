/*
 * Motion listener for the widget's weather-provider button. On a release that hits the button, it
 * reads the current weather link and, if that link has a URL, posts an OpenUrlAction to the main
 * thread.
 */
package yo.app.social;

import app.weather.forecast.WeatherLink;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;

import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.event.LibEventListener;

class SocialLinkClickListener implements LibEventListener<AbstractEvent> {
    final SocialLinksWidget widget;

    SocialLinkClickListener(SocialLinksWidget socialLinksWidget) {
        widget = socialLinksWidget;
    }

    @Override
    public void onEvent(AbstractEvent abstractEvent) {
        // Acts only on the up phase of a touch that hits the provider button.
        if ((!abstractEvent.isUp()) || (!widget.actionButton.isHit())) {
            return;
        }
        WeatherLink link = widget.location.weather.current.getLink();
        if (link == null) {
            return;
        }
        String url = link.getUrl();
        if (url == null) {
            // A link without a URL is logged and dropped.
            Logger.log("url missing");
            return;
        }
        AndroidApp.getInstance().mainThreadController.post(new OpenUrlAction(url));
    }
}
