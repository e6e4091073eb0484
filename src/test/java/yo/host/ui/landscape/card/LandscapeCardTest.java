/*
 * Drives LandscapeCardActivity under Robolectric against the server held by the rule. Each test
 * builds the activity from an intent whose extras come from LandscapeCardFragment.createArguments
 * for a LandscapeItem with a short id and title. Counts, cover and comments all arrive
 * asynchronously, so each test alternates running the main looper with short sleeps until a view
 * or view model reaches the awaited state, then asserts on it. Each test ends by taking the
 * controller through pause, stop and destroy. The server-down test stops the stub before the
 * activity is built, so the card's first requests already fail.
 */
package yo.host.ui.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.landscape.region.LandscapeUrls;
import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.menu.action.FooterState;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.TestYoWindowApplication;

/**
 * The landscape card, opened as a tap on a showcase landscape opens it: it shows the likes and
 * downloads the landscape server gives and its cover, and a like adds one like on the server;
 * "Share" sends the cover. With the server down the counts read "?" and the comments show their
 * error state.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeCardTest {
    /**
     * JUnit builds the test class anew for each test method, so each test gets its own rule
     * instance; tests read counts from its stub and stop it to make requests fail.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    /**
     * Runs before each test, so the host is loaded before any card activity is built.
     */
    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    /**
     * Polls at most 300 rounds of looper idle plus a 20 ms sleep; on timeout it returns quietly,
     * so callers follow it with assertEquals, which reports the text actually shown.
     */
    private static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 300 && !text.equals(view.getText().toString()); i++) {
            // Posted UI updates only take effect once the queued main-looper work is run here; the
            // sleep gives background loads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void cardShowsServerCountsAndLikes() throws Exception {
        // The item's web URL and thumbnail are derived from the short id, which is also set on the
        // item separately.
        LandscapeItem item = new LandscapeItem("1", LandscapeUrls.getLandscapeWebUrl("1101"));
        item.shortId = "1101";
        item.title = "Hill";
        item.thumbnailUrl = LandscapeUrls.getThumbnailUrl("1101");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class);
        // setup() on the controller takes the activity through create, start, post-create, resume
        // and visible, so the fragment's views exist when findViewById runs.
        intent.putExtras(LandscapeCardFragment.createArguments("Oxford", false, item));
        ActivityController<LandscapeCardActivity> controller = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup();
        LandscapeCardActivity activity = controller.get();

        // The server's counts for 1101: downloads from the id, likes a 25th of them.
        String counts = new java.util.Scanner(new java.net.URL(server.stub.getUrl() + "/api/landscape_info?id=1101").openStream()).useDelimiter("\\A").next();
        // The \A delimiter makes Scanner return the whole response body. Each regex keeps only the
        // digits after the key, e.g. a body with "likesCount":4 and "downloadsCount":100 yields 4
        // and 100. The match must span the whole body, so a body that is not on one line would
        // leave extra text and parseInt would throw.
        int likes = Integer.parseInt(counts.replaceAll(".*\"likesCount\":(\\d+).*", "$1"));
        int downloads = Integer.parseInt(counts.replaceAll(".*\"downloadsCount\":(\\d+).*", "$1"));

        TextView likeCount = activity.findViewById(R.id.like_count);
        TextView downloadsCount = activity.findViewById(R.id.downloads_count);
        assertNotNull(likeCount);
        // Only the like count is awaited; downloads is asserted right after, so both counts are
        // expected to be set by the same update.
        waitFor(likeCount, String.valueOf(likes));
        assertEquals(String.valueOf(likes), likeCount.getText().toString());
        assertEquals(String.valueOf(downloads), downloadsCount.getText().toString());

        ToggleButton like = activity.findViewById(R.id.like_button);
        // Clicking the toggle sends the like; the shown count must then reach exactly one more
        // than the server's value.
        like.performClick();
        waitFor(likeCount, String.valueOf(likes + 1));
        assertEquals(String.valueOf(likes + 1), likeCount.getText().toString());
        // The cover: the landscape's picture from the server.
        ImageView picture = activity.findViewById(R.id.picture);
        // Same bounded polling as waitFor, this time until the picture view has any drawable.
        for (int i = 0; i < 300 && picture.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(picture.getDrawable());
        // Then the full cover in place of the low-res one.
        CoverViewModel cover = ((LandscapeCardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getCoverViewModel();
        // The cover result stays null until the full cover has loaded.
        for (int i = 0; i < 300 && cover.getCoverResult().get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // assertSame requires the very Bitmap instance from the view model, not an equal copy, so
        // the view is shown to display the loaded cover.
        assertSame(cover.getCoverResult().get().getBitmap(), ((BitmapDrawable) picture.getDrawable()).getBitmap());
        // Tearing down the activity at the end of each test keeps its work from running on into
        // the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void serverDownShowsUnknownCountsAndCommentsError() throws Exception {
        // Stopped before the activity exists, so no request from the card can succeed.
        server.stub.stop();
        LandscapeItem item = new LandscapeItem("1", LandscapeUrls.getLandscapeWebUrl("1102"));
        item.shortId = "1102";
        // No thumbnail URL is set on this item.
        item.title = "View";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class);
        intent.putExtras(LandscapeCardFragment.createArguments("Oxford", false, item));
        ActivityController<LandscapeCardActivity> controller = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup();
        LandscapeCardActivity activity = controller.get();
        LandscapeCardFragment card = (LandscapeCardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        TextView likeCount = activity.findViewById(R.id.like_count);
        // "?" is what each count shows when its value could not be loaded.
        waitFor(likeCount, "?");
        assertEquals("?", likeCount.getText().toString());
        assertEquals("?", ((TextView) activity.findViewById(R.id.downloads_count)).getText().toString());
        // The comments view model's status is polled until it reports ERROR, at most 300 rounds.
        for (int i = 0; i < 300 && card.getCommentsViewModel().getStatus().get() != FooterState.ERROR; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(FooterState.ERROR, card.getCommentsViewModel().getStatus().get());
        // One more idle lets the view observing the status apply its visibility; isShown also
        // needs every ancestor to be visible and attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.comments_error).isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void shareSendsTheCover() throws Exception {
        LandscapeItem item = new LandscapeItem("1", LandscapeUrls.getLandscapeWebUrl("1104"));
        item.shortId = "1104";
        item.title = "Lake";
        item.thumbnailUrl = LandscapeUrls.getThumbnailUrl("1104");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class);
        intent.putExtras(LandscapeCardFragment.createArguments("Oxford", false, item));
        ActivityController<LandscapeCardActivity> controller = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup();
        LandscapeCardActivity activity = controller.get();
        ImageView picture = activity.findViewById(R.id.picture);
        for (int i = 0; i < 300 && picture.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Fires the options menu's share item as if the user had tapped it.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = null;
        // getNextStartedActivity removes the intent it returns, and the chooser may be started
        // only after later looper work, so the loop polls until one appears.
        for (int i = 0; i < 300 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the actual SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri cover = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must come from the app's FileProvider authority, so the receiving app can
        // open it through the content resolver.
        assertEquals("yo.app.fileprovider", cover.getAuthority());
        // The cover picture itself, readable by the app the user shares with.
        assertNotNull(android.graphics.BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(cover)));
        controller.pause().stop().destroy();
    }
}
