/*
 * Holds a fixed screen ppi that DeviceMetrics uses for one device model.
 */
package rs.lib.mp.device2;

public final class DisplayConstants {
    private static final int screenPpi = 403;

    public static final int getScreenPpi() {
        return screenPpi;
    }
}
