/*
 * Turns a launch Intent into what the activity acts on: a location id, a file or content Uri to
 * open, a date, a time, and whether this is a plain home launch. parse fills the public fields in
 * one pass, so they must be read only after it returns. The location id comes from the
 * "locationId" extra; failing that, from a JSON body's "geoname_id"; failing that, from a weather
 * URL's "location_id" query parameter. Notification categories are logged to analytics and can
 * turn the id into "#home". isHomeIntent is cleared by a non-main action, an explicit location, a
 * date, a time, a Uri or an origin extra.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.json.JsonUtil;
import lib.android.util.PathUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Analytics;
import rs.lib.mp.file.FileUtils;
import rs.lib.mp.time.Clock;

import yo.host.Host;
import yo.host.ui.landscape.cover.FileInfoReader;
import yo.lib.mp.model.location.StreetMenController;

public class ActivityInput {
	private Context context = AndroidApp.getInstance().getContext();
	private static final Pattern WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);
	public boolean isHomeIntent;

	public Uri uri;
	public String locationId;
	public long date;
	public long time;
	
	public void parse(Intent intent) throws YoActivityInputException {
		String action = intent.getAction();
		String data = intent.getDataString();
		this.locationId = intent.getStringExtra("locationId");
		
		// A data string equal to "error" is handled as if there were no data.
		if (Intent.ACTION_VIEW.equals(action) && data != null && !PathUtils.isEqual(data, "error")) {
			JSONObject json = null;

			// json stays null when the data is not valid JSON, and that null is what routes the
			// data into the file and content handling further down.
			if (this.locationId == null) {
				try {
					json = new JSONObject(data);
					this.locationId = JsonUtil.getString(json, "geoname_id");
				} catch (JSONException jsonException) {
					json = null;
				}
				if (this.locationId == null && data.indexOf("http://") != -1) {
					Uri uri = Uri.parse(data);
					Matcher urlMatcher = WEATHER_URL_PATTERN.matcher(data);
					if (urlMatcher.matches()) {
						this.locationId = uri.getQueryParameter("location_id");
					}
				}
			}
			if (json == null) {
				// Web addresses and image URLs are discarded here, so only local file or content
				// Uris can end up in this.uri.
				if (data.indexOf("http://") == 0 || data.indexOf("https://") == 0 || FileUtils.isImageUrl(data)) {
					data = null;
				}
				if (data != null) {
					Logger.debug("YoActivityInput", "parse: view %s", data);
					Uri uri = intent.getData();
					String scheme = uri.getScheme();
					if (scheme != null && scheme.startsWith("file")) {
						this.uri = uri;
					}
					if (scheme != null && scheme.startsWith("content")) {
						FileInfoReader.FileInfo fileInfo = FileInfoReader.INSTANCE.getFileInfo(this.context, uri);
						if (fileInfo == null) {
							this.uri = null;
							// An unreadable content Uri stops parsing at this point, so date, time
							// and isHomeIntent are not updated by this call.
							throw new YoActivityInputException("Can not open uri");
						}
						if (fileInfo.isImage() || fileInfo.isLandscapeFile()) {
							this.uri = uri;
						}
					}
				}
			}
		}

		if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
			if (intent.hasCategory("rain_notification")) {
				Analytics.logEvent("morning_rain_notification_app_opened", null);
			}
			if (intent.hasCategory("temperature_leap_notification")) {
				Analytics.logEvent("temperature_leap_notification_app_opened", null);
			}
			if (this.locationId != null) {
				StreetMenController streetMenController = Host.getInstance().getModel().getStreetMenController();
				String homeLocationId = streetMenController.getHomeLocationId();
				// A notification for the home location is mapped to "#home", which still lets
				// isHomeIntent stay true below.
				if (this.locationId.equals(homeLocationId)) {
					this.locationId = "#home";
				}
			}
		}

		this.date = Clock.parseDate(intent.getStringExtra("date"));
		this.time = Clock.parseTime(intent.getStringExtra("time"));
		boolean homeIntent = true;
		// A null action counts as a home launch, the same as ACTION_MAIN.
		if (action != null && !Intent.ACTION_MAIN.equals(action)) {
			homeIntent = false;
		}
		// Only a null id or "#home" keeps the launch a home launch.
		if (!"#home".equals(this.locationId) && this.locationId != null) {
			homeIntent = false;
		}
		if (!Clock.isUnset(this.time)) {
			homeIntent = false;
		}
		if (!Clock.isUnset(this.date)) {
			homeIntent = false;
		}
		if (this.uri != null) {
			homeIntent = false;
		}
		if (intent.getStringExtra("origin") != null) {
			homeIntent = false;
		}
		this.isHomeIntent = homeIntent;
	}
}
