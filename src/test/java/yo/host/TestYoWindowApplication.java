package yo.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.lang.reflect.Field;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.db.DatabaseHolder;
import app.weather.WeatherManager;
import lib.android.AndroidApp;
import yo.lib.model.repository.Options;

/**
 * The app's Application as the tests start it. Android makes one Application per process;
 * Robolectric makes one per test in a class loader that the tests share, so the process-wide
 * singletons (the library's app instance, the Picasso instance that Host sets, the options'
 * listeners of the previous app, the options database opened in the previous app's files, the
 * weather records kept in memory) are cleared before the app starts again.
 */
public class TestYoWindowApplication extends YoWindowApplication {
    @Override
    public void onCreate() {
        AndroidApp.instance = null;
        AndroidApp.application = null;
        Options.getRead().onChange.removeAll();
        WeatherManager.getCache().clear();
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Object database = field(DatabaseHolder.class, "database").get(null);
            field(database.getClass(), "_value").set(database, field(Class.forName("kotlin.UNINITIALIZED_VALUE"), "INSTANCE").get(null));
            field(database.getClass(), "initializer").set(database, field(Class.forName("app.db.DatabaseHolder$DatabaseInitializer"), "INSTANCE").get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Android makes the manifest's content providers before onCreate (Firebase's start-up provider
        // makes the default FirebaseApp there); Robolectric makes them only on first use.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "yo.app.firebaseinitprovider");
        super.onCreate();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the host's load, as the app's first screen does, and waits for it. */
    public static void loadHost() throws InterruptedException {
        if (!Host.getInstance().isLoadFinished()) {
            Host.getInstance().startLoad(null);
        }
        awaitHostLoad();
    }

    /** Runs the main looper until the host has loaded (it loads on worker threads and reports back there). */
    public static void awaitHostLoad() throws InterruptedException {
        for (int i = 0; i < 500 && !Host.getInstance().isLoadFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the network the internet a connected device has (Robolectric's reports none, so the app would be offline). */
    public static void goOnline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
