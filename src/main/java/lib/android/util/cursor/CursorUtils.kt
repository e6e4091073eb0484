package lib.android.util.cursor

import android.database.Cursor

/** Cursor column access by name. */
object CursorUtils {
    /** The string in [column] of the current row, or null when the column is absent or null. */
    @JvmStatic
    fun getString(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        if (index < 0 || cursor.isNull(index)) return null
        return cursor.getString(index)
    }
}
