package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.render.text.TextLabel;
import app.landscape.LandscapeView;
import appserver.AppServerRule;
import lib.android.json.JsonUtil;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.repository.Options;
import yo.wallpaper.settings.InspectorSettings;
import yo.wallpaper.settings.WallpaperSettings;
import yo.wallpaper.settings.WallpaperSettingsActivity;
import yo.host.TestYoWindowApplication;
import yo.activity.GlThreadPlayer;

/**
 * The live wallpaper's settings screen, opened from the wallpaper picker through the wallpaper's
 * settingsActivity: each row shows the stored option and writes it where the wallpaper reads it; the
 * running wallpaper follows the parallax, sound and centered options as soon as they change.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    /**
     * Opens the settings as the picker does: it reads the wallpaper service's meta-data and starts
     * its settings activity.
     */
    private static WallpaperSettingsActivity.SettingsFragment openFromPicker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent query = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        WallpaperInfo info = new WallpaperInfo(context, services.get(0));
        assertNotNull("the wallpaper names no settings activity", info.getSettingsActivity());
        Intent intent = new Intent().setComponent(new ComponentName(info.getPackageName(), info.getSettingsActivity()));
        ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class, intent).setup();
        WallpaperSettingsActivity.SettingsFragment fragment = null;
        for (int i = 0; i < 500 && fragment == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            fragment = (WallpaperSettingsActivity.SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        assertNotNull("the settings list did not show", fragment);
        assertNotNull(fragment.getPreferenceScreen());
        return fragment;
    }

    @Test
    public void parallaxSwitchReachesTheRunningWallpaper() throws Exception {
        Wallpaper.WallpaperEngine wallpaper = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
        GlThreadPlayer gl = WallpaperTest.start(wallpaper);
        // Parallax is off by default: once the wallpaper has applied its options, its landscape
        // context is hidden from the sensors.
        for (int frame = 0; frame < 600 && wallpaper.getView().getLandscapeController().getContext().isVisible(); frame++) {
            gl.frame();
        }
        assertFalse(wallpaper.getView().getLandscapeController().getContext().isVisible());

        SwitchPreferenceCompat parallax = openFromPicker().findPreference("parallax");
        assertFalse(parallax.isChecked());
        parallax.performClick();
        assertTrue(parallax.isChecked());
        assertTrue(WallpaperSettings.isParallaxEnabled());

        for (int frame = 0; frame < 600 && !wallpaper.getView().getLandscapeController().getContext().isVisible(); frame++) {
            gl.frame();
        }
        assertTrue("the wallpaper did not follow the parallax option", wallpaper.getView().getLandscapeController().getContext().isVisible());
        // The sound row's volume reaches the running wallpaper's sound.
        assertTrue(openFromPicker().<SeekBarPreference>findPreference("sound").callChangeListener(50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, wallpaper.getSoundManager().getVolume(), 0.001f);

        // "Centered": the running wallpaper's pan goes from the scrolled page to the middle at once.
        wallpaper.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        assertTrue(gl.drawUntil(100, () -> Math.abs(panRatio(wallpaper) - 1) < 0.001f));
        openFromPicker().findPreference("centered").performClick();
        assertTrue("the wallpaper did not follow the centered option", gl.drawUntil(600, () -> Math.abs(panRatio(wallpaper) - 0.5f) < 0.001f));

        // "Show weather": the running wallpaper shows its inspector ("background" in its HUD) at
        // once, and still tears down on its GL thread (its model is released there).
        openFromPicker().findPreference("inspector").performClick();
        assertTrue("the wallpaper did not show its inspector", gl.drawUntil(600, () -> wallpaper.getView().getScreen().getChildren().stream()
                .anyMatch(child -> child instanceof DisplayObjectContainer && ((DisplayObjectContainer) child).getChildByNameOrNull("background") != null)));
        // Its lines include the moon phase.
        String moon = ((TextLabel) ((DisplayObjectContainer) GlThreadPlayer.find(wallpaper.getView().getScreen(), "moonPhase")).getChildAt(0)).getText();
        assertTrue(moon, moon.matches("Moon Phase \\d+%"));
        wallpaper.onDestroy();
        for (int i = 0; i < 500 && wallpaper.getModel().getLocation() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull("the wallpaper's teardown did not finish", wallpaper.getModel().getLocation());
    }

    /** The landscape's pan across the screen: 0 shows its left edge, 1 its right edge. */
    private static float panRatio(Wallpaper.WallpaperEngine wallpaper) {
        LandscapeView view = wallpaper.getView().getScreen().getLandscape().getView();
        return view.getTransform().getPan().x / (view.getLandscape().getViewportWidth() - view.getWidth() * view.getTransform().scale);
    }

    /**
     * Every switch shows the value the wallpaper reads and flips that value alone; the sound row
     * shows an older stored "enabled" flag as volume 10 and writes the volume as 0 to 1.
     */
    @Test
    public void eachRowWritesTheOptionTheWallpaperReads() throws Exception {
        JSONObject sound = JsonUtil.getObject(Options.getWrite().getJson(), "wallpaper/sound", true);
        JsonUtil.setBoolean(sound, "enabled", true);
        WallpaperSettingsActivity.SettingsFragment settings = openFromPicker();

        String[] keys = {"parallax", "centered", "fullScreen", "inspector", "darkGlass", "darkStatusBar"};
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            boolean[] before = readAll();
            SwitchPreferenceCompat row = settings.findPreference(key);
            assertEquals(key, before[index], row.isChecked());
            row.performClick();
            boolean[] after = readAll();
            for (int i = 0; i < keys.length; i++) {
                assertEquals(key + " changed " + keys[i], i == index ? !before[i] : before[i], after[i]);
            }
        }

        SeekBarPreference volume = settings.findPreference("sound");
        assertEquals(10, volume.getValue());
        assertTrue(volume.callChangeListener(50));
        assertEquals(0.5f, WallpaperSettings.getVolume(), 0.001f);
    }

    private static boolean[] readAll() {
        return new boolean[]{WallpaperSettings.isParallaxEnabled(), WallpaperSettings.isCentered(),
                WallpaperSettings.isFullScreen(), InspectorSettings.isInspectorVisible(), WallpaperSettings.isDarkGlass(),
                WallpaperSettings.isDarkStatusBarBackground()};
    }
}
