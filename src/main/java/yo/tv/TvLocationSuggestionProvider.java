/*
 * Location suggestion provider that answers only on TV: it logs each query and returns a null
 * cursor unless DeviceProfile.isTv, which TvActivity and TvFragment set, is true.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import lib.android.DeviceProfile;
import rs.lib.mp.Logger;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.info("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTv);
        if (!DeviceProfile.isTv) return null;
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
