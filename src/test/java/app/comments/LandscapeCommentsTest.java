/*
 * Drives the landscape card's comments UI under Robolectric, with the comments served by the
 * server rule. Each test opens the card activity for a landscape short id and waits for the
 * comments to load. It then acts on the views and checks both the comments view model and the list
 * adapter. Sign-in is simulated by setting a signed-in account and feeding the started sign-in
 * activity a RESULT_OK result, after which the pending comment or reply goes out. Loading and
 * posting finish asynchronously, so the tests alternate idling the main looper with waitUntil
 * polling.
 */
package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.comments.model.Comment;
import app.comments.model.CommentsViewModel;
import app.landscape.region.LandscapeUrls;
import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.TestYoWindowApplication;

/**
 * Comments in the landscape card: the landscape's threads come from the comments server; a
 * comment typed while signed out asks for sign-in first, and once signed in (a test account on
 * the sign-in stand-in) it is posted and shown. A reply from a comment's menu, with the name the
 * commenter confirms at sign-in (the Huawei build's step), and its deletion with undo.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeCommentsTest {
    /**
     * JUnit starts and stops this server around each test; the three comments each test first
     * expects are what it serves for the short id that test opens.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the host is loaded before openCard builds the activity.
        TestYoWindowApplication.loadHost();
    }

    @After
    public void tearDown() {
        // The signed-in account is static, so without clearing it a later test could start already
        // signed in and never see the sign-in activity it expects.
        GoogleSignIn.setSignedInAccountForTest(null);
        // Undoes the vendor switch made in replyWithConfirmedNameThenDeleteWithUndo, since
        // PurchaseConfig.store is static too.
        PurchaseConfig.store = DebugConfig.StoreVendor.PLAY_STORE;
    }

    /**
     * Polls at most 300 times with a 20 ms sleep, so about 6 s plus idle time; on timeout it
     * returns silently and leaves the caller's later checks to fail.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Idling runs the main-thread work posted when background loads finish, which is what
            // makes the condition change.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The item gets id "1", a web url built from the short id and the title "Hill"; the short id
     * is what selects the landscape's comment threads.
     */
    private static ActivityController<LandscapeCardActivity> openCard(String shortId) {
        LandscapeItem item = new LandscapeItem("1", LandscapeUrls.getLandscapeWebUrl(shortId));
        item.shortId = shortId;
        item.title = "Hill";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class);
        intent.putExtras(LandscapeCardFragment.createArguments("Oxford", false, item));
        // setup() takes the activity through create, start and resume, so the fragment already
        // exists when the tests look it up by container id.
        return Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup();
    }

    @Test
    public void commentsAreReadAndPostedAfterSignIn() throws Exception {
        ActivityController<LandscapeCardActivity> controller = openCard("1101");
        LandscapeCardActivity activity = controller.get();
        LandscapeCardFragment card = (LandscapeCardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        CommentsViewModel comments = card.getCommentsViewModel();

        // The comments list stays null until the first load completes.
        waitUntil(() -> comments.getComments().get() != null);
        assertNotNull(comments.getComments().get());
        assertEquals(3, comments.getComments().get().size());

        View bar = activity.findViewById(R.id.comments_bar);
        EditText editor = bar.findViewById(R.id.editor);
        editor.setText("Lovely view");
        // While signed out, the send button starts the sign-in activity for a result instead of
        // posting, and the next line picks up that intent.
        bar.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);

        // The account must be set before the result arrives, so that handling the result finds the
        // user signed in and sends the pending text.
        GoogleSignIn.setSignedInAccountForTest(new GoogleSignInAccount("reader@example.org", "auth-code-1"));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // The posted comment heads the card's comment list.
        CommentsListAdapter adapter = (CommentsListAdapter) card.recyclerView.getAdapter();
        // Matching with contains here, and with trim() below, allows for whitespace around the
        // posted text.
        waitUntil(() -> adapter.getItemCount() > 0 && ((CommentItemDelegate) adapter.getItem(0)).getItem().getText().contains("Lovely view"));
        assertTrue(comments.getSignedIn().getValue());
        assertEquals("Lovely view", ((CommentItemDelegate) adapter.getItem(0)).getItem().getText().trim());
        // Its menu's Reply answers it, not the comment that headed the list before.
        menuAction(card, 0, "Reply");
        TextView to = activity.findViewById(R.id.footer).findViewById(R.id.to);
        // The first row is the user's own comment, so the reply is addressed to the commenter's
        // own name.
        assertEquals(comments.getCommenter().getValue().getName(), to.getText().toString());
        ((EditText) activity.findViewById(R.id.footer).findViewById(R.id.edit)).setText("Me too");
        activity.findViewById(R.id.footer).findViewById(R.id.button).performClick();
        // Five rows: the three earlier comments, the posted one, and the reply, which sits right
        // under it at index 1.
        waitUntil(() -> adapter.getItemCount() == 5);
        assertEquals("Me too", ((CommentItemDelegate) adapter.getItem(1)).getItem().getText());
        // Deleted, it leaves the list: Reply on the first row answers the comment now there.
        menuAction(card, 0, "Delete");
        // Three seconds of looper time let the delete message run out, so the deletion is carried
        // out rather than undone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Removing the comment takes its reply with it, so the count goes from 5 back to 3.
        waitUntil(() -> comments.getComments().get().size() == 3);
        menuAction(card, 0, "Reply");
        // Row 0 is once more the comment that headed the list before, and its author is "Weather
        // landscape".
        assertEquals("Weather landscape", to.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void replyWithConfirmedNameThenDeleteWithUndo() throws Exception {
        // Set before the card opens, so that the sign-in below ends with the name dialog.
        PurchaseConfig.store = DebugConfig.StoreVendor.HUAWEI;
        ActivityController<LandscapeCardActivity> controller = openCard("1103");
        LandscapeCardActivity activity = controller.get();
        LandscapeCardFragment card = (LandscapeCardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        CommentsViewModel comments = card.getCommentsViewModel();
        CommentsListAdapter adapter = (CommentsListAdapter) card.recyclerView.getAdapter();
        // Waits on the adapter rather than the view model, because menuAction needs the rows to be
        // bound.
        waitUntil(() -> adapter.getItemCount() == 3);

        // Reply from the first comment's menu: the input bar opens, addressed to its author.
        menuAction(card, 0, "Reply");
        View footer = activity.findViewById(R.id.footer);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.edit_control).getVisibility());
        assertEquals("Weather landscape", ((TextView) footer.findViewById(R.id.to)).getText().toString());
        ((EditText) footer.findViewById(R.id.edit)).setText("Thanks!");
        footer.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleSignIn.setSignedInAccountForTest(new GoogleSignInAccount("reader@example.org", "auth-code-2"));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // Sign-in ends with the commenter's name, offered for editing; the reply goes out under it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Ann");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> adapter.getItemCount() == 4);
        CommentItemDelegate reply = (CommentItemDelegate) adapter.getItem(1);
        assertEquals("Thanks!", reply.getItem().getText());
        assertEquals("Ann", reply.getItem().getAuthor());

        // Delete, then undo: the reply comes back and stays on the server.
        menuAction(card, 1, "Delete");
        // The row leaves the adapter at once, before any server call, so no wait is needed here.
        assertEquals(3, adapter.getItemCount());
        // The snackbar is attached to the decor view rather than to the activity's content, hence
        // the recursive findView.
        findView(activity.getWindow().getDecorView(), R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Undone, the reply is back as row 1 and the count returns to 4.
        assertEquals(4, adapter.getItemCount());
        // Delete again and let the message go: the server deletes it (its thread has no reply left).
        menuAction(card, 1, "Delete");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A real sleep gives the background delete request time to reach the server before the
        // reload.
        Thread.sleep(500);
        List<Comment> before = comments.getComments().get();
        comments.reloadComments();
        // Compares by reference: the reload publishes a new list, so the wait ends even when its
        // contents match the old one.
        waitUntil(() -> comments.getComments().get() != before);
        assertEquals(3, adapter.getItemCount());
        // A false flag on the first comment shows the reply is gone on the server, not only from
        // the local list.
        assertFalse(comments.getComments().get().get(0).getHasMoreReplies());
        controller.pause().stop().destroy();
    }

    @Test
    public void moreShowsTheRepliesOfAComment() throws Exception {
        ActivityController<LandscapeCardActivity> controller = openCard("1105");
        LandscapeCardFragment card = (LandscapeCardFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        CommentsListAdapter adapter = (CommentsListAdapter) card.recyclerView.getAdapter();
        waitUntil(() -> adapter.getItemCount() == 3);

        // The oldest comment has two replies on the server; "More..." shows them under it.
        card.recyclerView.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The view holder at position 2 exists only after the scroll and the idle have laid that
        // row out.
        card.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.more).performClick();
        waitUntil(() -> adapter.getItemCount() == 5);
        assertEquals(5, adapter.getItemCount());
        // Replies are inserted right after their parent, in order, at positions 3 and 4.
        assertEquals("A reply", ((CommentItemDelegate) adapter.getItem(3)).getItem().getText());
        assertEquals("Another reply", ((CommentItemDelegate) adapter.getItem(4)).getItem().getText());
        controller.pause().stop().destroy();
    }

    /** Opens the menu of the comment row at [position] and picks the item titled [title]. */
    private static void menuAction(LandscapeCardFragment card, int position, String title) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so scroll
        // and idle first.
        card.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        card.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup menu's content is a ListView whose adapter items are MenuItems, matched here
        // by title.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((android.view.MenuItem) items.getItem(i)).getTitle().toString())) {
                // Every item with a matching title is clicked; when none matches nothing happens,
                // and the test's later checks fail.
                list.performItemClick(null, i, items.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in pre-order: returns the first view with the id, or null when the tree
     * has none.
     */
    private static View findView(View view, int id) {
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
