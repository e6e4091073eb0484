package yo.activity;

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

/**
 * Plays the GL device's part for the window's GLSurfaceView, as the start command does: on the
 * view's own GL thread it calls the renderer's surface created and changed, then draws frames
 * while the main looper runs, until a condition holds.
 */
public final class GlThreadPlayer {
    private final GLSurfaceView view;
    private final GLSurfaceView.Renderer renderer;

    public GlThreadPlayer(View root) throws IllegalAccessException, InterruptedException {
        view = find(root);
        if (view == null) throw new IllegalStateException("no GLSurfaceView in the window");
        renderer = rendererOf(view);
        run(() -> renderer.onSurfaceCreated(null, null));
        run(() -> renderer.onSurfaceChanged(null, 1080, 1920));
    }

    /** Draws frames (at most [maxFrames]) until [done] holds; false when it never did. */
    public boolean drawUntil(int maxFrames, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (done.getAsBoolean()) return true;
            run(() -> renderer.onDrawFrame(null));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Runs the call on the GL thread and waits for it, running the main looper meanwhile. */
    void run(Runnable call) throws InterruptedException {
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
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (latch.getCount() > 0) throw new IllegalStateException("the GL thread stopped");
        if (failure[0] != null) throw failure[0];
    }

    private static GLSurfaceView find(View view) {
        if (view instanceof GLSurfaceView) return (GLSurfaceView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GLSurfaceView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static GLSurfaceView.Renderer rendererOf(GLSurfaceView view) throws IllegalAccessException {
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (GLSurfaceView.Renderer.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(view);
                    if (value != null) return (GLSurfaceView.Renderer) value;
                }
            }
        }
        throw new IllegalStateException("no renderer");
    }
}
