package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.comments.model.CommentsViewModel;
import app.landscape.region.LandscapeUrls;
import appserver.AppServerStub;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * Comments in the landscape card: the landscape's threads come from the comments server; a
 * comment typed while signed out asks for sign-in first, and once signed in (a test account on
 * the sign-in stand-in) it is posted and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeCommentsTest {
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        Host.getInstance().startLoad(null);
        for (int i = 0; i < 500 && !Host.getInstance().isLoadFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server = AppServerStub.start(0);
        ServerUrlPrefs.setServerUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        GoogleSignIn.setSignedInAccountForTest(null);
        server.stop();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void commentsAreReadAndPostedAfterSignIn() throws Exception {
        LandscapeItem item = new LandscapeItem("1", LandscapeUrls.getLandscapeWebUrl("1101"));
        item.shortId = "1101";
        item.title = "Hill";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class);
        intent.putExtras(LandscapeCardFragment.createArguments("Oxford", false, item));
        ActivityController<LandscapeCardActivity> controller = Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup();
        LandscapeCardActivity activity = controller.get();
        LandscapeCardFragment card = (LandscapeCardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        CommentsViewModel comments = card.getCommentsViewModel();

        waitUntil(() -> comments.getComments().get() != null);
        assertNotNull(comments.getComments().get());
        assertEquals(3, comments.getComments().get().size());

        View bar = activity.findViewById(R.id.comments_bar);
        EditText editor = bar.findViewById(R.id.editor);
        editor.setText("Lovely view");
        bar.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);

        GoogleSignIn.setSignedInAccountForTest(new GoogleSignInAccount("reader@example.org", "auth-code-1"));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // The posted comment heads the card's comment list.
        CommentsListAdapter adapter = (CommentsListAdapter) card.recyclerView.getAdapter();
        waitUntil(() -> adapter.getItemCount() > 0 && ((CommentItemDelegate) adapter.getItem(0)).getItem().getText().contains("Lovely view"));
        assertTrue(comments.getSignedIn().getValue());
        assertEquals("Lovely view", ((CommentItemDelegate) adapter.getItem(0)).getItem().getText().trim());
        controller.pause().stop().destroy();
    }
}
