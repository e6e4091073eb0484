package yo.app.hud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.render.text.TextLabel;
import app.ui.button.UiControl;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.PointF;
import yo.app.App;
import yo.lib.mp.model.location.Location2;
import yo.host.ui.weather.MainScreen;

/**
 * The user's finger on the main screen (started by {@link MainScreen}): taps and drags as Android
 * delivers them to the GL view, at stage points, with frames drawn after each.
 */
final class HudTouch {
    private HudTouch() {
    }

    /**
     * Frames until the landscape screen with its HUD is up, the wait screen gone and the weather (current
     * and forecast, which places the rain chance above the right column's buttons) in; the screen.
     */
    static LandscapeScreen screen(MainScreen main) throws InterruptedException {
        App app = main.fragment.getApp();
        Location2 location = app.getModel().getLocation();
        for (int i = 0; i < 5 && !main.drawUntil(() -> idle() && app.getView().screen != null && app.getView().screen.isPreloaded()
                && !app.getView().waitScreenController.getWaitScreen().isVisible()
                && location.weather.current.isLoaded() && location.weather.forecast.isLoaded()); i++) {
        }
        frames(main, 5);
        return app.getView().getHostScreen();
    }

    static void frames(MainScreen main, int count) throws InterruptedException {
        int[] drawn = {0};
        main.drawUntil(() -> idle() && drawn[0]++ >= count);
    }

    /** The main looper run for a frame's time (the app's posts to main are answered). */
    static boolean idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }

    /** A tap at the middle of the display object. */
    static void tap(MainScreen main, UiControl dob) throws InterruptedException {
        PointF p = new PointF(dob.getWidth() / 2f, dob.getHeight() / 2f);
        dob.localToGlobal(p, p);
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(main, down, MotionEvent.ACTION_UP, p.x, p.y);
    }

    /** A one-finger drag from (x0, y0) to (x1, y1) in ten moves. */
    static void drag(MainScreen main, float x0, float y0, float x1, float y1) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(main, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(main, down, MotionEvent.ACTION_UP, x1, y1);
    }

    /** A two-finger drag: both fingers, dy apart, from (x0, y0) to (x1, y1) side by side in ten moves. */
    static void drag2(MainScreen main, float x0, float y0, float x1, float y1, float dy) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch2(main, down, MotionEvent.ACTION_DOWN, 1, x0, y0, dy);
        touch2(main, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x0, y0, dy);
        for (int i = 1; i <= 10; i++) {
            touch2(main, down, MotionEvent.ACTION_MOVE, 2, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, dy);
        }
        touch2(main, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x1, y1, dy);
        touch2(main, down, MotionEvent.ACTION_UP, 1, x1, y1, dy);
    }

    private static void touch2(MainScreen main, long down, int action, int pointers, float x, float y, float dy)
            throws InterruptedException {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + i * dy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        main.fragment.getApp().getView().renderer.dispatchTouchEvent(event);
        event.recycle();
        frames(main, 1);
    }

    private static void touch(MainScreen main, long down, int action, float x, float y) throws InterruptedException {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        main.fragment.getApp().getView().renderer.dispatchTouchEvent(event);
        event.recycle();
        frames(main, 1);
    }

    /** The texts the user sees in the display object: its visible labels, in tree order. */
    static List<String> texts(DisplayObject dob) {
        List<String> found = new ArrayList<>();
        if (!dob.isVisible()) {
            return found;
        }
        if (dob instanceof TextLabel) {
            found.add(((TextLabel) dob).getText());
        }
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : new ArrayList<>(((DisplayObjectContainer) dob).getChildren())) {
                found.addAll(texts(child));
            }
        }
        return found;
    }
}
