/*
 * Mutable static purchase settings: disabled, with the PLAY_STORE vendor, by default.
 */
package yo.host.settings;

public class PurchaseConfig {
    public static Boolean enabled = Boolean.FALSE;
    public static DebugConfig.StoreVendor store = DebugConfig.StoreVendor.PLAY_STORE;
}
