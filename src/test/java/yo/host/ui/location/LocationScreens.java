package yo.host.ui.location;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServerStub;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.ui.location.organizer.LocationSearchFragment;

/**
 * Opens the location screens the way the app does: MainActivity with its main screen (the GL
 * thread's part played as the start command does: surface created and changed, frames), then the
 * overflow menu's "Locations" item (MainFragment.openLocationSearch); runs workers as WorkManager
 * builds them.
 */
public final class LocationScreens {
    private LocationScreens() {
    }

    /** Runs the main looper (bounded, the app has self-posting callbacks) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** MainActivity on a fresh install, its host loaded, pointed at the server stand-in, GL up. */
    public static MainFragment startMainScreen(AppServerStub server) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> Host.getInstance().isLoadFinished());
        ServerUrlPrefs.setServerUrl(server.getUrl());
        MainFragment main = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        assertNotNull(main);
        idleUntil(() -> main.getApp() != null && find(controller.get().getWindow().getDecorView()) != null);
        GLSurfaceView view = find(controller.get().getWindow().getDecorView());
        assertNotNull("no GL view", view);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        onGl(view, () -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });
        for (int i = 0; i < 100 && !main.getApp().isGlReady(); i++) {
            onGl(view, () -> renderer.onDrawFrame(null));
            idleUntil(() -> true);
        }
        assertTrue("GL not ready", main.getApp().isGlReady());
        return main;
    }

    /** The "Locations" item of the main screen's menu. */
    public static LocationSearchFragment openLocations(MainFragment main) throws InterruptedException {
        main.openLocationSearch();
        idleUntil(() -> findLocations(main) != null && findLocations(main).isResumed());
        LocationSearchFragment fragment = findLocations(main);
        assertNotNull("location search not shown", fragment);
        return fragment;
    }

    public static LocationSearchFragment findLocations(MainFragment main) {
        return (LocationSearchFragment) main.getChildFragmentManager().findFragmentById(R.id.location_search_fragment);
    }

    /** Builds the worker as WorkManager does (class name, input) and runs it to its result. */
    public static ListenableWorker.Result runWorker(String className, Data input) throws Exception {
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableFuture<ListenableWorker.Result> future = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), className, params).startWork();
        idleUntil(future::isDone);
        assertTrue("work did not finish", future.isDone());
        return future.get();
    }

    /** Runs the call on the view's own GL thread, running the main looper meanwhile. */
    private static void onGl(GLSurfaceView view, Runnable call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            call.run();
            done.countDown();
        });
        for (int i = 0; i < 2000 && !done.await(5, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the GL thread stopped", done.getCount() == 0);
    }

    private static GLSurfaceView find(View view) {
        GLSurfaceView found = view instanceof GLSurfaceView ? (GLSurfaceView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
