package app.seaside.props;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landscape.LandscapePart;
import app.landscape.load.LandscapeOnStage;
import app.weather.Weather;
import appserver.AppServerRule;
import yo.activity.GlThreadPlayer;
import yo.host.TestYoWindowApplication;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * The Seaside landscape, loaded as the app loads it, sails yachts by day when the water is warm
 * enough: none at a frost, and some once the day turns warm.
 */
@RunWith(RobolectricTestRunner.class)
public class YachtSpawnerTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private GlThreadPlayer player;
    private LandscapeOnStage stage;

    @Test
    public void yachtsSailOutWhenTheFrostyDayTurnsWarm() throws Exception {
        TestYoWindowApplication.loadHost();
        stage = new LandscapeOnStage();
        player = stage.player;
        assertTrue("Seaside loads", stage.load("com.yowindow.seaside"));
        Landscape landscape = stage.task.getLandscape();
        stage.show();
        setNoon(-5f);
        assertEquals("no yachts at a frost", 0, yachts(landscape));
        setNoon(15f);
        assertTrue("yachts sail once it is warm", yachts(landscape) > 0);
    }

    /** How many yachts the landscape's spawner has out, read on the GL thread. */
    private int yachts(Landscape landscape) throws InterruptedException {
        int[] count = new int[1];
        player.run(() -> count[0] = find(landscape.rootPart).children.size());
        return count[0];
    }

    /** Noon in summer at the given temperature, as the app's time and weather controls set it. */
    private void setNoon(float temperature) throws InterruptedException {
        Weather weather = new Weather();
        weather.sky.clouds.setValue("clear");
        weather.temperature.setValue(temperature);
        stage.setMoment(13f, "summer", weather);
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
