package yo.host;

import java.lang.reflect.Field;

import com.squareup.picasso.Picasso;

import lib.android.AndroidApp;

/**
 * The app's Application as the tests start it. Android makes one Application per process;
 * Robolectric makes one per test in a class loader that the tests share, so the process-wide
 * singletons (the library's app instance, the Picasso instance that Host sets) are cleared
 * before the app starts again.
 */
public class TestYoWindowApplication extends YoWindowApplication {
    @Override
    public void onCreate() {
        AndroidApp.instance = null;
        AndroidApp.application = null;
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
