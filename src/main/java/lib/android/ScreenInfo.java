package lib.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Size, density and top (status bar) inset of the screen, read from a Context.
 * {@link #current} is the last one read; the static getters read it (or the app's screen).
 */
public final class ScreenInfo {
    public static ScreenInfo current;
    public static final Companion Companion = new Companion();
    /** Density bucket of the last screen read: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi. */
    public static int dpiIndex;

    static {
        AndroidApp app = AndroidApp.getInstance();
        if (app != null) dpiIndex = toDpiIndex(app.getContext().getResources().getDisplayMetrics().densityDpi);
    }

    public final int width;
    public final int height;
    /** Dots per inch (the density dpi bucket). */
    public final int dpi;
    public final float density;
    private final int topInset;

    private ScreenInfo(int width, int height, int dpi, float density, int topInset) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.density = density;
        this.topInset = topInset;
    }

    public static ScreenInfo fromContext(Context context) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int top = 0;
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id != 0) top = res.getDimensionPixelSize(id);
        dpiIndex = toDpiIndex(dm.densityDpi);
        return new ScreenInfo(dm.widthPixels, dm.heightPixels, dm.densityDpi, dm.density, top);
    }

    private static int toDpiIndex(int densityDpi) {
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) return 0;
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) return 1;
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH) return 2;
        if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) return 3;
        if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) return 4;
        return 5;
    }

    /** {@link #current}, read from the app's context the first time. */
    public static ScreenInfo getInstance() {
        if (current == null) current = fromContext(AndroidApp.getInstance().getContext());
        return current;
    }

    public static int getWidth() {
        return getInstance().width;
    }

    public static int getHeight() {
        return getInstance().height;
    }

    public static int getScreenDpi() {
        return getInstance().dpi;
    }

    /** Height of the status bar in pixels. */
    public int getTopInset() {
        return topInset;
    }

    public static final class Companion {
        private Companion() {
        }

        public ScreenInfo getInstance() {
            return ScreenInfo.getInstance();
        }
    }
}
