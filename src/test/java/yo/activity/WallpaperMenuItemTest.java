/*
 * Checks that the overflow menu's Wallpaper item, in a Play store build, starts the live-wallpaper
 * chooser with the app's own wallpaper component. The nested shadow replaces WallpaperManager's
 * methods for the whole test. The package manager is given a resolve entry for the chooser intent.
 * The main screen is then run until ready, the Wallpaper row is found by its label and tapped, and
 * the started intent's action and extra are checked.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import appserver.AppServerRule;
import yo.app.R;
import yo.host.TestYoWindowApplication;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;

/**
 * The overflow menu's "Wallpaper" item (Play store build, a device whose wallpaper picker takes
 * live wallpapers): a tap starts the live-wallpaper chooser with this app's wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperMenuItemTest.LiveWallpaperDevice.class)
public class WallpaperMenuItemTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    /** A device with no live wallpaper set, where the user may set one. */
    @Implements(WallpaperManager.class)
    public static class LiveWallpaperDevice {
        @Implementation
        protected Drawable getDrawable() {
            return null;
        }

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return null;
        }

        /**
         * Both permission checks answer true, so the item is not held back for lack of wallpaper
         * support.
         */
        @Implementation
        protected boolean isSetWallpaperAllowed() {
            return true;
        }

        @Implementation
        protected boolean isWallpaperSupported() {
            return true;
        }
    }

    @Test
    public void wallpaperItemOpensTheLiveWallpaperChooser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set before the activity is built and the menu opened, so the store choice is in place
        // when the menu's items are made.
        PurchaseConfig.store = DebugConfig.StoreVendor.PLAY_STORE;
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.wallpaper.livepicker";
        picker.activityInfo.name = "com.android.wallpaper.livepicker.LiveWallpaperChange";
        // Without this entry, Robolectric's package manager resolves the chooser intent to no
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER"), picker);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        // Fails unless the app reports ready within the limit passed to drawUntil.
        assertTrue(new GlThreadPlayer(activity.getWindow().getDecorView()).drawUntil(600, main::isAppReady));

        main.getOverflowMenuController().open();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.overflow_menu_list);
        ListAdapter adapter = list.getAdapter();
        // Stays -1 if no row is labelled "Wallpaper". If several rows are, the last one wins,
        // because each match overwrites it.
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("Wallpaper".equals(((MenuItem2) adapter.getItem(i)).label)) row = i;
        }
        assertTrue("Wallpaper in the menu", row >= 0);
        list.performItemClick(list, row, adapter.getItemId(row));
        // Runs what the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", started.getAction());
        // The extra must name this package's Wallpaper class. The package comes from the activity,
        // so the check holds for whatever package the test runs under.
        ComponentName wallpaper = started.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
        assertEquals(new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper"), wallpaper);
    }
}
