package yo.host.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Base of the host's model: the license model and the region and ad-free switches the app
 * screens read before showing ads.
 */
public class HostModel {
    /** Ads are off for the whole process (set by debug and test runs). */
    public static boolean isAdFree = false;

    /** Country codes of the EU and EEA states and the United Kingdom, where GDPR consent applies. */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    private final LicenseModel licenseModel = new LicenseModel();

    /** The device locale's country is one where GDPR consent is asked. */
    public static boolean isGdprRegion() {
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));
    }

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }

    public LicenseModel getLicenseManager() {
        return licenseModel;
    }

    public LicenseModel getBillingModel() {
        return licenseModel;
    }
}
