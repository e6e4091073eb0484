package yo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import appserver.AppServerStub;
import yo.activity.GlThreadPlayer;
import yo.host.Host;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.TestYoWindowApplication;
import yo.host.ui.weather.NoWallpaper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric the way Android does (the Application from the manifest,
 * then the activity or intent named by -Dstart.activity / -Dstart.action / -Dstart.data / -Dstart.extras), runs its
 * looper, plays the GL thread's part for each GLSurfaceView (surface created, changed, frames), saves
 * the window as a PNG (-Dstart.out) and prints the view tree and what the GL stage holds.
 * Not part of the test run; started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NoWallpaper.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String activityName = System.getProperty("start.activity", "yo.activity.MainActivity");
        int frames = Integer.getInteger("start.frames", 30);
        String out = System.getProperty("start.out", "target/start.png");
        Intent intent = new Intent();
        if (System.getProperty("start.action") != null) {
            intent.setAction(System.getProperty("start.action"));
        }
        if (System.getProperty("start.data") != null) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        // Extras as the app puts them for a screen: key=value,... ("true"/"false" as booleans).
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv.length == 2) {
                if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                else intent.putExtra(kv[0], kv[1]);
            }
        }
        // Frames at 60 per second of the looper's clock, so idling runs a bounded number of them.
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        // The app's servers run on this machine; the app's own server-URL setting points at them.
        AppServerStub server = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(server.getUrl());
        // The device is online (Robolectric's network reports no internet), so server pictures are fetched.
        TestYoWindowApplication.goOnline();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityName);
        intent.setClassName("yo.app", activityName);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // The host loads on worker threads; their results come back through the main looper.
        TestYoWindowApplication.awaitHostLoad();
        System.out.println("Host load finished: " + Host.getInstance().isLoadFinished());
        idle(500);
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;

        for (GLSurfaceView view : GlThreadPlayer.findAll(root)) {
            GLSurfaceView.Renderer renderer = GlThreadPlayer.rendererOf(view);
            System.out.println("GL view " + view.getClass().getName() + " renderer " + (renderer == null ? null : renderer.getClass().getName()));
            if (renderer == null) {
                continue;
            }
            // The view's own GL thread runs what the app queues to it; the renderer is called there too.
            GlThreadPlayer gl = null;
            int frame = 0;
            try {
                gl = new GlThreadPlayer(view, renderer, width, height);
                for (; frame < frames; frame++) {
                    gl.frame();
                    Thread.sleep(16);
                }
            } catch (RuntimeException e) {
                // As on a device, what the GL thread throws ends it.
                e.printStackTrace(System.out);
            }
            boolean running = frame == frames;
            System.out.println("GL frames drawn: " + frame + (running ? "" : " (the GL thread stopped)"));
            if (running) {
                gl.run(() -> printStage(renderer));
            } else {
                printStage(renderer);
            }
        }
        idle(500);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Window saved to " + out + " (" + width + "x" + height + ")");
        printViews(root, "");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static void printViews(View view, String indent) {
        String id = "";
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Prints the display tree that the renderer's stage holds, through its public getters. */
    private static void printStage(Object renderer) {
        Object stage = call(renderer, "getStage");
        System.out.println("Stage: " + stage);
        printDisplayObject(stage, "  ", 0);
    }

    private static void printDisplayObject(Object dob, String indent, int depth) {
        if (dob == null || depth > 12) {
            return;
        }
        Object name = call(dob, "getName");
        // A text sprite prints its text: the location, the temperature, the time.
        Object text = dob instanceof rslib.android.sprite.text.TextSprite ? call(dob, "getText") : null;
        System.out.println(indent + dob.getClass().getName() + (name != null ? " \"" + name + "\"" : "")
                + (text != null ? " \"" + String.valueOf(text).replace('\n', ' ') + "\"" : "") + (Boolean.FALSE.equals(call(dob, "isVisible")) ? " (hidden)" : ""));
        Object children = call(dob, "getChildren");
        if (children instanceof Iterable) {
            for (Object child : (Iterable<?>) children) {
                printDisplayObject(child, indent + "  ", depth + 1);
            }
        }
    }

    private static Object call(Object target, String method) {
        if (target == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
