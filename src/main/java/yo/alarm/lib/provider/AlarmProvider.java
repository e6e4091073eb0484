/*
 * Serves one SQLite table of alarms through the ContentResolver calls. Query, delete and update
 * share where() to turn an item uri into an _id filter. Writes that change rows call notifyChange
 * on the collection uri, and query cursors watch that same uri, so cursors are told of any change
 * made through this provider, whatever uri the change used.
 */
package yo.alarm.lib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the alarms in a small SQLite table; content://authority/alarms and .../alarms/#.
 * Every change is announced on AlarmContract.Alarms.CONTENT_URI.
 */
public class AlarmProvider extends ContentProvider {
    private DatabaseHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Omitted columns take these defaults, so a bare insert gives an 8:00 one-time,
            // disabled alarm with an empty label and a null ringtone.
            db.execSQL("CREATE TABLE " + AlarmContract.Alarms.TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "hour INTEGER NOT NULL DEFAULT 8, "
                + "minutes INTEGER NOT NULL DEFAULT 0, "
                + "daysofweek INTEGER NOT NULL DEFAULT 0, "
                + "enabled INTEGER NOT NULL DEFAULT 0, "
                + "vibrate INTEGER NOT NULL DEFAULT 0, "
                + "label TEXT NOT NULL DEFAULT '', "
                + "ringtone TEXT, "
                + "delete_after_use INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper opens nothing; the file and table are made on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * A uri ending in an id narrows the selection to that row.
     */
    private static String where(Uri uri, String selection) {
        // The collection uri has one path segment (alarms) and an item uri has two (alarms/5), so
        // only an item uri adds an id filter.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        // For alarms/5 with selection "enabled=1" this yields "_id=5 AND (enabled=1)"; the
        // parentheses keep an OR inside the caller's selection from escaping the id filter.
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(AlarmContract.Alarms.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(AlarmContract.Alarms.TABLE, projection, where(uri, selection), selectionArgs, null, null,
            sortOrder != null ? sortOrder : "hour, minutes, _id");
        // Item and collection queries alike are told when notifyChange fires on the collection
        // uri.
        cursor.setNotificationUri(getContext().getContentResolver(), AlarmContract.Alarms.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/alarms" : "vnd.android.cursor.item/alarms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri is not consulted here; SQLite returns -1 on failure, which yields null and sends
        // no notification.
        long id = helper.getWritableDatabase().insert(AlarmContract.Alarms.TABLE, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(AlarmContract.Alarms.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(AlarmContract.Alarms.TABLE, where(uri, selection), selectionArgs);
        // When no rows are affected, no notification is sent, so observers get no event for an
        // unchanged table.
        if (count != 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(AlarmContract.Alarms.TABLE, values, where(uri, selection), selectionArgs);
        if (count != 0) {
            notifyChange();
        }
        return count;
    }
}
