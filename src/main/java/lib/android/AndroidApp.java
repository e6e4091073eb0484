package lib.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.thread.ThreadController;

/**
 * The application singleton of the Android library: holds the application Context, the main
 * thread Handler and the main thread controller ({@link ThreadController#getMain()}), and tracks
 * the resumed Activity.
 * Created once by {@link #init(Application)} from the Application's start.
 */
public final class AndroidApp {
    public static AndroidApp instance;
    /** The same object as {@link #instance}. */
    public static AndroidApp application;
    public static final Companion Companion = new Companion();

    /** Key of a resource that failed to load at start, or null. */
    public static String failedResourceKey;
    public static boolean nativeLoadFailed;
    public static String nativeLoadError;
    /** Why the device can't run the app, or null. */
    public static String incompatibleReason;

    private final Context context;
    public final Handler handler;
    /** The main thread controller ({@link #threadController} is the same one). */
    public final ThreadController mainThreadController;
    public final ThreadController threadController;
    /** Runs work on the main thread. */
    public final Executor executor;
    public final Events events;
    private Activity activity;

    private AndroidApp(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        ThreadController controller = ThreadController.getMain();
        this.mainThreadController = controller;
        this.threadController = controller;
        this.executor = controller::post;
        this.events = new Events(controller);
        rs.lib.mp.AppContext.Companion.setContext(context);
        Platform.init(context);
    }

    /** Creates the singleton (once) for the given application. */
    public static AndroidApp init(Application app) {
        if (instance != null) return instance;
        AndroidApp a = new AndroidApp(app.getApplicationContext());
        instance = a;
        application = a;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                a.activity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                a.activity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (a.activity == activity) a.activity = null;
            }
        });
        return a;
    }

    public static AndroidApp getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context;
    }

    public AssetManager getAssets() {
        return context.getAssets();
    }

    public Handler getHandler() {
        return handler;
    }

    public Handler getMainHandler() {
        return handler;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The Activity last created or resumed and not yet destroyed, or null. */
    public Activity getActivity() {
        return activity;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void assertThread() {
        mainThreadController.checkThread();
    }

    /**
     * App-wide listeners (cleared by whoever owns the screen) and posting of jobs to the main thread.
     */
    public static final class Events {
        private final ThreadController controller;
        private final List<LibEventListener<Object>> listeners = new ArrayList<>();

        Events(ThreadController controller) {
            this.controller = controller;
        }

        public void post(Runnable runnable) {
            controller.post(runnable);
        }

        public void post(Function0<Unit> block) {
            controller.post(block);
        }

        @SuppressWarnings("unchecked")
        public void addListener(LibEventListener<?> listener) {
            if (!listeners.contains(listener)) listeners.add((LibEventListener<Object>) listener);
        }

        public void removeListener(LibEventListener<?> listener) {
            listeners.remove(listener);
        }

        public void dispatch(Object value) {
            for (LibEventListener<Object> l : new ArrayList<>(listeners)) l.onEvent(value);
        }

        public void clear() {
            listeners.clear();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public AndroidApp getInstance() {
            return instance;
        }

        public AndroidApp geti() {
            return instance;
        }
    }
}
