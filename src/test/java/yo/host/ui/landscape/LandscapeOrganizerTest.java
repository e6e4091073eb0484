package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.TestYoWindowApplication;

/**
 * The landscape organizer, opened as the location properties screen opens it: it lists the
 * built-in landscapes (premium ones on trial) and the server's showcase groups (premium groups
 * locked: the billing stand-in answers unpaid); tapping a landscape picks it (RESULT_OK with the
 * landscape id).
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        Host.getInstance().startLoad(null);
        TestYoWindowApplication.awaitHostLoad();
    }

    @Test
    public void organizerListsCategoriesAndPicksALandscape() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", Host.getInstance().getModel().getLocationManager().getHomeId());
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        LandscapeOrganizerActivity activity = controller.get();
        LandscapeOrganizerFragment fragment = (LandscapeOrganizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        LandscapeOrganizerViewModel model = new ViewModelProvider(fragment).get(LandscapeOrganizerViewModel.class);
        Map<String, CategoryViewItem> byId = new HashMap<>();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            List<CategoryViewItem> categories = model.getCategories().getValue();
            if (categories != null) {
                byId.clear();
                for (CategoryViewItem c : categories) {
                    byId.put(c.id, c);
                }
                if (byId.containsKey("native") && !model.getCategoryStore().isShowcaseLoading() && byId.size() > 3) {
                    break;
                }
            }
        }
        assertTrue(byId.keySet().toString(), byId.keySet().containsAll(Arrays.asList("random", "author")));
        // Built-in landscapes: the premium ones run their 7-day trial on a fresh install.
        CategoryViewItem nativeCategory = byId.get("native");
        assertNotNull(nativeCategory);
        LandscapeItem ocean = nativeCategory.items.get(1);
        assertEquals("com.yowindow.ocean", ocean.landscapeId);
        assertTrue(ocean.trial);
        assertFalse(ocean.locked);
        // Showcase groups from the server; a premium group is locked (unpaid), its first landscape free.
        CategoryViewItem sea = byId.get("4");
        assertNotNull(sea);
        assertEquals("Sea", sea.title);
        assertTrue(sea.locked);
        assertFalse(sea.items.get(0).premium);
        assertTrue(sea.items.get(1).premium);
        assertFalse(byId.get("1").locked);

        // A tap on the first showcase landscape of "Nature" picks it.
        RecyclerView list = fragment.requireView().findViewById(R.id.list);
        int row = model.getCategories().getValue().indexOf(byId.get("1"));
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.images);
        strip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://scenery.example/l/1100", shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId"));
    }
}
