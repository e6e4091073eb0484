/*
 * Robolectric tests that drive the main screen through the guides a user meets, checking what
 * shows on the HUD, in the landscape organizer and in dialogs. Each test waits for the host load,
 * then draws GL frames until a predicate holds. Each wait is bounded and asserted, so a guide that
 * never appears fails the test instead of hanging it. pickBuiltIn taps a landscape in the
 * organizer by finding the row whose category id is "native" in the organizer's view model and
 * clicking the item at the given index in that row's nested strip. hudTexts walks the HUD's guide
 * layer, and assertUnlockOffered inspects the latest Robolectric dialog.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.render.text.TextLabel;
import appserver.AppServerRule;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.app.R;
import yo.host.Host;
import yo.host.TestYoWindowApplication;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.weather.MainScreen;

/**
 * The main screen's guides: the new-landscapes notification's intent shows "New landscapes added"
 * on the HUD and then opens the landscape organizer; a Full Version landscape picked on trial offers
 * its unlock dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        // Granted before any activity starts, so the app already holds fine location when it first
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void newLandscapesNotificationOpensTheOrganizer() throws Exception {
        // The intent the new-landscapes notification carries (LandscapeNotificationController).
        Intent intent = ActivityLauncher.createIntent(RuntimeEnvironment.getApplication());
        // Only the action is set by hand; the target component comes from
        // ActivityLauncher.createIntent.
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // setup() runs the activity through create, start and resume before the host has finished
        // loading.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The dock holds MainFragment only once the host load is done, so the lookup below must
        // come after this wait.
        TestYoWindowApplication.awaitHostLoad();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        // drawUntil(bound, p) draws frames until p holds and returns false if it never does within
        // the bound.
        GlThreadPlayer gl = new GlThreadPlayer(activity.getWindow().getDecorView());
        assertTrue(gl.drawUntil(600, main::isAppReady));

        // The order matters: the hint must appear before the organizer opens.
        assertTrue("hint on the HUD", gl.drawUntil(600, () -> hudTexts(main).contains("New landscapes added")));
        assertTrue("organizer open", gl.drawUntil(600, () -> organizer(main) != null && organizer(main).isVisible()));
        // Checked once, without waiting: the hint must already be gone when the organizer is
        // visible.
        assertTrue(!hudTexts(main).contains("New landscapes added"));
        // The guide over, the next one still shows: Station picked in the organizer offers its unlock.
        pickBuiltIn(organizer(main), 5);
        // The wait is passed in as a lambda so assertUnlockOffered polls with this test's own GL
        // player.
        assertUnlockOffered(() -> gl.drawUntil(600, GuidesTest::dialogShown));
    }

    @Test
    public void trialLandscapeOffersItsUnlock() throws Exception {
        // MainScreen sets up the activity against the stub and provides its own drawUntil.
        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        // Station, a Full Version landscape a free user may try.
        pickBuiltIn(screen.openLandscapeOrganizer(), 5);

        assertUnlockOffered(() -> screen.drawUntil(GuidesTest::dialogShown));
        // The pick is stored for the current location even though the landscape is only on trial.
        assertEquals("com.yowindow.station", Host.getInstance().getDataStore().getLandscapeId(screen.fragment.getApp().getModel().getLocation().getId()));
    }

    /** A tap on the organizer's built-in landscape at the index. */
    private static void pickBuiltIn(LandscapeOrganizerFragment organizer, int index) throws InterruptedException {
        // The outer list has one row per category, and each row holds its own strip of landscapes.
        RecyclerView list = organizer.requireView().findViewById(R.id.list);
        int row = -1;
        // Polls up to 300 times, 20 ms apart (about 6 s), and stops once a row is found; if
        // several rows match, the last one wins.
        for (int i = 0; i < 300 && row < 0; i++) {
            // Lets posted work, such as LiveData updates, run before the categories are read.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // A provider scoped to the organizer returns the same view model instance the fragment
            // uses, so this reads its live categories.
            List<CategoryViewItem> categories = new androidx.lifecycle.ViewModelProvider(organizer)
                    .get(yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel.class).getCategories().getValue();
            for (int j = 0; categories != null && j < categories.size(); j++) {
                if (categories.get(j).id.equals("native")) row = j;
            }
        }
        // findViewHolderForAdapterPosition returns null for unbound rows, so the row is scrolled
        // into view and the looper idled first.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.images);
        // The same scroll-then-idle step binds the item inside the nested strip before it is
        // clicked.
        strip.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        strip.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    /**
     * Unlike BooleanSupplier, this wait may throw InterruptedException, which the draw loops do.
     */
    private interface Wait {
        boolean until() throws InterruptedException;
    }

    private static boolean dialogShown() {
        // The latest dialog can be one already dismissed, so it must also be showing.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The trial guide's unlock dialog for Station shows. */
    private static void assertUnlockOffered(Wait shown) throws InterruptedException {
        assertTrue("unlock dialog", shown.until());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unlock landscape", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        String message = ((TextView) dialog.findViewById(R.id.install_full_version_text)).getText().toString();
        // startsWith because the message goes on past the trial sentence.
        assertTrue(message, message.startsWith("\"Station\" landscape is a part of Full Version. However, you can try it now."));
    }

    private static LandscapeOrganizerFragment organizer(MainFragment main) {
        // Null until the organizer fragment has been added; the organizer-open wait checks for
        // null before isVisible.
        return (LandscapeOrganizerFragment) main.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    /** The texts on the HUD's guide layer. */
    private static List<String> hudTexts(MainFragment main) {
        List<String> found = new ArrayList<>();
        // The screen is null until the view is built; the list is then empty.
        if (main.getApp().getView().screen != null) collect(main.getApp().getView().getScreen().getHud().getGuideLayer(), found);
        return found;
    }

    private static void collect(DisplayObject dob, List<String> found) {
        // Hidden labels are skipped, but the walk still enters containers whatever their
        // visibility, so a visible label inside a hidden container still counts.
        if (dob instanceof TextLabel && dob.isVisible()) found.add(((TextLabel) dob).getText());
        if (dob instanceof DisplayObjectContainer) {
            // Iterates over a copy of the children, so the walk reads a snapshot rather than the
            // live child list.
            for (DisplayObject child : new ArrayList<>(((DisplayObjectContainer) dob).getChildren())) collect(child, found);
        }
    }
}
