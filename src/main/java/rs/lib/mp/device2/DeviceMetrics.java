/*
 * Reads screen density, dpi, touch slop and heap figures through static methods that fetch the
 * context from AppContext on each call, so AppContext must hold a context before any of them runs.
 * Density comes from the display metrics, except on one model, where the fixed ppi from
 * DisplayConstants is divided by the 160 baseline. Scale and dpi are both derived from that
 * density.
 */
package rs.lib.mp.device2;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import kotlin.text.StringsKt;
import rs.lib.mp.AppContext;

public final class DeviceMetrics {
    public static final DeviceMetrics INSTANCE = new DeviceMetrics();

    private DeviceMetrics() {
    }

    public static final float getScreenDensity() {
        String model = Build.MODEL;
        String brand = Build.MANUFACTURER;
        DisplayMetrics displayMetrics = AppContext.Companion.getContext().getResources().getDisplayMetrics();
        // The Xiaomi Mi A1 gets its density from a fixed ppi instead of the display metrics.
        if (StringsKt.equals("Xiaomi", brand, true) && StringsKt.equals("Mi A1", model, true)) {
            return DisplayConstants.getScreenPpi() / 160.0f;
        }
        return displayMetrics.density;
    }

    /**
     * The UI scale of the screen, its density.
     */
    public static final float getScale() {
        return getScreenDensity();
    }

    public static final int getScreenDpi() {
        // The cast truncates: density 2.625 gives 420, and 1.5 gives 240.
        return (int) (getScreenDensity() * 160.0f);
    }

    public static final int getTouchSlop() {
        return ViewConfiguration.get(AppContext.Companion.getContext()).getScaledTouchSlop();
    }

    public static final String getMemoryInfo() {
        // 1048576 bytes is one MB, and each figure is floored by integer division.
        long normalMb = 1048576;
        long maxMb = Runtime.getRuntime().maxMemory() / normalMb;
        long totalMb = Runtime.getRuntime().totalMemory() / normalMb;
        // This is the room the heap may still grow into, not free space inside the current heap;
        // the last line of the report gives that separately.
        long freeInMaxMb = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / normalMb;
        return "Memory...\n\tAvailable: " + maxMb + "MB\n\tConsumed: " + totalMb + "MB\n\tFree: " + freeInMaxMb + "MB\n\tRuntime.getRuntime().freeMemory(): " + (Runtime.getRuntime().freeMemory() / normalMb) + "MB";
    }
}
