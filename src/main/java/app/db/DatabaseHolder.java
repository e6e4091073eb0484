/*
 * Holds one process-wide Database, built on the first getDatabase call. The initializer creates a
 * driver through DatabaseFactory for the file options.db and passes it to the generated Database's
 * create.
 */
package app.db;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;


public final class DatabaseHolder {
    public static final DatabaseHolder INSTANCE = new DatabaseHolder();

    private static final Lazy<Database> database;

    static {
        // Kotlin's default lazy is synchronized, so concurrent first calls still build the
        // database only once.
        database = LazyKt.lazy(DatabaseInitializer.INSTANCE);
    }

    private DatabaseHolder() {}

    public final Database getDatabase() {
        return database.getValue();
    }

    static final class DatabaseInitializer extends Lambda<Database> implements Function0<Database> {
        public static final DatabaseInitializer INSTANCE = new DatabaseInitializer();

        DatabaseInitializer() {
            super(0);
        }

        @Override
        public final Database invoke() {
            DatabaseFactory factory = new DatabaseFactory();
            Database.Companion companion = Database.Companion;
            return companion.create(factory.createDatabase(companion.getSchema(), "options.db"));
        }
    }
}
