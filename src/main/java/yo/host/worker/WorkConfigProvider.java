/*
 * Deprecated ContentProvider that serves no data: query, insert, update, delete and getType each
 * throw UnsupportedOperationException, and onCreate returns false. Its static createConfiguration
 * builds a WorkManager Configuration with minimum logging level 4, Android's Log.INFO, so less
 * severe messages are not logged.
 */
package yo.host.worker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.Configuration;

@Deprecated
public class WorkConfigProvider extends ContentProvider {
   /**
    * Synchronized on the class; each call builds and returns a new Configuration.
    */
   public static synchronized Configuration createConfiguration() {
      return (new Configuration.Builder()).setMinimumLoggingLevel(4).build();
   }

   public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
   }

   public String getType(Uri uri) {
      throw new UnsupportedOperationException();
   }

   public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException();
   }

   public boolean onCreate() {
      return false;
   }

   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      throw new UnsupportedOperationException();
   }

   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
   }
}
