package valdero.viewmodel

import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.task.ThreadTask as Task
import yo.host.prefs.HostPrefs

/**
 * Names a new author landscape "Landscape N", N being one more than the count of author
 * landscapes saved so far. The count is only stored once the save succeeds, see
 * [landscapeCounter].
 */
class FindLandscapeNameTask : Task() {
    var result: String? = null
        private set
    private var counter = 0L

    override fun doRun() {
        counter = HostPrefs.getLong("savedAuthorLandscapeCounter", 0L) + 1
        result = ErrorStrings.get("Landscape") + " " + counter
    }

    fun landscapeCounter(): Long = counter
}
