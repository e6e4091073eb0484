package core.engine;

import yo.host.settings.DebugConfig;

/**
 * Store the app was installed from, and the store page opened when the build cannot run on the
 * device.
 */
public final class StoreConfig {
	private static StoreConfig instance;

	public DebugConfig.StoreVendor store = DebugConfig.StoreVendor.PLAY_STORE;
	public String googlePlayUrl = "https://play.google.com/store/apps/details?id=yo.app";

	private StoreConfig() {
	}

	public static StoreConfig getInstance() {
		if (instance == null) instance = new StoreConfig();
		return instance;
	}
}
