package yo.host.ui.weather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerStub;
import yo.activity.GlThreadPlayer;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment;
import yo.host.ui.landscape.LandscapeOrganizerFragment;

/**
 * The main screen for the tests: MainActivity started as Android starts it, the host's load waited
 * for, the app server's URL and the device's location fix set, and the GL thread's part played as the start command plays it
 * (the renderer gets the surface and frames on the view's own GL thread) until the app's model
 * shows its location.
 */
public final class MainScreen {
    public final ActivityController<MainActivity> controller;
    public final MainFragment fragment;

    private final GlThreadPlayer gl;

    public MainScreen(AppServerStub server) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        ServerUrlPrefs.setServerUrl(server.getUrl());
        // The device's location fix in Oxford, as the geo-location lookup stores it.
        Host.getInstance().getModel().getLocationManager().setGeoLocation(51.752, -1.2577, "gn:2640729");
        fragment = (MainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        gl = new GlThreadPlayer(controller.get().getWindow().getDecorView());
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
            gl.run(() -> gl.renderer.onDrawFrame(null));
            // What the frame posted to the main thread runs before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Draws frames (at most 300) until the condition holds, read on the GL thread between its tasks:
     * the app's model (the moment's weather) changes there. Whether it does.
     */
    public boolean drawUntilOnGlThread(BooleanSupplier condition) throws InterruptedException {
        return drawUntil(() -> {
            try {
                return onGlThread(condition::getAsBoolean);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** What the read gives on the GL thread, between its tasks. */
    public <T> T onGlThread(Supplier<T> read) throws InterruptedException {
        List<T> value = new ArrayList<>(1);
        gl.run(() -> value.add(read.get()));
        return value.get(0);
    }

    /** Opens the landscape organizer as the main screen's "Landscape" menu item does. */
    public LandscapeOrganizerFragment openLandscapeOrganizer() throws InterruptedException {
        fragment.getOrganizerController().openLandscapeOrganizer(null, null);
        TestYoWindowApplication.awaitHostLoad();
        return (LandscapeOrganizerFragment) fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    /** Opens the category's full list in the organizer as a tap on its row's title does; the list. */
    public LandscapeCategoryItemsFragment openCategory(LandscapeOrganizerFragment organizer, int row) throws InterruptedException {
        RecyclerView rows = organizer.requireView().findViewById(R.id.list);
        if (!drawUntil(() -> {
            rows.scrollToPosition(row);
            return rows.findViewHolderForAdapterPosition(row) != null;
        })) {
            throw new AssertionError("no organizer row " + row);
        }
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.title).performClick();
        FragmentManager fm = organizer.getChildFragmentManager();
        if (!drawUntil(() -> fm.findFragmentById(R.id.landscape_categories_fragment) != null
                && fm.findFragmentById(R.id.landscape_categories_fragment).isVisible())) {
            throw new AssertionError("the category's list did not open");
        }
        return (LandscapeCategoryItemsFragment) fm.findFragmentById(R.id.landscape_categories_fragment);
    }

    public MainActivity activity() {
        return controller.get();
    }
}
