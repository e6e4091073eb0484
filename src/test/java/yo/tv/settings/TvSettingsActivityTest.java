package yo.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import yo.host.Host;
import yo.host.prefs.SoundPrefs;

/**
 * TV settings: once the host has loaded, the root menu lists units, weather and sound (with the
 * volume as a percent); choosing sound opens the sound step, whose step 7 saves volume 0.7, shown
 * as 70% back in the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvSettingsActivityTest {
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 500 && !Host.getInstance().isLoadFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsMenuShowsValuesAndOpensSoundStep() throws Exception {
        ActivityController<TvSettingsActivity> controller = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        idle();
        TvSettingsActivity activity = controller.get();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
        assertTrue(String.valueOf(step), step instanceof SettingsFragment);

        GuidedAction sound = step.findActionById(3);
        assertEquals((int) (SoundPrefs.getVolume() * 100) + "%", String.valueOf(sound.getDescription()));
        assertTrue(step.findActionById(2) != null && step.findActionById(5) != null);

        step.onGuidedActionClicked(sound);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        GuidedStepFragment soundStep = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
        assertTrue(soundStep instanceof SoundFragment);

        soundStep.onGuidedActionClicked(soundStep.findActionById(7));
        assertEquals(0.7f, SoundPrefs.getVolume(), 0.001f);
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("70%", String.valueOf(step.findActionById(3).getDescription()));
        controller.pause().stop().destroy();
    }
}
