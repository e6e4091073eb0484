package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.NoWallpaper;
import yo.host.TestYoWindowApplication;

/**
 * Widget look settings, opened from the settings root: the screen draws a live preview of a
 * widget; moving the transparency bar redraws the preview, and the create button saves the look
 * for the widgets and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoWallpaper.class)
public class WidgetSettingsActivityTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    @Test
    public void previewFollowsTheLookAndCreateSavesIt() throws Exception {
        // Background location is allowed, so a home-location widget needs no warning first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<WidgetSettingsActivity> controller = Robolectric.buildActivity(WidgetSettingsActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        WidgetSettingsActivity activity = controller.get();
        ViewGroup preview = activity.findViewById(R.id.preview_holder);
        assertEquals(1, preview.getChildCount());
        View before = preview.getChildAt(0);

        SeekBar alpha = activity.findViewById(R.id.background_alpha_seekBar);
        // The stored opacity 0.6 shows as transparency 40.
        assertEquals(40, alpha.getProgress());
        alpha.setProgress(30);
        assertEquals(1, preview.getChildCount());
        assertNotSame(before, preview.getChildAt(0));

        activity.findViewById(R.id.create_widget_button).performClick();
        TestYoWindowApplication.awaitHostLoad();
        assertEquals(0.7f, Host.getInstance().getModel().getWidgetInstanceStore().getAlpha(), 0.001f);
        // The icon set the preview shows (none saved yet: "shape") is saved with the look.
        assertEquals("shape", Host.getInstance().getModel().getWidgetInstanceStore().getIconSetId());
        // The look is saved for the widgets; no widget is added for the settings page itself.
        assertTrue(Host.getInstance().getModel().getWidgetInstanceStore().getWidgets().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
