/*
 * Holds two fixed lookups keyed by numeric id strings. The first is a map from id to a two-letter
 * lowercase code, built once when the class loads. The second is a set of ids, built lazily on the
 * first query by CountryIdSetInitializer. isInCountrySet consults only the set, isSupportedCountry
 * widens it with two extra ids, and getCountryCodes hands out the map. The two tables are
 * independent, so an id may be in the map and not in the set, or the reverse.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.HashSet;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CountryCodes {
    public static final CountryCodes INSTANCE = new CountryCodes();
    /**
     * Built by CountryIdSetInitializer the first time getValue is called, so the set appears on
     * the first isInCountrySet call rather than at class load. Kotlin's default lazy is
     * synchronized, so concurrent first calls still run the initializer once.
     */
    private static final Lazy lazyIds;
    /**
     * Keys are bare digits with no prefix, so a prefixed form such as 'gn:2921044' finds no entry.
     * Strip the prefix first, for example with LocationIdUtils.stripIdPrefix.
     */
    private static final HashMap<String, String> countryCodes;

    static {
        lazyIds = LazyKt.lazy(CountryIdSetInitializer.INSTANCE);
        HashMap<String, String> countryCodesMap = new HashMap<>();
        countryCodesMap.put("2077456", "au");
        countryCodesMap.put("290557", "ae");
        countryCodesMap.put("3865483", "ar");
        countryCodesMap.put("2782113", "at");
        countryCodesMap.put("587116", "az");
        countryCodesMap.put("630336", "be");
        countryCodesMap.put("732800", "bg");
        countryCodesMap.put("3469034", "br");
        countryCodesMap.put("6251999", "ca");
        countryCodesMap.put("2658434", "ch");
        countryCodesMap.put("3895114", "cl");
        countryCodesMap.put("1814991", "cn");
        countryCodesMap.put("3077311", "cs");
        countryCodesMap.put("3562981", "cu");
        countryCodesMap.put("2921044", "de");
        countryCodesMap.put("2623032", "dk");
        countryCodesMap.put("357994", "eg");
        countryCodesMap.put("390903", "el");
        countryCodesMap.put("2510769", "es");
        countryCodesMap.put("453733", "et");
        countryCodesMap.put("660013", "fi");
        countryCodesMap.put("3017382", "fr");
        // Five different ids all map to 'gb', so the map cannot be inverted: a reverse lookup by
        // that code would yield several keys.
        countryCodesMap.put("2635167", "gb");
        countryCodesMap.put("6269131", "gb");
        countryCodesMap.put("2638360", "gb");
        countryCodesMap.put("2634895", "gb");
        countryCodesMap.put("2641364", "gb");
        countryCodesMap.put("3202326", "hr");
        countryCodesMap.put("719819", "hu");
        countryCodesMap.put("2963597", "ie");
        countryCodesMap.put("294640", "il");
        countryCodesMap.put("1269750", "in");
        countryCodesMap.put("99237", "iq");
        countryCodesMap.put("130758", "ir");
        countryCodesMap.put("2629691", "is");
        countryCodesMap.put("3175395", "it");
        countryCodesMap.put("1861060", "ja");
        countryCodesMap.put("614540", "ka");
        countryCodesMap.put("1527747", "kg");
        countryCodesMap.put("1522867", "kk");
        countryCodesMap.put("1835841", "ko");
        countryCodesMap.put("272103", "lb");
        countryCodesMap.put("3042058", "li");
        countryCodesMap.put("1227603", "lk");
        countryCodesMap.put("597427", "lt");
        countryCodesMap.put("2960313", "lu");
        countryCodesMap.put("458258", "lv");
        countryCodesMap.put("2542007", "ma");
        countryCodesMap.put("2993457", "mc");
        countryCodesMap.put("3194884", "me");
        countryCodesMap.put("718075", "mk");
        countryCodesMap.put("2029969", "mn");
        countryCodesMap.put("617790", "mo");
        countryCodesMap.put("3996063", "mx");
        countryCodesMap.put("1733045", "my");
        countryCodesMap.put("2750405", "nl");
        countryCodesMap.put("3144096", "no");
        countryCodesMap.put("2186224", "nz");
        countryCodesMap.put("3932488", "pe");
        countryCodesMap.put("798544", "pl");
        countryCodesMap.put("2264397", "pt");
        countryCodesMap.put("289688", "qa");
        countryCodesMap.put("798549", "ro");
        countryCodesMap.put("2017370", "ru");
        countryCodesMap.put("3057568", "sk");
        countryCodesMap.put("3190538", "sl");
        countryCodesMap.put("6290252", "sp");
        countryCodesMap.put("2661886", "sv");
        countryCodesMap.put("1220409", "tg");
        countryCodesMap.put("1605651", "th");
        countryCodesMap.put("1218197", "tk");
        countryCodesMap.put("2464470", "tn");
        countryCodesMap.put("298795", "tr");
        countryCodesMap.put("1512440", "uz");
        countryCodesMap.put("690791", "uk");
        countryCodesMap.put("3573591", "tt");
        countryCodes = countryCodesMap;
    }

    private CountryCodes() {
    }

    /**
     * The cast holds because the initializer returns a HashSet.
     */
    private HashSet<String> getCountryIdSet() {
        return (HashSet) lazyIds.getValue();
    }

    /**
     * A null or unknown id returns false, since the set holds no null; '2921044' is present and
     * gives true.
     */
    public static final boolean isInCountrySet(String id) {
        return CollectionsKt.contains(INSTANCE.getCountryIdSet(), id);
    }

    /**
     * Two ids outside the set also count: '1861060' and '2077456', which the code map pairs with
     * 'ja' and 'au'. For instance '3469034' is in the map as 'br' but in neither list, so it
     * returns false.
     */
    public static final boolean isSupportedCountry(String countryId) {
        return isInCountrySet(countryId) || Intrinsics.areEqual("1861060", countryId) || Intrinsics.areEqual("2077456", countryId);
    }

    /**
     * Returns the shared map itself, not a copy, so any change a caller makes is seen by every
     * later lookup.
     */
    public final HashMap<String, String> getCountryCodes() {
        return countryCodes;
    }
}
