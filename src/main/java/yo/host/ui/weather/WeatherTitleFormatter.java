/*
 * Builds display text for a location's weather source from its LocationInfo. A configured station
 * always wins over a provider, and a missing provider id falls back either to the "Default" string
 * or to the default provider. resolveText turns a provider id into a name. Every station label
 * comes from the shared StationInfoFormatter in Companion, which the static formatStation also
 * delegates to.
 */
package yo.host.ui.weather;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import lib.android.util.PathUtils;

import app.weather.WeatherManager;

import rs.lib.mp.locale.ErrorStrings;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.Station;

/**
 * Formats the weather provider and weather station titles of a location.
 * Falls back to "Default" when no provider is configured.
 */
public final class WeatherTitleFormatter {

    private final LocationInfo cityInfo;

    public WeatherTitleFormatter(LocationInfo cityInfo) {
        this.cityInfo = cityInfo;
    }

    public static final StationInfoFormatter Companion = new StationInfoFormatter();

    /**
     * A null id means no provider is chosen, which gives the "Default" string. An id whose name
     * lookup returns null gives an empty string instead of null.
     */
    private String resolveText(String text) {
        String result;
        if (text == null) {
            result = ErrorStrings.get("Default");
        } else {
             result = WeatherManager.getProviderName(text);
            if (result == null) {
                result = "";
            }
        }
        return result;
    }

    public CharSequence buildCurrentText() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String providerId = cityInfo.getProviderId("current");
        Station station = this.cityInfo.getStation();
        // For example, a location with a station renders "Weather station: …" even when a current
        // provider id is also set.
        if (station != null) {
            sb.append(Companion.formatStation(station));
        } else {
            sb.append(resolveText(providerId));
        }
        return sb;
    }

    /**
     * Unlike buildCurrentText, a missing provider id is replaced with the default provider for
     * "current" rather than the "Default" string, and the short name is used.
     */
    public CharSequence getShortText() {
        Station station = this.cityInfo.getStation();
        if (station != null) {
            return Companion.formatStation(station);
        }

        String providerId = this.cityInfo.getProviderId("current");
        if (providerId == null) providerId = WeatherManager.getDefaultProviderId("current");

        String result = WeatherManager.getProviderShortName(providerId);

        return result == null ? "" : result;
    }

    /**
     * The provider part is looked up through WeatherManager.getProviderId, not through this
     * location's cityInfo. A station on cityInfo then replaces it.
     */
    public CharSequence getTitle() {
        CharSequence title;
        String id = WeatherManager.getProviderId("current");
        if (id != null) {
            String name = WeatherManager.getProviderName(id);
            title = name == null ? "" : name;
        } else {
            title = ErrorStrings.get("Default");
        }
        Station station = this.cityInfo.getStation();
        if (station != null) {
            title = Companion.formatStation(station);
        }

        return title;
    }

    public CharSequence buildFullText() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String currentProviderId = cityInfo.getProviderId("current");
        String forecastProviderId = cityInfo.getProviderId("forecast");
        // "Default" appears alone only when the current id, the forecast id and the station are
        // all absent. For example, a station with no forecast provider yields "Weather station: …
        // / Default".
        if (currentProviderId == null && forecastProviderId == null && cityInfo.getStation() == null) {
            sb.append(ErrorStrings.get("Default"));
        } else {
            sb.append(buildCurrentText());
            sb.append(" / ");
            sb.append(resolveText(forecastProviderId));
        }
        return sb;
    }

    public static CharSequence formatStation(Station station) {
        return Companion.formatStation(station);
    }

    /**
     * The private constructor limits instances to the Companion created by the outer class.
     */
    public static final class StationInfoFormatter {
        private StationInfoFormatter() {
        }

        public CharSequence formatStation(Station stationInfo) {
            SpannableStringBuilder b = new SpannableStringBuilder();
            b.append(stationInfo.getName());
            String id = stationInfo.getId();
            // The id is prefixed only when it differs from the name. For example, name "Airport"
            // with id "A1" becomes "A1 Airport" with "A1" in bold, while name and id both "A1"
            // stay "A1".
            if (id != null && !PathUtils.isEqual(stationInfo.getName(), id)) {
                b.insert(0, id + " ");
                b.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The label is inserted last at position 0, which moves the bold span along with the
            // text it covers. The result is "Weather station: A1 Airport".
            b.insert(0, ErrorStrings.get("Weather station") + ": ");
            return b;
        }
    }
}
