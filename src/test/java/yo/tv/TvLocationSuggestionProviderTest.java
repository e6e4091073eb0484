/*
 * Queries TvLocationSuggestionProvider the way the system search box does, with the typed text as
 * the first selection argument. It checks the rows with the TV flag on, null with it off, and an
 * empty cursor for a blank query. setUp initialises AndroidApp once per process and attaches the
 * provider, and tearDown turns the TV flag off again.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServerRule;
import lib.android.AndroidApp;
import lib.android.DeviceProfile;

/**
 * The TV search box: suggestions come from the app server's location search, and only on a TV.
 */
@RunWith(RobolectricTestRunner.class)
public class TvLocationSuggestionProviderTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private TvLocationSuggestionProvider provider;
    /**
     * The search framework's suggestion path under the provider's authority; the provider reads
     * the query from selectionArgs.
     */
    private final Uri uri = Uri.parse("content://yo.app.tv.locations/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    @Before
    public void setUp() throws Exception {
        // AndroidApp can already be initialised in this process, so init runs only when no
        // instance exists.
        if (AndroidApp.getInstance() == null) {
            AndroidApp.init(RuntimeEnvironment.getApplication());
        }
        provider = Robolectric.setupContentProvider(TvLocationSuggestionProvider.class);
    }

    @After
    public void tearDown() {
        // Turns the TV flag off again so it does not carry into later tests in this process.
        DeviceProfile.setTv(false);
    }

    @Test
    public void tvSearchListsTheServersLocations() {
        DeviceProfile.setTv(true);
        Cursor cursor = provider.query(uri, null, null, new String[]{"London"}, null);
        assertTrue(cursor.getCount() > 0);
        cursor.moveToFirst();
        String name = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertTrue(name, name.toLowerCase().contains("london"));
        String data = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        // The intent data carries the location as JSON, beginning with its geoname id.
        assertTrue(data, data.startsWith("{\"geoname_id\":"));
        cursor.close();
    }

    @Test
    public void phoneGetsNoSuggestionsAndEmptyQueryGetsNoRows() {
        // The TV flag is still off at this point, so the provider returns null instead of a
        // cursor.
        assertNull(provider.query(uri, null, null, new String[]{"London"}, null));
        DeviceProfile.setTv(true);
        // A query of only spaces gets a cursor with no rows, not null; try-with-resources closes
        // it.
        try (Cursor empty = provider.query(uri, null, null, new String[]{"  "}, null)) {
            assertEquals(0, empty.getCount());
        }
    }
}
