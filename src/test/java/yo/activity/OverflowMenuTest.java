/*
 * Opens the main screen's overflow menu under Robolectric, taps each of its rows and its header's
 * alarm button, and records what each tap led to. A tap can change the menu, so the test reopens
 * it after every tap. On each opening it taps one row not yet recorded, and it stops when an
 * opening offers none. outcome() turns a tap into the started activity's class, an intent's action
 * and data, "dialog" or null. The assertions then check the known screens and that no tap did
 * nothing.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.TestYoWindowApplication;

/**
 * The main screen's overflow menu: each item, and the alarm button of its header, reaches its
 * screen (an activity started) or its action (a dialog, or the weather reloaded).
 */
@RunWith(RobolectricTestRunner.class)
public class OverflowMenuTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void eachItemReachesItsScreenOrAction() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        // WallpaperManager can't initialise under this Robolectric SDK (its android-all lacks
        // android.app.wallpaper.WallpaperDescription), so the menu is built as the Amazon store
        // build has it: without the wallpaper (WallpaperMenuItemTest has it) and map items.
        PurchaseConfig.store = DebugConfig.StoreVendor.AMAZON;
        MainActivity activity = controller.get();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(activity.getWindow().getDecorView());
        // Fails unless the app reports ready within the limit passed to drawUntil, so the menu is
        // opened only once the main screen is ready.
        assertTrue(gl.drawUntil(600, main::isAppReady));
        OverflowMenuController menu = main.getOverflowMenuController();

        // Insertion order is kept, so the printed map lists items in the order they were tapped.
        Map<String, String> outcomes = new LinkedHashMap<>();
        // The menu is rebuilt on each open (e.g. "Rate" leaves it once tapped): each item once.
        for (boolean clicked = true; clicked; ) {
            clicked = false;
            ListView list = openMenu(menu);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount() && !clicked; i++) {
                MenuItem2 item = (MenuItem2) adapter.getItem(i);
                // Rows whose kind is 1 are skipped and never recorded. The label check keeps each
                // item to one tap across reopenings, so when two rows share a label only the first
                // is tapped.
                if (item.kind == 1 || outcomes.containsKey(item.label)) continue;
                list.performItemClick(list, i, adapter.getItemId(i));
                outcomes.put(item.label, outcome(activity));
                clicked = true;
            }
            // Closes the popup whatever the tap did, so the next openMenu reads a freshly shown
            // list.
            dismissMenu();
        }
        openMenu(menu);
        // The alarm button is looked up in the popup that was just opened, not in the earlier
        // ones.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.alarm).performClick();
        outcomes.put("alarm", outcome(activity));
        System.out.println("Overflow menu: " + outcomes);

        assertEquals("yo.host.ui.options.WeatherSettingsActivity", find(outcomes, "Weather"));
        assertEquals("yo.host.ui.options.SettingsActivity", find(outcomes, "Settings"));
        assertEquals("yo.host.ui.alarm.AlarmListActivity", outcomes.get("alarm"));
        // A tap that started nothing and showed no dialog has a null outcome, and fails here with
        // its label as the message.
        for (Map.Entry<String, String> e : outcomes.entrySet()) {
            assertNotNull(e.getKey() + " does nothing", e.getValue());
        }
    }

    /**
     * Idles the main looper so the popup is shown before its list is read.
     */
    private static ListView openMenu(OverflowMenuController menu) {
        menu.open();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.overflow_menu_list);
    }

    private static void dismissMenu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Guarded because the tap may already have closed the popup.
        if (popup.isShowing()) popup.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started activity's class (or action), "dialog", or null when nothing happened. */
    private static String outcome(MainActivity activity) {
        // Gives work the tap posted 500 ms of looper time to run before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Also catches intents started on the application context rather than on the activity.
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            // An intent with no component gives its action and URI joined by a space, for example
            // a view intent with a link.
            return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Dismissed so that a later tap that does nothing is not counted as this same dialog
            // again.
            dialog.dismiss();
            return "dialog";
        }
        return null;
    }

    private static String find(Map<String, String> outcomes, String title) {
        for (Map.Entry<String, String> e : outcomes.entrySet()) {
            // Matches by substring and returns the first match in tap order.
            if (e.getKey().contains(title)) return e.getValue();
        }
        // Returns a string rather than null, so a failing assertEquals names the missing item.
        return "no item " + title;
    }
}
