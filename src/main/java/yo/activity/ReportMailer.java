/*
 * Builds diagnostic mail about the current location and opens a mail chooser with it. buildReport
 * composes a one-line subject from the app version, build flags, device, location, weather
 * providers, client id, landscape and coordinates. sendDetailedReport uses a body of build and
 * screen data, an optional log tail, location-manager and location dumps, and the options JSON.
 * sendSupportEmail uses a short localized prompt instead. Both send an ACTION_SENDTO mailto intent
 * through a chooser and show a toast when no activity handles it.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import rs.lib.mp.Logger;
import lib.android.json.JsonUtil;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.util.PathUtils;

import rs.lib.mp.DpiScale;
import rs.lib.mp.LogBuffer;
import rs.lib.mp.device.ScreenLock;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MutableTime;
import rs.lib.mp.time.TimeProvider;

import app.landscape.region.LandscapeUrls;
import app.host.server.api.client.ClientIdProvider;

import yo.app.App;
import yo.host.Host;
import yo.host.DataStore;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.prefs.ForecastSupport;
import yo.host.prefs.HostPrefs;
import yo.lib.model.repository.Options;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.StreetMenController;
import rs.lib.mp.solar.GeoPoint;

public class ReportMailer {
	private final MainFragment fragment;

	public ReportMailer(MainFragment fragment) {
		this.fragment = fragment;
	}

	private String buildReport(String title) {
		String version;
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(e);
			version = "?";
		}
		// locationId is the raw current id, used for provider and landscape lookups. infoId is the
		// resolved id, used for the location info.
		final Location2 location = getYoApp().getModel().getCurrentLocation();
		final String locationId = location.getId();
		String infoId = location.getResolvedId();
		LocationInfo info = LocationInfoCollection.requireInfo(infoId);
		// The resolved id is expected to have info, since getFullName is called on the result
		// directly.
		String cityName = info.getFullName();

		UnlimitedAccessManager unlimitedAccessManager = Host.getInstance().getModel().getUnlimitedAccessManager();

		Host.getInstance().getModel();
		// The tag is "f" for a free build and "u" otherwise. An "s" is appended when the free
		// store version has unlimited access, so that case gives "fs".
		String uniTag = DebugConfig.isFreeBuild() ? "f" : "u";
		if (unlimitedAccessManager.isFreeStoreVersion() && unlimitedAccessManager.getUnlimited()) uniTag += "s";
		String report = ErrorStrings.localize("YoWindow Report") + " " + version + uniTag + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + infoId + " " + cityName;
		if (info.isAuto()) {
			report += " auto";
		}
		if (PurchaseConfig.store == DebugConfig.StoreVendor.HUAWEI) {
			report += " hms";
		}
		if (ScreenLock.isLocked()) {
			report += " ilocked";
		}
		String weatherProvider = null;
		StreetMenController controller = Host.getInstance().getModel().getStreetMenController();
		String currentProvider = controller.getProviderFor(locationId, "current");
		String forecastProvider = controller.getProviderFor(locationId, "forecast");
		// Only this specific provider combination is written as one compact token. Every other
		// combination falls through to the generic form below.
		if ("foreca".equals(forecastProvider)) {
			if ("foreca".equals(currentProvider)) {
				weatherProvider = " foreca";
			} else if ("foreca-nowcasting".equals(currentProvider)){
				weatherProvider = " foreca-nowcasting";
			}
		}
		// The generic form appends forecast=… first and current=… after it. With no current
		// provider, only a space is added.
		if (weatherProvider == null) {
			if (currentProvider != null) {
				weatherProvider = "  current=" + currentProvider;
			} else {
				weatherProvider = " ";
			}
			if (forecastProvider != null) {
				report += " forecast=" + forecastProvider;
			}
		}
		if (weatherProvider != null) {
			report += weatherProvider;
		}

		
		if (info.getStation() != null) {
			report += " station=" + info.getStation().getId();
		}
		
		report += " " + ClientIdProvider.getClientId();
		// The flags " SD", " !t" and the n= counter are appended in a fixed order after the client
		// id.
		if (LocationSettingsNavigator.isSdMode(getActivity())) {
			report += " SD";
		}
		if (!ForecastSupport.isEnabled() || !ForecastSupport.isReady()) {
			report += " !t";
		}
		report += " n=" + HostPrefs.getCount();

		DataStore dataStore = Host.getInstance().getDataStore();
		// The landscape is looked up for the raw location id, and its path is derived from that
		// landscape id.
		String landscapeId = dataStore.getLandscapeId(locationId);
		String landscapePath = dataStore.getLandscapePath(landscapeId);
		// The default landscape adds nothing. Others add "#random/" plus the short id of the
		// picked path for random, "#" plus a short id for server landscapes, the manifest name for
		// known ones, or "picture landscape".
		if (!PathUtils.isEqual(landscapeId, "com.yowindow.village")) {
			String landscapeName;
			if ("#random".equals(landscapeId)) {
				landscapeName = "#random/" + LandscapeUrls.extractShortId(landscapePath);
			} else if (LandscapeUrls.isLandscapeServerUrl(landscapePath)) {
				landscapeName = "#" + LandscapeUrls.extractShortId(landscapePath);
			} else {
				LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapePath);
				if (landscapeInfo != null && landscapeInfo.getManifest() != null) {
					landscapeName = landscapeInfo.getManifest().getName();
				} else {
					landscapeName = "picture landscape";
				}
			}
			report += " " + landscapeName;
		}
		if (controller.hasCoordinates()) {
			GeoPoint l = controller.getMarkedLocation();
			// Locale.US keeps the decimal separator a dot with four decimals, for example
			// 55.7558,37.6173.
			report += " " + String.format(Locale.US, "%.4f", l.getLatitude()) + "," + String.format(Locale.US, "%.4f", l.getLongitude());
		}
		return report;
	}

	private Activity getActivity() {
		return fragment.getActivity();
	}

	private App getYoApp() {
		return fragment.getApp();
	}

	public void sendDetailedReport() {
		StreetMenController streetMenController = Host.getInstance().getModel().getStreetMenController();
		LocationInfo info = LocationInfoCollection.requireInfo(this.getYoApp().getModel().getCurrentLocation().getResolvedId());
		String report = buildReport("Android detailed report");

		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.get(Calendar.DST_OFFSET);
		MutableTime time = TimeProvider.getInstance();
		long now = Clock.now();
		Clock.applyOffset(now, info.getTimeOffset());
		time.setTime(now);
		
		String text = Integer.toString((int)Math.floor(now / 60000) % 60);

		Configuration config = getActivity().getResources().getConfiguration();

		int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

		// ScreenInfo.dpiIndex selects the density name from DpiScale's list.
		String densityName = DpiScale.INSTANCE.getDpiNames()[lib.android.ScreenInfo.dpiIndex];
		
		String buildInfo = "\nstore=" + PurchaseConfig.store + "\nsdk_int=" + Build.VERSION.SDK_INT + "\nserverUrl=" + ClientIdProvider.serverUrl;
		// The body starts with the store, SDK level and server URL, followed by screen metrics and
		// the client id stored in prefs.
		text = buildInfo + "\n\ndensity=" + rs.lib.mp.device2.DeviceMetrics.getScreenDensity() + ", screenLayoutSize=" + screenSize + ", dpi=" + rs.lib.mp.device2.DeviceMetrics.getScreenDpi() + ", dpiId=" + densityName + ", screen: " + lib.android.ScreenInfo.getWidth() + "x" + lib.android.ScreenInfo.getHeight() + ", clientId: " + HostPrefs.getString("client_id") + "\n\n\n";
		
		if (LogBuffer.enabled) {
			String buffer = LogBuffer.buffer;
			
			// A log longer than 100000 characters is cut to max characters prefixed with "[cut]".
			// position is length minus max, so a 150000-character buffer keeps characters 50000 to
			// 149999, its newest part.
			int max = 100000;
			if (buffer.length() > max) {
				int position = Math.max(0, buffer.length() - max);
				buffer = "[cut]" + buffer.substring(position, position + max);
			}
			text += "\nlog...\n" + buffer;
		}

        // The location-manager debug info, the location collection and the pretty-printed options
        // JSON are appended after the log.
        text += "LocationManager...\n" + streetMenController.locationManager.getDebugInfo();
        text += "Locations...\n" + LocationInfoCollection.INSTANCE.toString();
        String s = JsonUtil.toPrettyString(Options.getRead().getJson());
		text += s;

		// ACTION_SENDTO with a mailto: Uri limits the chooser to mail handlers. The subject
		// carries the one-line report and the body the collected text.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@vendor.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, report);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser;
		try {
			chooser = Intent.createChooser(intent, "Send mail...");
			fragment.startActivity(chooser);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public void sendSupportEmail() {
		String report = this.buildReport("YoWindow Report");
		String text = ErrorStrings.localize("YoWindow Weather") + "\n";
		text += ErrorStrings.localize("What exactly went wrong?") + " " + ErrorStrings.localize("We need a maximum of details.") + "\n";
		String lang = ErrorStrings.getLanguage(ErrorStrings.getLocale());

		// The note about English and Russian is added for every interface language other than en
		// and ru.
		if (!PathUtils.isEqual(lang, "en") && !PathUtils.isEqual(lang, "ru")) {
			text += "We speak English and Russian.\n";
		}
		text += "\n";
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, report);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser;
		try {
			chooser = Intent.createChooser(intent, ErrorStrings.localize("Send mail") + "...");
			fragment.startActivity(chooser);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
}
