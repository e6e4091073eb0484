/*
 * Defines a six-table SQLite schema and one query class per table, all on one SqlDriver.
 * Database.create wraps the driver in DatabaseImpl, which builds each query class on it. Reads
 * return Query objects that run their SQL on each execute and map every cursor row to a data
 * class; writes go through DbQueries.write, which binds the values and then notifies the queries
 * made by that same object. The query classes create no tables, so Schema.create must have run on
 * the database first.
 */
package app.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver

/**
 * The app's SQLite database ("options.db"), written in the shape SQLDelight 1.x generates: one
 * queries object per table, each a [Transacter] on the same driver.
 */
interface Database : Transacter {
    /**
     * Each property is a separate TransacterImpl on the shared driver, so a transaction can be
     * started from any of them.
     */
    val showcaseDao: ShowcaseDao
    val groupDao: GroupDao
    val appdataFileDao: AppdataFileDao
    val landscapeQueries: LandscapeQueries
    val locationQueries: LocationQueries
    val jsonMapQueries: JsonMapQueries

    companion object {
        val schema: SqlDriver.Schema
            get() = DatabaseSchema

        /**
         * A new DatabaseImpl each call; two of them share the driver but not their query listener
         * lists.
         */
        fun create(driver: SqlDriver): Database = DatabaseImpl(driver)
    }
}

private object DatabaseSchema : SqlDriver.Schema {
    /**
     * migrate does nothing for any version pair, so the tables keep the shape create gives them.
     */
    override val version: Int = 1

    override fun create(driver: SqlDriver) {
        driver.execute(null, """
            |CREATE TABLE showcase (
            |  id INTEGER NOT NULL PRIMARY KEY,
            |  timestamp TEXT NOT NULL,
            |  group_count INTEGER NOT NULL,
            |  reserved INTEGER NOT NULL,
            |  version_check_timestamp INTEGER NOT NULL,
            |  server_json TEXT
            |)
            """.trimMargin(), 0)
        // group_id is UNIQUE, so INSERT OR REPLACE with a stored group_id deletes the old row and
        // inserts a new one with a new row_id; a replaced group therefore moves to the end of
        // selectAllGroups' row_id order.
        driver.execute(null, """
            |CREATE TABLE showcase_group (
            |  row_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |  group_id INTEGER NOT NULL UNIQUE,
            |  showcase_id INTEGER NOT NULL,
            |  server_json TEXT NOT NULL,
            |  local_model_json TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE appdata_file (
            |  file_path TEXT NOT NULL PRIMARY KEY,
            |  expiration_gmt TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE landscape (
            |  id TEXT NOT NULL PRIMARY KEY,
            |  is_new INTEGER NOT NULL,
            |  is_notified INTEGER NOT NULL,
            |  like_status INTEGER NOT NULL,
            |  is_redownload_pending INTEGER NOT NULL,
            |  timestamp INTEGER,
            |  portrait_json TEXT,
            |  landscape_json TEXT,
            |  files_expiration_gmt INTEGER NOT NULL,
            |  trial_days_counter INTEGER NOT NULL,
            |  is_trial_day_notification_pending INTEGER NOT NULL,
            |  trial_timestamp INTEGER NOT NULL,
            |  server_json TEXT,
            |  views_json TEXT
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE location (
            |  id TEXT NOT NULL PRIMARY KEY,
            |  json TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE json_map (
            |  map_key TEXT NOT NULL PRIMARY KEY,
            |  map_value TEXT NOT NULL
            |)
            """.trimMargin(), 0)
    }

    override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
    }
}

/**
 * Properties are built once here, so each one's queries list lives as long as this object.
 */
private class DatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), Database {
    override val showcaseDao = ShowcaseDao(driver)
    override val groupDao = GroupDao(driver)
    override val appdataFileDao = AppdataFileDao(driver)
    override val landscapeQueries = LandscapeQueries(driver)
    override val locationQueries = LocationQueries(driver)
    override val jsonMapQueries = JsonMapQueries(driver)
}

/**
 * A query re-run on each execute, with its listeners told when a write touches its table.
 */
internal class DbQuery<T : Any>(
    queries: MutableList<Query<*>>,
    private val driver: SqlDriver,
    private val sql: String,
    private val args: List<Any?>,
    mapper: (SqlCursor) -> T
) : Query<T>(queries, mapper) {
    /**
     * The SQL runs anew on every execute, with the arguments captured when the query was made;
     * each execute binds them again.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, sql, args.size) { bindAll(args) }
}

/**
 * SQLite indexes parameters from 1, hence i + 1. Example: listOf(5, true, null) binds 1 to 5L, 2
 * to 1L and 3 to a null string. Types not listed are bound as their toString text.
 */
internal fun com.squareup.sqldelight.db.SqlPreparedStatement.bindAll(args: List<Any?>) {
    args.forEachIndexed { i, v ->
        when (v) {
            null -> bindString(i + 1, null)
            is String -> bindString(i + 1, v)
            is Long -> bindLong(i + 1, v)
            is Int -> bindLong(i + 1, v.toLong())
            is Boolean -> bindLong(i + 1, if (v) 1L else 0L)
            is Double -> bindDouble(i + 1, v)
            is ByteArray -> bindBytes(i + 1, v)
            else -> bindString(i + 1, v.toString())
        }
    }
}

/**
 * Base of the table queries: statement execution with bound values and query-change notices.
 */
abstract class DbQueries(protected val driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Copy-on-write, so listeners can be added or removed while a write's notice runs over the
     * list.
     */
    internal val queries: MutableList<Query<*>> = java.util.concurrent.CopyOnWriteArrayList()

    protected fun <T : Any> query(sql: String, vararg args: Any?, mapper: (SqlCursor) -> T): Query<T> =
        DbQuery(queries, driver, sql, args.toList(), mapper)

    protected fun write(sql: String, vararg args: Any?) {
        val list = args.toList()
        driver.execute(null, sql, list.size) { bindAll(list) }
        // The notice reaches only queries made by this object, not those of other query classes,
        // even on the same driver. SQLDelight's TransacterImpl tells them at once outside a
        // transaction and after commit inside one; the SQL text's hash keys the notice so one
        // statement's repeats are grouped.
        notifyQueries(sql.hashCode()) { queries.toList() }
    }
}

/** One row of the showcase table. */
data class ShowcaseEntity(
    val id: Long,
    val timestamp: String,
    val groupCount: Long,
    val reserved: Long,
    val versionCheckTimestamp: Long,
    val serverJson: String?
)

class ShowcaseDao(driver: SqlDriver) : DbQueries(driver) {
    fun selectAllShowcases(): Query<ShowcaseEntity> =
        query("SELECT id, timestamp, group_count, reserved, version_check_timestamp, server_json FROM showcase") {
            // The !! reads match the schema's NOT NULL columns; only server_json, column 5, may be
            // null.
            ShowcaseEntity(it.getLong(0)!!, it.getString(1)!!, it.getLong(2)!!, it.getLong(3)!!, it.getLong(4)!!, it.getString(5))
        }

    fun insertShowcase(id: Long, timestamp: String, groupCount: Long, reserved: Long, versionCheckTimestamp: Long, serverJson: String?) {
        // id is the primary key, so an existing showcase with that id is replaced in full.
        write("INSERT OR REPLACE INTO showcase (id, timestamp, group_count, reserved, version_check_timestamp, server_json) VALUES (?, ?, ?, ?, ?, ?)",
            id, timestamp, groupCount, reserved, versionCheckTimestamp, serverJson)
    }

    fun deleteAllShowcases() {
        // Deletes every row, and notifies this object's queries like any write.
        write("DELETE FROM showcase")
    }
}

/** One row of the showcase group table. */
data class GroupEntity(
    val rowId: Long,
    val groupId: Long,
    val showcaseId: Long,
    val serverJson: String,
    val localModelJson: String
)

class GroupDao(driver: SqlDriver) : DbQueries(driver) {
    fun selectAllGroups(): Query<GroupEntity> =
        query("SELECT row_id, group_id, showcase_id, server_json, local_model_json FROM showcase_group ORDER BY row_id") {
            // Columns are read by position in the SELECT order: row_id, group_id, showcase_id,
            // server_json, local_model_json.
            GroupEntity(it.getLong(0)!!, it.getLong(1)!!, it.getLong(2)!!, it.getString(3)!!, it.getString(4)!!)
        }

    /** A group already stored under [groupId] is replaced. */
    fun insertGroup(groupId: Long, showcaseId: Long, serverJson: String, localModelJson: String) {
        write("INSERT OR REPLACE INTO showcase_group (group_id, showcase_id, server_json, local_model_json) VALUES (?, ?, ?, ?)",
            groupId, showcaseId, serverJson, localModelJson)
    }

    fun deleteAllGroups() {
        // Clears groups only; showcase rows are left in place.
        write("DELETE FROM showcase_group")
    }
}

/** A cached appdata file and when it expires. */
data class AppdataFileEntity(
    val filePath: String,
    val expirationGmt: String
)

class AppdataFileDao(driver: SqlDriver) : DbQueries(driver) {
    fun selectAllFiles(): Query<AppdataFileEntity> =
        query("SELECT file_path, expiration_gmt FROM appdata_file") {
            // Both columns are NOT NULL, so both reads use !!.
            AppdataFileEntity(it.getString(0)!!, it.getString(1)!!)
        }

    fun insertFile(filePath: String, expirationGmt: String) {
        // file_path is the primary key, so a stored path gets its expiration overwritten.
        write("INSERT OR REPLACE INTO appdata_file (file_path, expiration_gmt) VALUES (?, ?)", filePath, expirationGmt)
    }
}

/** One stored landscape's state. */
data class LandscapeRecord(
    val id: String,
    val isNew: Long,
    val isNotified: Long,
    val likeStatus: Long,
    val isRedownloadPending: Long,
    val timestamp: Long?,
    val portraitJson: String?,
    val landscapeJson: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val isTrialDayNotificationPending: Long,
    val trialTimestamp: Long,
    val serverJson: String?,
    val viewsJson: String?
)

class LandscapeQueries(driver: SqlDriver) : DbQueries(driver) {
    fun selectAll(): Query<LandscapeRecord> =
        query("SELECT id, is_new, is_notified, like_status, is_redownload_pending, timestamp, portrait_json, landscape_json, files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending, trial_timestamp, server_json, views_json FROM landscape") {
            // Positions follow the SELECT list; timestamp (5) and the JSON columns 6, 7, 12 and 13
            // are the nullable ones, the rest NOT NULL.
            LandscapeRecord(it.getString(0)!!, it.getLong(1)!!, it.getLong(2)!!, it.getLong(3)!!, it.getLong(4)!!, it.getLong(5),
                it.getString(6), it.getString(7), it.getLong(8)!!, it.getLong(9)!!, it.getLong(10)!!, it.getLong(11)!!,
                it.getString(12), it.getString(13))
        }

    fun insertOrReplace(
        id: String,
        isNew: Long,
        isNotified: Long,
        likeStatus: Long,
        isRedownloadPending: Long,
        timestamp: Long?,
        portraitJson: String?,
        landscapeJson: String?,
        filesExpirationGmt: Long,
        trialDaysCounter: Long,
        isTrialDayNotificationPending: Long,
        trialTimestamp: Long,
        serverJson: String?,
        viewsJson: String?
    ) {
        // Every column is written, so a replaced row keeps nothing of its previous values.
        write("INSERT OR REPLACE INTO landscape (id, is_new, is_notified, like_status, is_redownload_pending, timestamp, portrait_json, landscape_json, files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending, trial_timestamp, server_json, views_json) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            id, isNew, isNotified, likeStatus, isRedownloadPending, timestamp, portraitJson, landscapeJson,
            filesExpirationGmt, trialDaysCounter, isTrialDayNotificationPending, trialTimestamp, serverJson, viewsJson)
    }

    fun delete(id: String) {
        // An unknown id matches no row and deletes nothing, but still notifies.
        write("DELETE FROM landscape WHERE id = ?", id)
    }
}

/** One stored location: its id and its info JSON. */
data class LocationRecord(
    val id: String,
    val json: String
)

class LocationQueries(driver: SqlDriver) : DbQueries(driver) {
    fun selectAll(): Query<LocationRecord> =
        query("SELECT id, json FROM location") { LocationRecord(it.getString(0)!!, it.getString(1)!!) }

    fun put(id: String, json: String) {
        write("INSERT OR REPLACE INTO location (id, json) VALUES (?, ?)", id, json)
    }
}

/** A JSON text stored under a key. */
data class JsonMapRecord(
    val key: String,
    val value: String
)

class JsonMapQueries(driver: SqlDriver) : DbQueries(driver) {
    fun get(key: String): Query<JsonMapRecord> =
        query("SELECT map_key, map_value FROM json_map WHERE map_key = ?", key) { JsonMapRecord(it.getString(0)!!, it.getString(1)!!) }

    fun put(key: String, value: String) {
        // A stored key has its value replaced.
        write("INSERT OR REPLACE INTO json_map (map_key, map_value) VALUES (?, ?)", key, value)
    }
}
