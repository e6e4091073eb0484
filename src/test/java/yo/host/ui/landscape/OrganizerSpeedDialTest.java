/*
 * Drives the organizer's floating "+" speed dial and the picture flow behind it on a Robolectric
 * main screen. It opens the dial and collects the labels of its action views, then taps Photos and
 * checks the image pick intent. It returns a picture URI as that pick's result and checks that the
 * editor activity is started with the same URI. It also checks that the "create_landscape" row's
 * right icon starts an image pick. Finally it returns a saved-landscape result for the editor
 * intent and checks that the organizer's container no longer holds a fragment.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.weather.MainScreen;
import yo.valdero.activity.ValdeRoActivity;

/**
 * The organizer's "+" speed dial, the organizer opened as the main screen's "Landscape" menu item
 * opens it: "+" opens the dial on Browse, Photos and Camera; Photos asks the system for a picture,
 * and the picked picture opens the photo landscape editor.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerSpeedDialTest {
    /**
     * Supplies the stub server that MainScreen is built on.
     */
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void photosActionPicksAPictureForTheEditor() throws Exception {
        MainScreen screen = new MainScreen(server.stub);
        assertTrue(screen.drawUntil(() -> screen.fragment.isAppReady()));
        LandscapeOrganizerFragment organizer = screen.openLandscapeOrganizer();
        SpeedDialView dial = organizer.requireView().findViewById(R.id.speedDial);
        // The dial and its main button become visible only after the organizer is laid out, so the
        // test waits for both.
        assertTrue(screen.drawUntil(() -> dial.getVisibility() == View.VISIBLE && dial.getMainFab().getVisibility() == View.VISIBLE));
        assertFalse(dial.isOpen());

        dial.getMainFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The main button toggles the dial, so one click opens it.
        assertTrue(dial.isOpen());
        List<String> labels = new ArrayList<>();
        FabWithLabelView photos = null;
        // Only FabWithLabelView children are action items; other children, such as the main
        // button, are skipped.
        for (int i = 0; i < dial.getChildCount(); i++) {
            if (dial.getChildAt(i) instanceof FabWithLabelView) {
                FabWithLabelView action = (FabWithLabelView) dial.getChildAt(i);
                labels.add(action.getSpeedDialActionItem().getLabel(screen.activity()));
                // Labels are resolved against the activity's resources, and photos keeps the view
                // whose label is exactly "Photos".
                if ("Photos".equals(action.getSpeedDialActionItem().getLabel(screen.activity()))) {
                    photos = action;
                }
            }
        }
        // The message lists the labels that were found when one is missing.
        assertTrue(labels.toString(), labels.contains("Browse") && labels.contains("Photos") && labels.contains("Camera"));

        assertNotNull(photos);
        // A nonzero alpha means the action button's background tint is not fully transparent.
        assertTrue(Color.alpha(photos.getFab().getBackgroundTintList().getDefaultColor()) > 0);
        photos.getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing an action also closes the dial.
        assertFalse(dial.isOpen());
        ShadowActivity activity = shadowOf(screen.activity());
        // Reads the next intent that was started for a result, which is the picture pick.
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertNotNull(pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the result to the component that started the pick intent.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = activity.getNextStartedActivityForResult().intent;
        assertEquals(ValdeRoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO", editor.getAction());
        // The picked picture's URI is passed to the editor as the intent's data, unchanged.
        assertEquals(photo, editor.getData());

        // The "Create landscape from your photo" row's Photos button asks for a picture as well.
        List<CategoryViewItem> categories = new ViewModelProvider(organizer).get(LandscapeOrganizerViewModel.class).getCategories().getValue();
        int row = 0;
        // Scans the posted categories for the "create_landscape" row; its index in the list is its
        // position in the organizer list.
        while (!"create_landscape".equals(categories.get(row).id)) {
            row++;
        }
        RecyclerView rows = organizer.requireView().findViewById(R.id.list);
        rows.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // The row's right icon is the Photos button of that row.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.right_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_PICK, activity.getNextStartedActivityForResult().intent.getAction());

        // The editor's saved landscape goes to the main screen, which closes the organizer.
        activity.receiveResult(editor, Activity.RESULT_OK, new Intent().setData(photo).putExtra("param_landscape_updated", true));
        // Idling lets the main screen handle the result and remove the organizer.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty container means the organizer fragment was removed.
        assertNull(screen.fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container));
    }
}
