package yo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * Plays the GL device's part for a GLSurfaceView, as the start command does: on the view's own GL
 * thread it calls the renderer's surface created and changed, then draws frames while the main
 * looper runs, until a condition holds.
 */
public final class GlThreadPlayer {
    public final GLSurfaceView view;
    public final GLSurfaceView.Renderer renderer;

    /** The window's GLSurfaceView, its surface made 1080x1920. */
    public GlThreadPlayer(View root) throws IllegalAccessException, InterruptedException {
        this(findAll(root).stream().findFirst().orElseThrow(() -> new IllegalStateException("no GLSurfaceView in the window")), 1080, 1920);
    }

    /** The view with the renderer it holds, its surface made at the given size. */
    public GlThreadPlayer(GLSurfaceView view, int width, int height) throws IllegalAccessException, InterruptedException {
        this(view, rendererOf(view), width, height);
    }

    public GlThreadPlayer(GLSurfaceView view, GLSurfaceView.Renderer renderer, int width, int height) throws InterruptedException {
        this.view = view;
        this.renderer = renderer;
        run(() -> renderer.onSurfaceCreated(null, null));
        run(() -> renderer.onSurfaceChanged(null, width, height));
    }

    /** Draws frames (at most [maxFrames]) until [done] holds; false when it never did. */
    public boolean drawUntil(int maxFrames, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (done.getAsBoolean()) return true;
            frame();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** One frame, then what it posted to the main thread for a frame's time. */
    public void frame() throws InterruptedException {
        run(() -> renderer.onDrawFrame(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Runs the call on the GL thread and waits for it, running the main looper meanwhile; what the
     * call throws is thrown here, and a GL thread that doesn't run it within 10 s fails.
     */
    public void run(Runnable call) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        RuntimeException[] failure = new RuntimeException[1];
        view.queueEvent(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                latch.countDown();
            }
        });
        for (int i = 0; i < 2000 && !latch.await(5, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        if (latch.getCount() > 0) throw new IllegalStateException("the GL thread stopped");
        if (failure[0] != null) throw failure[0];
    }

    public static List<GLSurfaceView> findAll(View view) {
        List<GLSurfaceView> found = new ArrayList<>();
        if (view instanceof GLSurfaceView) found.add((GLSurfaceView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i)));
        }
        return found;
    }

    /** The renderer the view holds, or null. */
    public static GLSurfaceView.Renderer rendererOf(GLSurfaceView view) throws IllegalAccessException {
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (GLSurfaceView.Renderer.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(view);
                    if (value != null) return (GLSurfaceView.Renderer) value;
                }
            }
        }
        return null;
    }

    /** The display object of that name in the tree, or null. */
    public static DisplayObject find(DisplayObject dob, String name) {
        if (name.equals(dob.name)) return dob;
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : new ArrayList<>(((DisplayObjectContainer) dob).getChildren())) {
                DisplayObject found = find(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
