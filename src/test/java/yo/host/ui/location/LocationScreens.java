package yo.host.ui.location;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerStub;
import yo.activity.GlThreadPlayer;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.ui.location.organizer.LocationSearchFragment;
import yo.host.TestYoWindowApplication;

/**
 * Opens the location screens the way the app does: MainActivity with its main screen (the GL
 * thread's part played by GlThreadPlayer: surface created and changed, frames), then the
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

    /** Plays the main screen's GL thread. */
    private static GlThreadPlayer gl;

    /** MainActivity on a fresh install, its host loaded, pointed at the server stand-in, GL up. */
    public static MainFragment startMainScreen(AppServerStub server) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        ServerUrlPrefs.setServerUrl(server.getUrl());
        MainFragment main = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        assertNotNull(main);
        idleUntil(() -> main.getApp() != null && main.getApp().getView() != null
                && main.getApp().getView().surfaceView.isAttachedToWindow());
        gl = new GlThreadPlayer(controller.get().getWindow().getDecorView());
        assertTrue("GL not ready", gl.drawUntil(100, () -> main.getApp().isGlReady()));
        return main;
    }

    /** Draws the main screen's frames until the condition holds; false when it never did. */
    public static boolean drawUntil(BooleanSupplier condition) throws InterruptedException {
        return gl.drawUntil(300, condition);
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
        return startWorker(className, input).get();
    }

    /** As {@link #runWorker}, giving the finished work's future (e.g. to see it cancelled). */
    public static ListenableFuture<ListenableWorker.Result> startWorker(String className, Data input) throws Exception {
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableFuture<ListenableWorker.Result> future = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), className, params).startWork();
        idleUntil(future::isDone);
        assertTrue("work did not finish", future.isDone());
        return future;
    }
}
