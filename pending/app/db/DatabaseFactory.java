package app.db;

import d.d.a.k.d_2;
import d.d.a.l.c_2;

import kotlin.jvm.internal.Intrinsics;

public final class DatabaseFactory {
    /**
     * Both arguments are checked for null and throw before any driver is created.
     */
    public final c_2 createDatabase(c_2.b_2 schema, String dbName) {
        Intrinsics.checkNotNullParameter(schema, "schema");
        Intrinsics.checkNotNullParameter(dbName, "dbName");
        return new d_2(schema, rs.lib.mp.AppContext.Companion.getContext(), dbName, null, null, 0, false, 120, null);
    }
}
