/*
 * Keeps a cached list of per-locale city entries and applies one entry's locale, units and clock
 * format to the app. getCities builds the list on its first call: a German entry always, and an
 * Arabic entry only when ErrorStrings.isArabicSupported is set. Each entry fills only some of its
 * indexed name and code slots. localizedName falls back to a shared default table for any slot
 * left empty.
 */
package yo.app;

import java.io.InputStream;
import java.util.ArrayList;

import lib.android.AndroidApp;
import lib.android.util.PathUtils;

import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.PatternFormat;
import rs.lib.mp.time.TimeFormatter;
import rs.lib.mp.units.UnitSystem;

import yo.host.Host;

public class CityCatalog {
    /**
     * Built on the first getCities call and returned unchanged after that, so an index into the
     * list always points at the same entry.
     */
    private static ArrayList<CityEntry> cachedCities;

    public static ArrayList<CityEntry> getCities() {
        if (cachedCities == null) {
            cachedCities = buildCityList();
        }
        return cachedCities;
    }

    /**
     * Entries are added in a fixed order, German first, so index 0 is always the German entry.
     * Neither entry sets localeOverride or units.
     */
    private static ArrayList<CityEntry> buildCityList() {
        ArrayList<CityEntry> cities = new ArrayList<>();
        CityEntry germanCity = new CityEntry();
        germanCity.localeCode = "de";
        germanCity.names[0] = "München";
        germanCity.names[3] = "Palma de Mallorca";
        germanCity.names[5] = "Prag";
        germanCity.names[8] = "München";
        germanCity.codes[8] = "266";
        germanCity.names[7] = "Hamburg";
        germanCity.names[9] = "Köln";
        germanCity.names[10] = "Köln";
        germanCity.names[11] = "Köln";
        cities.add(germanCity);
        if (ErrorStrings.isArabicSupported) {
            CityEntry arabicCity = new CityEntry();
            arabicCity.localeCode = "ar";
            arabicCity.names[0] = "أكسفورد";
            arabicCity.names[3] = "شرم الشيخ";
            arabicCity.names[4] = "طوكيو";
            arabicCity.names[5] = "براغ";
            arabicCity.names[6] = "انسبروك";
            arabicCity.names[8] = "Dubai";
            arabicCity.codes[8] = "1910";
            cities.add(arabicCity);
        }
        return cities;
    }

    public static void applyCityLocale(CityEntry city) {
        // localeOverride takes priority when set; otherwise the entry's own localeCode is used.
        String locale = city.localeOverride;
        if (locale == null) {
            locale = city.localeCode;
        }
        // Strings are loaded from the raw locale resource into the host resources before
        // ErrorStrings is switched to the same locale.
        InputStream raw = AndroidApp.getInstance().getContext().getResources().openRawResource(R.raw.locale);
        Host.getInstance().getResources2().loadLocale(raw, locale);
        ErrorStrings.setLocale(locale);
        ErrorStrings.releaseStrings(locale);
        String units = city.units;
        if (units == null) {
            units = "metric";
        }
        UnitSystem.set(units);
        PatternFormat timeFormat = PatternFormat.of("H:mm:ss");
        // A 12-hour pattern is used only for an en_us entry; for example, "de" keeps "H:mm:ss".
        if (PathUtils.isLocale(city.localeCode, "en_us")) {
            timeFormat = PatternFormat.of("h:mm:ss");
        }
        TimeFormatter.setDefault(timeFormat);
    }

    public static class CityEntry {
        /**
         * Holds 13 fallbacks, one for each name slot.
         */
        private static String[] defaultNames = new String[]{"Oxford", "Oxford", "New York", "Bali", "Tokyo", "Prague", "Mansfield", "Innsbruck", "New York", "Budapest", "Oxford", "Oxford", "Prague"};
        public String localeCode;
        public String localeOverride;
        public String units;
        public String[] names = new String[13];
        public String[] codes = new String[10];

        /**
         * The index must be between 0 and 12, or the array lookup throws. For example, a German
         * entry with index 1 has a null slot, so it returns "Oxford".
         */
        public String localizedName(int index) {
            String name = this.names[index];
            return name == null ? defaultNames[index] : name;
        }
    }
}
