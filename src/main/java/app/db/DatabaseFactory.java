/*
 * Builds an Android SQLite driver for the given schema and database file name, taking the Android
 * context from the shared application context holder.
 */
package app.db;

import com.squareup.sqldelight.android.AndroidSqliteDriver;
import com.squareup.sqldelight.db.SqlDriver;

import kotlin.jvm.internal.Intrinsics;

public final class DatabaseFactory {
    public final SqlDriver createDatabase(SqlDriver.Schema schema, String dbName) {
        Intrinsics.checkNotNullParameter(schema, "schema");
        Intrinsics.checkNotNullParameter(dbName, "dbName");
        return new AndroidSqliteDriver(schema, rs.lib.mp.AppContext.Companion.getContext(), dbName);
    }
}
