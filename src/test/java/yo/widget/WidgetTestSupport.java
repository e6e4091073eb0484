package yo.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import yo.host.Host;
import yo.host.TestYoWindowApplication;

/**
 * What the widget tests share: the app's server stand-in with the host loaded, and the launcher's
 * part (placing a widget).
 */
public final class WidgetTestSupport {
    private WidgetTestSupport() {
    }


    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (loads run on worker threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The launcher places a widget of the provider's kind: it gets an id and the provider info. */
    public static int place(Class<? extends AppWidgetProvider> provider, int layoutId) {
        Application app = RuntimeEnvironment.getApplication();
        int id = widgets().createWidget(provider, layoutId);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        widgets().putWidgetInfo(id, info);
        idle();
        return id;
    }
}
