package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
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
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager;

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
        TestYoWindowApplication.loadHost();
    }

    private LandscapeOrganizerActivity activity;
    private LandscapeOrganizerFragment fragment;
    private LandscapeOrganizerViewModel model;

    /** Opens the organizer for the location and waits until the built-in and showcase categories are listed. */
    private Map<String, CategoryViewItem> open(String locationId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        intent.putExtra("locationId", locationId);
        ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        activity = controller.get();
        fragment = (LandscapeOrganizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        model = new ViewModelProvider(fragment).get(LandscapeOrganizerViewModel.class);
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
        return byId;
    }

    @Test
    public void organizerListsCategoriesAndPicksALandscape() throws Exception {
        Map<String, CategoryViewItem> byId = open(Host.getInstance().getModel().getLocationManager().getHomeId());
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

    @Test
    public void nearbyCategoryListsTheServersLandscapesNearHome() throws Exception {
        // Home is a place the server stand-in knows landscapes near.
        String homeId = "gn:15179929";
        // A week whose showcase adds no seventh landscape to a group, so none more is listed near home.
        server.stub.setFixedTime(java.time.Instant.parse("2026-12-03T12:00:00Z").toEpochMilli());
        GeoLocation request = new GeoLocation(homeId);
        request.label = "test";
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(request);
        download.start();
        for (int i = 0; i < 500 && !download.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the location info download did not finish", download.isSuccess());
        LocationManager locations = Host.getInstance().getModel().getLocationManager();
        locations.setFixedHomeId(homeId);
        locations.setGeoLocationEnabled(false);
        locations.apply();

        CategoryViewItem near = open(homeId).get("near");
        assertNotNull("no Nearby category", near);
        assertEquals("Nearby", near.title);
        List<String> ids = new ArrayList<>();
        for (LandscapeItem item : near.items) {
            ids.add(item.landscapeId + " " + item.title);
        }
        assertEquals(Arrays.asList("http://scenery.example/l/1102 Holra View", "http://scenery.example/l/1100 Venjunan View",
                "http://scenery.example/l/1505 Ostkador Hill"), ids);
    }

    @Test
    public void tilesShowTheirPictures() throws Exception {
        // The network is up (Robolectric's reports no internet), so server pictures are fetched.
        TestYoWindowApplication.goOnline();
        Map<String, CategoryViewItem> byId = open(Host.getInstance().getModel().getLocationManager().getHomeId());
        RecyclerView list = fragment.requireView().findViewById(R.id.list);
        // A built-in landscape's picture comes from the assets, a showcase landscape's from the server: a
        // bitmap, where the placeholder is a plain shape.
        // Picasso hands its pictures over after a delay on the looper's clock.
        for (String id : Arrays.asList("native", "1")) {
            int row = model.getCategories().getValue().indexOf(byId.get(id));
            list.scrollToPosition(row);
            ImageView picture = null;
            for (int i = 0; i < 200 && (picture == null || !(picture.getDrawable() instanceof BitmapDrawable)); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
                RecyclerView strip = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.images);
                picture = strip.getChildAt(0).findViewById(R.id.picture);
            }
            assertTrue(id + " shows " + picture.getDrawable(), picture.getDrawable() instanceof BitmapDrawable);
        }
    }
}
