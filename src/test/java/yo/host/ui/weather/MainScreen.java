package yo.host.ui.weather;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerStub;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.ServerUrlPrefs;

/**
 * The main screen for the tests: MainActivity started as Android starts it, the host's load waited
 * for, the app server's URL and the device's location fix set, and the GL thread's part played as the start command plays it
 * (the renderer gets the surface and frames on the view's own GL thread) until the app's model
 * shows its location.
 */
public final class MainScreen {
    public final ActivityController<MainActivity> controller;
    public final MainFragment fragment;

    private final GLSurfaceView glView;
    private final GLSurfaceView.Renderer renderer;

    public MainScreen(AppServerStub server) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ServerUrlPrefs.setServerUrl(server.getUrl());
        // The device's location fix in Oxford, as the geo-location lookup stores it.
        Host.getInstance().getModel().getLocationManager().setGeoLocation(51.752, -1.2577, "gn:2640729");
        fragment = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        glView = find(controller.get().getWindow().getDecorView());
        GLSurfaceView.Renderer found = null;
        for (Class<?> c = glView.getClass(); c != null && found == null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (found == null && GLSurfaceView.Renderer.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    found = (GLSurfaceView.Renderer) field.get(glView);
                }
            }
        }
        renderer = found;
        onGlThread(() -> renderer.onSurfaceCreated(null, null));
        onGlThread(() -> renderer.onSurfaceChanged(null, 1080, 1920));
        // Frames until the app's location (home) has its info, as the screen shows it.
        drawUntil(() -> fragment.getApp() != null && fragment.getApp().getModel() != null
                && fragment.getApp().getModel().getLocation().isAvailable());
    }

    /** Draws frames (at most 300) until the condition holds; whether it does. */
    public boolean drawUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            onGlThread(() -> renderer.onDrawFrame(null));
            // What the frame posted to the main thread runs before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 500 && !Host.getInstance().isLoadFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onGlThread(Runnable call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        glView.queueEvent(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        for (int i = 0; i < 2000 && !done.await(5, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    private static GLSurfaceView find(View view) {
        if (view instanceof GLSurfaceView) {
            return (GLSurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GLSurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
