package yo.host;

import yo.host.settings.UnlimitedAccessManager;

/**
 * The host's settings as screens reach them through Host.getSettings(); access rights come from
 * the model's UnlimitedAccessManager.
 */
public class SettingsStore {
    public UnlimitedAccessManager getUnlimitedAccessManager() {
        return Host.getInstance().getModel().getUnlimitedAccessManager();
    }
}
