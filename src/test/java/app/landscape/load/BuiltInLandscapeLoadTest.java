package app.landscape.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import appserver.AppServerStub;
import app.airport.planes.PlaneTraffic;
import app.landscape.LandscapePart;
import app.landscape.airport.AirportLandscape;
import app.landscape.ocean.OceanLandscape;
import app.landscape.ocean.OceanLife;
import app.weather.Weather;
import lib.android.app.media.AndroidSoundManager;
import rs.lib.mp.Flags;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.cover.rain.RainBox;
import yo.lib.gl.stage.cover.snow.SnowBox;
import yo.lib.gl.stage.cover.snow.SnowSheet;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.photo.PhotoSprite;
import yo.host.TestYoWindowApplication;
import yo.activity.GlThreadPlayer;

/**
 * Each built-in landscape (and a photo landscape) loads as the app loads it: the catalog's entry
 * through the program's own load task on the GL thread, beside the core textures, into a
 * LandscapeHost on the stage. Frames then run at noon in rain and at night in snow, and the stage
 * follows: the sky light changes, the rain sheet shows only in rain and the snow only in snow, and
 * the landscape's own parts (lights, colours, creatures) are not the same at night as at noon, and its
 * season's art shows once loaded; a photo landscape shows its photo.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BuiltInLandscapeLoadTest {
    private static final String PHOTO = "photo";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> landscapes() {
        return Arrays.asList(new Object[][]{
                // Village2 first: debug builds refuse a second registration of the catalog, and the
                // cases share the catalog's collection.
                {"com.yowindow.village2"}, {"com.yowindow.village"}, {"com.yowindow.ocean"}, {"com.yowindow.town"}, {"com.yowindow.valley"},
                {"com.yowindow.airport"}, {"com.yowindow.station"}, {"com.yowindow.sky"}, {"com.yowindow.seaside"},
                {"com.yowindow.americana"}, {"com.yowindow.oriental"}, {PHOTO}, {PHOTO + " without mask"},
        });
    }

    private final String landscapeId;
    private GlStageRenderer renderer;
    private GlThreadPlayer player;
    private LandscapeOnStage stage;
    private AppServerStub server;

    public BuiltInLandscapeLoadTest(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    @After
    public void tearDown() {
        Flags.isDebug = false;
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadsAndFollowsTimeAndWeather() throws Exception {
        // Village2 is in the catalog of debug builds only.
        Flags.isDebug = landscapeId.endsWith("village2");
        String id = landscapeId.startsWith(PHOTO) ? "file://" + createPhotoLandscape(PHOTO.equals(landscapeId)).getAbsolutePath() : landscapeId;
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        TestYoWindowApplication.loadHost();
        // The landscapes' season art (and Ocean's water and sound) comes from the app's appdata server.
        server = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(server.getUrl());
        stage = new LandscapeOnStage();
        renderer = stage.renderer;
        player = stage.player;
        AndroidSoundManager sounds = stage.sounds;
        boolean loaded = stage.load(id);
        assertTrue(landscapeId + " loads: " + stage.preload.getError(), loaded);
        LandscapeHost host = stage.show();
        Landscape landscape = stage.task.getLandscape();
        assertEquals(landscape, host.getLandscape());
        if (landscape instanceof OceanLandscape) {
            // Ocean's parts that follow the light are its boats, which its attach spawns at random
            // (about two, none in one start of nine): spawn by the same rule until one is out.
            player.run(() -> {
                for (LandscapePart part : landscape.getLandPart().children) {
                    if (part instanceof OceanLife) {
                        while (((OceanLife) part).spawnBoatsByDemand() == 0) {
                        }
                    }
                }
            });
        }

        if (landscapeId.endsWith(".airport")) {
            // While its season art loads, the landscape shows a stub of sky colour in its place.
            assertTrue("the season art shows", waitForFrames(() -> GlThreadPlayer.find(landscape, "terminal_mc") != null
                    && find(landscape, LandscapeStubOfSky.class) == null));
            // A landed plane leaves the scene with its flight.
            PlaneTraffic traffic = ((AirportLandscape) landscape).getScene();
            LandscapePart[] plane = new LandscapePart[1];
            player.run(() -> {
                traffic.launchTaxiFlight();
                plane[0] = traffic.getTakeOffContainer().children.get(traffic.getTakeOffContainer().children.size() - 1);
            });
            assertTrue("the landed plane is disposed", waitForFrames(() -> plane[0].isDisposed));
        }

        if (!landscapeId.endsWith(".sky") && !landscapeId.endsWith(".village2") && !landscapeId.startsWith(PHOTO)) {
            // Before any rain (whose sound is the stage's): the landscape's own sounds play through
            // the app's manager and follow its volume (the debug Village2 has none of its own).
            assertTrue("the landscape's sounds play", waitForFrames(() -> sounds.changeSignal.hasListeners()));
        }
        setMoment(13f, "rain");
        int noonLight = stage.context.sky.getCurrentColor();
        // The stage is walked on the GL thread, which changes it.
        DisplayObject[] found = new DisplayObject[3];
        player.run(() -> {
            found[0] = find(landscape, PhotoSprite.class);
            found[1] = find(landscape, RainBox.class);
            found[2] = find(landscape, SnowBox.class);
        });
        DisplayObject photo = found[0];
        float[] noonPhotoLight = photo == null ? null : Arrays.copyOf(photo.getCompositeColorTransform(), 4);
        if (landscapeId.endsWith(".airport")) {
            assertTrue("the terminal's lights are off at noon", waitForFrames(() -> terminalLightsAre(landscape, false)));
        }
        List<String> noon = new ArrayList<>();
        player.run(() -> describe(landscape, noon));
        RainBox rain = (RainBox) found[1];
        SnowBox snow = (SnowBox) found[2];
        assertTrue("rain shows", rain.sheet.isVisible());

        setMoment(1f, "snow");
        int nightLight = stage.context.sky.getCurrentColor();
        List<String> night = new ArrayList<>();
        boolean[] seasonArtShows = new boolean[1];
        player.run(() -> {
            describe(landscape, night);
            seasonArtShows[0] = seasonArtShows(landscape.rootPart);
        });
        assertNotEquals("sky light", noonLight, nightLight);
        assertFalse("no rain in snow", rain.sheet.isVisible());
        assertTrue("snow shows", snowShows(snow));
        float[] snowLight = new float[3];
        player.run(() -> System.arraycopy(((SnowSheet) find(snow, SnowSheet.class)).getColorVector(), 0, snowLight, 0, 3));
        assertTrue("snow takes the night light, not black: " + Arrays.toString(snowLight), snowLight[0] + snowLight[1] + snowLight[2] > 0);
        assertTrue("the season's art shows", seasonArtShows[0]);
        if (landscapeId.startsWith(PHOTO)) {
            // A photo landscape's land is its photo, lit by the light of the moment: darker at night.
            assertTrue("the photo shows", photo != null && photo.parent.name.equals("land"));
            waitForFrames(() -> !Arrays.equals(noonPhotoLight, Arrays.copyOf(photo.getCompositeColorTransform(), 4)));
            float[] nightPhotoLight = photo.getCompositeColorTransform();
            for (int i = 0; i < 3; i++) {
                assertTrue("the photo is darker at night: " + Arrays.toString(nightPhotoLight) + " < " + Arrays.toString(noonPhotoLight),
                        nightPhotoLight[i] < noonPhotoLight[i]);
            }
        } else if (!landscapeId.endsWith(".sky")) {
            if (landscapeId.endsWith(".airport")) {
                assertTrue("the terminal's lights are on at night", waitForFrames(() -> terminalLightsAre(landscape, true)));
            }
            // The Sky landscape is sky only; every other one has land parts that follow the light.
            assertTrue("the landscape's parts change from noon to night", !night.containsAll(noon) || waitForFrames(() -> {
                List<String> later = new ArrayList<>();
                describe(landscape, later);
                return !later.containsAll(noon);
            }));
        }
    }

    /** A photo landscape folder as the editor saves it: the manifest, the photo and the sky mask (which is optional). */
    private static File createPhotoLandscape(boolean withMask) throws IOException {
        File dir = Files.createTempDirectory("photo_landscape").toFile();
        Files.write(new File(dir, "landscape.ywlj").toPath(),
                "{\"name\":\"Photo\",\"width\":400,\"height\":300,\"horizonLevel\":200,\"wantSky\":true}".getBytes(StandardCharsets.UTF_8));
        writeBitmap(new File(dir, "photo.jpg"), Color.rgb(90, 140, 60), Bitmap.CompressFormat.JPEG);
        if (withMask) {
            writeBitmap(new File(dir, "mask.png"), Color.TRANSPARENT, Bitmap.CompressFormat.PNG);
        }
        return dir;
    }

    private static void writeBitmap(File file, int color, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    private static boolean snowShows(SnowBox snow) {
        for (DisplayObject child : snow.getChildren()) {
            if (child.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the moment's local hour and the weather, as the app's time and weather controls do, then
     * runs frames until the season's art has loaded. The season is set as the location's season setting
     * sets it (summer in rain, winter in snow), so that it doesn't follow the date: in December the
     * season map gives winter at noon too.
     */
    private void setMoment(float hour, String precipitation) throws InterruptedException {
        Weather weather = new Weather();
        weather.sky.clouds.setValue("overcast");
        weather.sky.precipitation.type = precipitation;
        weather.sky.precipitation.intensity = "regular";
        weather.temperature.setValue("snow".equals(precipitation) ? -5f : 15f);
        stage.setMoment(hour, "snow".equals(precipitation) ? "winter" : "summer", weather);
    }

    /** Whether each season book of the landscape shows its season's art (a sprite tree that isn't empty). */
    private static boolean seasonArtShows(LandscapePart part) {
        if (part instanceof SpriteTreeSeasonBook && part.getContainer().getChildren().isEmpty()) {
            return false;
        }
        for (LandscapePart child : part.children) {
            if (!seasonArtShows(child)) {
                return false;
            }
        }
        return true;
    }

    /** Each landscape object outside the sky and the precipitation: its path, shown or not, and its colour. */
    private static void describe(DisplayObject dob, List<String> out) {
        if (dob instanceof RainBox || dob instanceof SnowBox || dob.getClass().getName().contains(".sky.")) {
            return;
        }
        float[] ct = dob.getColorTransform();
        out.add(dob.getClass().getSimpleName() + ":" + dob.name + ":" + dob.isVisible() + ":" + dob.getAlpha()
                + ":" + (ct == null ? "" : Arrays.toString(ct)));
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
                describe(child, out);
            }
        }
    }

    private static boolean terminalLightsAre(Landscape landscape, boolean on) {
        DisplayObject terminal = GlThreadPlayer.find(landscape, "terminal_mc");
        DisplayObject lights = terminal == null ? null : GlThreadPlayer.find(terminal, "lights_mc");
        return lights != null && lights.isVisible() == on && find(landscape, LandscapeStubOfSky.class) == null;
    }

    private static DisplayObject find(DisplayObject dob, Class<?> type) {
        if (type.isInstance(dob)) {
            return dob;
        }
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) dob).getChildren()) {
                DisplayObject found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs frames until the condition holds (read on the GL thread), at most some 30 s; whether it holds. */
    private boolean waitForFrames(BooleanSupplier condition) throws InterruptedException {
        return stage.waitForFrames(condition, () -> 0);
    }
}
