package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import rs.lib.mp.Logger;

/**
 * Search suggestions for the system search UI: the query text (the selection argument, or else
 * the last path segment of the uri) is looked up on the app server, and each found location is
 * a row whose intent data is the JSON object {"geoname_id": id} (what the TV screen reads from a
 * VIEW intent) and whose second line is the location's path. Read only.
 */
public class LocationSuggestionProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String query = selectionArgs != null && selectionArgs.length != 0 ? selectionArgs[0] : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (query == null || query.trim().isEmpty() || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            return cursor;
        }
        try {
            List<LocationSearchClient.Result> results = LocationSearchClient.search(query.trim());
            for (int i = 0; i < results.size(); i++) {
                LocationSearchClient.Result result = results.get(i);
                cursor.addRow(new Object[]{i, result.name, result.path, "{\"geoname_id\":" + JSONObject.quote(result.id) + "}"});
            }
        } catch (IOException e) {
            Logger.log("LocationSuggestionProvider", "query failed: " + e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
