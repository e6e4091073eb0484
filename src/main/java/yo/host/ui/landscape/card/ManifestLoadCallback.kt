/*
 * Handles a finished manifest load task: on success it fetches the collection's info for the
 * card's landscape id, then passes it to the item, invalidates the menu and updates the cover view
 * model.
 */
package yo.host.ui.landscape.card

import rs.lib.mp.event.LibEvent
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class ManifestLoadCallback(private val task: LandscapeManifestLoadTask, private val fragment: LandscapeCardFragment) : (LibEvent) -> Unit {

    override fun invoke(event: LibEvent) {
        if (task.isSuccess) {
            val loadedInfo = LandscapeInfoCollection.get(fragment.landscapeItem.landscapeId)
            if (loadedInfo != null) {
                // Only fill in the info when the item has none yet
                if (fragment.landscapeItem.landscapeInfo == null) {
                    fragment.landscapeItem.landscapeInfo = loadedInfo
                }
                fragment.invalidateMenuOf()
                fragment.coverViewModel.updateLandscapeInfo(loadedInfo)
            }
        }

        // Runs on success and failure alike, clearing the fragment's reference to the finished
        // task.
        fragment.setManifestTask(null)
    }

}
