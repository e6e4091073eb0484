package app.landscape.load;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.robolectric.RuntimeEnvironment;

import app.core.textures.CoreView;
import app.landscape.region.context.LandscapeContext;
import app.sound.SoundSetLoader;
import app.waitscreen.LandscapeUiTheme;
import app.weather.Weather;
import lib.android.app.media.AndroidSoundManager;
import lib.android.task.TimeoutTask;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.task.BuilderTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import yo.activity.GlThreadPlayer;
import yo.host.Host;
import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * A landscape loaded as the app loads it, on a GL stage whose frames the test plays: the catalog's
 * entry through the program's own load task on the GL thread, beside the core textures, then shown
 * in a LandscapeHost on the stage.
 */
public final class LandscapeOnStage {
    public final GlStageRenderer renderer;
    public final GlThreadPlayer player;
    // As the app's landscape controller: the landscape plays its sounds through the app's manager.
    public final AndroidSoundManager sounds = new AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound");
    public MomentModel model;
    public LandscapeContext context;
    public LandscapeLoadTask task;
    public ParentTask preload;

    public LandscapeOnStage() throws InterruptedException {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        renderer = new GlStageRenderer("test", view, r -> new AndroidYoStage(r));
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        player = new GlThreadPlayer(view, renderer, 1080, 1920);
    }

    /** Loads the landscape with this id, running frames until its load ends; whether it loaded. */
    public boolean load(String id) throws InterruptedException {
        player.run(() -> {
            Location2 location = new Location2(Host.getInstance().getModel().getLocationManager(), "test");
            location.select(LocationManager.HOME);
            model = new MomentModel(location, "test");
            context = new LandscapeContext(renderer, model, sounds);
            // As the app's GL preload: the core textures (sky, rain, snow...) beside the landscape.
            preload = new ParentTask();
            preload.add(CoreView.getThreadInstance().getCoreTexturesRepo().createLoadTask(renderer));
            task = LandscapeLoadTaskFactory.build(context, id);
            preload.add(task);
            preload.start();
        });
        // The preload ends when its loads do (Ocean's water and sounds come from the server).
        waitForFrames(() -> preload.isFinished(), () -> loading(preload));
        return preload.isSuccess() && task.isSuccess();
    }

    /** Shows the loaded landscape in a LandscapeHost on the stage, playing; the host. */
    public LandscapeHost show() throws InterruptedException {
        LandscapeHost[] host = new LandscapeHost[1];
        player.run(() -> {
            // As the app's landscape controller: the stage's theme gives the parts their fonts.
            UiManager uiManager = renderer.getStage().getUiManager();
            LandscapeUiTheme theme = new LandscapeUiTheme(uiManager);
            uiManager.setTheme(theme);
            context.setMediumFontStyle(theme.getMediumFontStyle());
            context.setSmallFontStyle(theme.getSmallFontStyle());
            host[0] = new LandscapeHost(context);
            renderer.getStage().addChild(host[0]);
            host[0].setSize(1080, 1920);
            host[0].setLandscape(task.getLandscape());
            host[0].setPlay(true);
        });
        return host[0];
    }

    /**
     * Sets the moment's local hour, the season and the weather, as the app's time, season and weather
     * controls do, then runs frames until the season's art has loaded.
     */
    public void setMoment(float hour, String seasonId, Weather weather) throws InterruptedException {
        player.run(() -> {
            model.location.getInfo().setSeasonId(seasonId);
            model.weatherController.setOverrideWeather(weather);
            model.moment.setLocalRealHour(hour);
            model.invalidate();
            model.moment.invalidate();
            model.start();
            model.moment.apply();
        });
        for (int i = 0; i < 20; i++) {
            player.frame();
        }
        Landscape landscape = task.getLandscape();
        assertTrue("the season's art loads", waitForFrames(() -> !landscape.isSeasonLoading(), () -> loading(landscape.getContentTask())));
    }

    /**
     * Runs frames until the condition holds (read on the GL thread); gives up when what is still
     * loading (read there too) has stayed the same for some 30 s. Whether it holds.
     */
    public boolean waitForFrames(BooleanSupplier condition, IntSupplier loading) throws InterruptedException {
        boolean[] holds = new boolean[1];
        int[] pending = {-1, -1};
        for (long since = System.nanoTime(); System.nanoTime() - since < 30_000_000_000L; player.frame()) {
            player.run(() -> {
                holds[0] = condition.getAsBoolean();
                pending[1] = loading.getAsInt();
            });
            if (holds[0]) {
                return true;
            }
            if (pending[1] != pending[0]) {
                pending[0] = pending[1];
                since = System.nanoTime();
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Plays the device's part for the sound pools a load waits on (Ocean's): each sound asked for has
     * loaded; how many of the tasks are still running.
     */
    private static int loading(Task2 task) {
        int running = task.isRunning() ? 1 : 0;
        if (task instanceof SoundSetLoader && ((SoundSetLoader) task).getManualDiskLoadTask().isRunning()) {
            SoundSetLoader loader = (SoundSetLoader) task;
            for (String name : loader.getNames()) {
                shadowOf(loader.getPool()).notifyPathLoaded(new File(loader.getTargetDir(), name).getPath(), true);
            }
        }
        Task2 inner = task instanceof TimeoutTask ? ((TimeoutTask) task).getTask()
                : task instanceof BuilderTask ? ((BuilderTask) task).getTarget() : null;
        if (inner != null) {
            running += loading(inner);
        }
        for (Task2 child : new ArrayList<>(task.getChildren())) {
            running += loading(child);
        }
        return running;
    }
}
