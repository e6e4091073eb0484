/*
 * Drives the main screen that MainScreen builds against the stub server of AppServerRule, and
 * checks the help dialogs and the rate dialog. Results are read through Robolectric:
 * ShadowDialog's latest dialog, the intents the activity started, and HostPrefs.isRated. Each step
 * takes the latest dialog right after the click that opened it, so the order of actions matters.
 * The remote five_star_trick flag is set to true before the screen is built. One test turns the
 * flag off and restores it in a finally block.
 */
package yo.host.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import rs.lib.mp.CrashReporter;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.MainScreen;
import yo.host.ui.weather.NoWallpaper;
import yo.host.TestYoWindowApplication;

/**
 * Help and rating from the main screen. "Problem?" in the menu opens the help pages: the root
 * lists what may have happened; the weather page names the current weather source and its Change
 * button opens the current-weather settings. "Rate YoWindow" in the menu (with the remote
 * five-star flag on) opens the rate dialog; five stars mark the app rated and open the store page,
 * fewer than the minimum (four by default) open the support mail instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoWallpaper.class)
public class HelpAndRateTest {
    /**
     * Supplies the stub server that MainScreen is given in setUp.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();
    private MainScreen screen;
    private ActivityController<MainActivity> main;
    private MainFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The remote config value the host's fetch at start gets.
        FirebaseRemoteConfig.getInstance().setServerValuesForTest(Collections.singletonMap("five_star_trick", "true"));
        // MainScreen creates the activity controller and the fragment; the tests reach the
        // activity through main and call the fragment's menu actions directly.
        screen = new MainScreen(server.stub);
        main = screen.controller;
        fragment = screen.fragment;
    }

    @Test
    public void problemOpensHelpPagesLeadingToWeatherSettings() throws Exception {
        // openSupport shows the root help dialog, which lists at least two rows.
        fragment.openSupport();
        Dialog root = ShadowDialog.getLatestDialog();
        assertTrue(root.isShowing());
        ListView list = root.findViewById(R.id.list);
        assertTrue(list.getAdapter().getCount() >= 2);

        // Clicking row 0 replaces the root dialog with a new page: the root must be hidden and the
        // latest dialog must be another one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog page = ShadowDialog.getLatestDialog();
        assertNotSame(root, page);
        assertFalse(root.isShowing());
        String header = ((TextView) page.findViewById(R.id.location)).getText().toString();
        assertTrue(header, header.contains("Current weather"));

        // The page's button starts the current-weather settings, with allow_station_settings set
        // to false; the default of true in getBooleanExtra would make a missing extra fail.
        page.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CurrentWeatherSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("allow_station_settings", true));
    }

    @Test
    public void changeOfTheWeatherSourceEndsItsHelpWhenItsPageReturns() throws Exception {
        // Waits until the fragment reports the app ready, so that the help flow runs on a fully
        // loaded screen.
        assertTrue(screen.drawUntil(fragment::isAppReady));
        // Clears the counter key before counting, so that the final null check reflects only what
        // this test opens and closes.
        CrashReporter.getCustomKeys().remove("myNativeWindowCounter");
        int[] saves = {0};
        // Counts location-manager change events; each round must produce exactly one.
        Host.getInstance().getModel().getLocationManager().onChange.add(e -> saves[0]++);
        // Help opened three times: the current weather's Change, the forecast's, the current's.
        for (int row : new int[] {0, 1, 0}) {
            saves[0] = 0;
            fragment.openSupport();
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
            // Row 0 and row 1 lead to different help pages; each page's button starts a settings
            // activity.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
            Intent settings = shadowOf(main.get()).getNextStartedActivity();
            // Returning RESULT_OK from the settings ends that help session: one change event and
            // the orientation back to unspecified.
            shadowOf(main.get()).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals("help opened with row " + row, 1, saves[0]);
            assertEquals("the screen turns again", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.get().getRequestedOrientation());
        }
        // Help closed later without a change resumes the screen once: no more windows closed than opened.
        fragment.openSupport();
        // Dismissing without a change and idling the looper must leave the counter key unset.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CrashReporter.getCustomKeys().get("myNativeWindowCounter"));
    }

    @Test
    public void rateInTheMenuOpensRateDialog() throws Exception {
        // The HUD's menu button opens the overflow menu.
        fragment.getOverflowMenuController().open();
        // The open menu shows as a PopupWindow; Robolectric keeps the latest one on the
        // application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = popup.getContentView().findViewById(R.id.overflow_menu_list);
        int rate = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The rate entry is found by the item's string form; if nothing matches, rate stays -1
            // and the next assertion fails.
            if (String.valueOf(menu.getAdapter().getItem(i)).equals("item id=10")) {
                rate = i;
            }
        }
        assertTrue(rate >= 0);
        menu.performItemClick(menu.getAdapter().getView(rate, null, menu), rate, rate);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate YoWindow", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        RatingBar stars = dialog.findViewById(R.id.ratingBar);
        // With the trick on, the vote button is expected to be visible once five stars are set.
        stars.setRating(5);
        View vote = dialog.findViewById(R.id.rate_button);
        assertEquals(View.VISIBLE, vote.getVisibility());
        // Voting five stars closes the dialog, marks the app rated and starts an ACTION_VIEW
        // intent for the store page.
        vote.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(HostPrefs.isRated());
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }

    @Test
    public void withoutTheTrickTheVoteButtonShowsAtOnce() throws Exception {
        assertTrue(screen.drawUntil(fragment::isAppReady));
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // fetch(0) with activate makes the new server value take effect at once, instead of
        // waiting for a cached value to expire.
        config.setServerValuesForTest(Collections.singletonMap("five_star_trick", "false"));
        config.fetch(0);
        config.activate();
        try {
            fragment.getRatingDialogController().show();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // With the flag off, the stars are hidden and the vote button shows without a rating.
            assertEquals(View.GONE, dialog.findViewById(R.id.ratingBar).getVisibility());
            View vote = dialog.findViewById(R.id.rate_button);
            assertEquals(View.VISIBLE, vote.getVisibility());
            vote.performClick();
            assertTrue(HostPrefs.isRated());
        } finally {
            // The remote config lasts the run: the other cases start with the flag on.
            config.setServerValuesForTest(Collections.singletonMap("five_star_trick", "true"));
            config.fetch(0);
            config.activate();
        }
    }

    @Test
    public void lowRatingSendsFeedbackInstead() throws Exception {
        assertTrue(screen.drawUntil(fragment::isAppReady));
        // The rating dialog is opened directly through the controller rather than through the
        // menu.
        fragment.getRatingDialogController().show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
        // Two stars is below the minimum, so the app stays unrated and the started intent wraps an
        // ACTION_SENDTO mail intent in EXTRA_INTENT.
        dialog.findViewById(R.id.rate_button).performClick();
        assertFalse(HostPrefs.isRated());
        Intent mail = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
