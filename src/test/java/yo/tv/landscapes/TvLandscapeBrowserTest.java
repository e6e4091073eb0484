/*
 * Drives TvLandscapeOrganizerActivity in selection mode through Robolectric and checks the pick it
 * returns. Both tests go through pickACard, which builds the activity with the selection extra and
 * may recreate it. It then lets the main looper run while real time passes, so work finished off
 * the main thread can post back. Next it walks the rows for the first card whose landscape is
 * enabled and not locked, binds that card with its row's presenter and clicks it. setUp loads the
 * host before any activity is built.
 */
package yo.tv.landscapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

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
import yo.host.TestYoWindowApplication;

/**
 * The TV landscape browser, as the TV screen opens it for a pick: the landscape categories of the
 * catalog are rows of cards; pressing a free card ends the browser with that landscape, also once
 * the system has recreated the browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvLandscapeBrowserTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    @Test
    public void browserListsCategoriesAsRowsAndReturnsThePickedCard() throws Exception {
        pickACard(false);
    }

    @Test
    public void browserRecreatedByTheSystemStillReturnsThePickedCard() throws Exception {
        pickACard(true);
    }

    /**
     * With recreate true, the activity is destroyed and rebuilt right after setup, as the system
     * can do, and the controller then holds the new instance, so the pick is checked on the
     * recreated browser.
     */
    private void pickACard(boolean recreate) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvLandscapeOrganizerActivity.class);
        // The selection-mode extra is what the test relies on to turn a card press into a finished
        // activity with a result.
        intent.putExtra("extra_landscape_selection_mode", true);
        ActivityController<TvLandscapeOrganizerActivity> controller = Robolectric.buildActivity(TvLandscapeOrganizerActivity.class, intent).setup();
        if (recreate) {
            controller.recreate();
        }
        // A fixed wait of 100 rounds: each round idles the main looper and then sleeps 20 ms of
        // real time, about two seconds in all, before the rows are read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Fragment host = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The browse fragment is nested: both the host fragment in the activity's manager and the
        // browse fragment in the host's child manager use R.id.fragment_container.
        LandscapeOrganizerBrowseFragment browse = (LandscapeOrganizerBrowseFragment) host.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(browse);
        ObjectAdapter rows = browse.getAdapter();
        assertNotNull(rows);
        assertTrue(rows.size() > 0);

        LandscapeRowItem card = null;
        ObjectAdapter cards = null;
        // Rows are scanned in order, and cards within each row. Both loops stop at the first
        // match, leaving cards on that card's row adapter for the presenter lookup below. For
        // example, if row 0 holds only locked cards and row 1's second card is free, the pick is
        // row 1, index 1.
        for (int r = 0; r < rows.size() && card == null; r++) {
            cards = ((ListRow) rows.get(r)).getAdapter();
            for (int i = 0; i < cards.size() && card == null; i++) {
                LandscapeRowItem item = (LandscapeRowItem) cards.get(i);
                // Disabled or locked landscapes are skipped; only a free card is expected to end
                // the browser when pressed.
                if (item.getLandscape().enabled && !item.getLandscape().locked) {
                    card = item;
                }
            }
        }
        assertNotNull(card);
        // The card as the row shows it; pressing it is the pick.
        Presenter presenter = cards.getPresenter(card);
        // The view holder is created in a fresh FrameLayout and bound off-screen, so the click
        // reaches the listener the row's card would have, without scrolling the leanback list.
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(controller.get()));
        presenter.onBindViewHolder(holder, card);
        holder.view.performClick();
        // Idling once lets any work the click posted run before the finish and result are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(card.getLandscape().landscapeId, shadowOf(controller.get()).getResultIntent().getStringExtra("selectedLandscapeId"));
        // Torn down here, since no @After method holds this controller.
        controller.pause().stop().destroy();
    }
}
