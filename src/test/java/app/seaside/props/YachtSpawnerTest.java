package app.seaside.props;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.textures.CoreView;
import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeContext;
import app.waitscreen.LandscapeUiTheme;
import app.weather.Weather;
import appserver.AppServerRule;
import lib.android.app.media.AndroidSoundManager;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.task.ParentTask;
import yo.activity.GlThreadPlayer;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * The Seaside landscape, loaded as the app loads it, sails yachts by day when the water is warm
 * enough: none at a frost, and some once the day turns warm.
 */
@RunWith(RobolectricTestRunner.class)
public class YachtSpawnerTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private GlThreadPlayer player;

    @Test
    public void yachtsSailOutWhenTheFrostyDayTurnsWarm() throws Exception {
        TestYoWindowApplication.loadHost();
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlStageRenderer renderer = new GlStageRenderer("test", view, r -> new AndroidYoStage(r));
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        player = new GlThreadPlayer(view, renderer, 1080, 1920);
        AndroidSoundManager sounds = new AndroidSoundManager(RuntimeEnvironment.getApplication(), "sound");
        AtomicReference<MomentModel> model = new AtomicReference<>();
        AtomicReference<LandscapeContext> context = new AtomicReference<>();
        AtomicReference<LandscapeLoadTask> task = new AtomicReference<>();
        AtomicReference<ParentTask> preload = new AtomicReference<>();
        player.run(() -> {
            Location2 location = new Location2(Host.getInstance().getModel().getLocationManager(), "test");
            location.select(LocationManager.HOME);
            model.set(new MomentModel(location, "test"));
            context.set(new LandscapeContext(renderer, model.get(), sounds));
            ParentTask parent = new ParentTask();
            parent.add(CoreView.getThreadInstance().getCoreTexturesRepo().createLoadTask(renderer));
            task.set(LandscapeLoadTaskFactory.build(context.get(), "com.yowindow.seaside"));
            parent.add(task.get());
            preload.set(parent);
            parent.start();
        });
        assertTrue("Seaside loads", player.drawUntil(3000, () -> preload.get().isFinished()) && task.get().isSuccess());
        Landscape landscape = task.get().getLandscape();
        player.run(() -> {
            UiManager uiManager = renderer.getStage().getUiManager();
            LandscapeUiTheme theme = new LandscapeUiTheme(uiManager);
            uiManager.setTheme(theme);
            context.get().setMediumFontStyle(theme.getMediumFontStyle());
            context.get().setSmallFontStyle(theme.getSmallFontStyle());
            LandscapeHost host = new LandscapeHost(context.get());
            renderer.getStage().addChild(host);
            host.setSize(1080, 1920);
            host.setLandscape(landscape);
            host.setPlay(true);
        });
        setNoon(model.get(), -5f);
        assertTrue("the season's art loads", player.drawUntil(3000, () -> !landscape.isSeasonLoading()));
        assertEquals("no yachts at a frost", 0, yachts(landscape));
        setNoon(model.get(), 15f);
        assertTrue("yachts sail once it is warm", yachts(landscape) > 0);
    }

    /** How many yachts the landscape's spawner has out, read on the GL thread. */
    private int yachts(Landscape landscape) throws InterruptedException {
        int[] count = new int[1];
        player.run(() -> count[0] = find(landscape.rootPart).children.size());
        return count[0];
    }

    /** Noon in summer at the given temperature, as the app's time and weather controls set it. */
    private void setNoon(MomentModel model, float temperature) throws InterruptedException {
        player.run(() -> {
            Weather weather = new Weather();
            weather.sky.clouds.setValue("clear");
            weather.temperature.setValue(temperature);
            model.location.getInfo().setSeasonId("summer");
            model.weatherController.setOverrideWeather(weather);
            model.moment.setLocalRealHour(13f);
            model.invalidate();
            model.moment.invalidate();
            model.start();
            model.moment.apply();
        });
        for (int i = 0; i < 20; i++) {
            player.frame();
        }
    }

    private static YachtSpawner find(LandscapePart part) {
        if (part instanceof YachtSpawner) {
            return (YachtSpawner) part;
        }
        for (LandscapePart child : part.children) {
            YachtSpawner found = find(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
