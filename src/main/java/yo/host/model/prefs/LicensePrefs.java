package yo.host.model.prefs;

import yo.host.Host;

/**
 * Whether the user has unlimited access, as the host model's access manager has it.
 */
public final class LicensePrefs {
    private LicensePrefs() {
    }

    public static boolean isUnlimited() {
        return Host.getInstance().getModel().getUnlimitedAccessManager().getUnlimited();
    }
}
