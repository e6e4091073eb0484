/*
 * Keeps the in-memory list of landscapes for the Recent tab and keeps it in step with deletions
 * and single-item refreshes. loadLandscapes fills `landscapes` from a local store that reads the
 * imported-files directory, followed by a second "recent" store. Every change is published on
 * `landscapeChanges` with the item's index in `landscapes`, so listeners read positions against
 * that same list. contextProvider must be assigned before loadLandscapes, or before isImported
 * falls back to the directory path, because both build a PhotoLandscapeHelper from it.
 */
package yo.host.ui.landscape.category2

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.AndroidApp
import lib.android.coroutines.AppCoroutines
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.event.EventFlow
import rs.lib.mp.locale.localize
import yo.host.Host
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.LandscapeStorage
import yo.host.ui.landscape.filter.LandscapeFilter
import yo.host.ui.landscape.organizer.model.LandscapeItemState
import yo.host.ui.landscape.storage.LandscapeRemover
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeItem
import yo.valdero.core.PhotoLandscapeHelper

/**
 * Stores landscapes to show on the Recent tab.
 */
object ImportedLandscapeRepository: LandscapeFilter {
    /**
     * Invoked by createPhotoHelper. Reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contextProvider: () -> Context
    lateinit var organizerParams: LandscapeOrganizerParams

    val deleter = LandscapeRemover()


    private fun createPhotoHelper(): PhotoLandscapeHelper {
        return PhotoLandscapeHelper(contextProvider.invoke())
    }

    /**
     * Both stores use the key "recent". loadLandscapes puts the file-store items first and the
     * recent-store items after them.
     */
    private val recentStore: CloudLandscapeRepository = CloudLandscapeRepository("recent")
    private val fileStore: LocalLandscapeRepository = LocalLandscapeRepository("recent")
    /**
     * The indices of this list are the positions sent in landscapeChanges. loadLandscapes refills
     * it, deleteLandscapeAsync removes from it, and updateLandscape callbacks overwrite a slot.
     */
    val landscapes = mutableListOf<LandscapeItem>()

    val landscapeChanges = EventFlow<LandscapeItemState>()

    fun deleteLandscapeAsync(
        landscapeItem: LandscapeItem,
        callback: (success: Boolean) -> Unit,
    ) {
        // Runs on Main so that the list change, the event and the callback all happen on the main
        // thread; only the deletion itself moves to IO.
        CoroutineScope(AppCoroutines.baseContext + Dispatchers.Main).launch {
            // Taken before removal so the event reports the index the item had. It is -1 when the
            // item is not in the list.
            val position = landscapes.indexOf(landscapeItem)

            val success = withContext(Dispatchers.IO) {
              deleter.deleteItem(
                  AndroidApp.application.context,
                  landscapeItem,
              )
            }
            Logger.logDebug("ImportedLandscapeRepository", "deleteLandscape: ${landscapeItem} deleted ${success}")
            // On failure the list is left as is, no event is sent, and the callback gets false.
            if (success) {
                landscapes.remove(landscapeItem)
                landscapeChanges.dispatch(LandscapeItemState.createSelected(position, landscapeItem))
            }
            callback.invoke(success)
        }
    }


    /**
     * Adds one empty "Recent" category marked loading (so the store loads it) and returns the
     * same list it was given, mutated.
     */
    override fun filter(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("recent", localize("Recent"))
        category.items = mutableListOf()
        category.isLoading = true
        list.add(category)
        return list
    }

    /**
     * Applied to every loaded or refreshed item. selected is true only when the id equals
     * selectedLandscapeId from AuthorLandscapeRepository.organizerParams.
     */
    private fun initItem(item: LandscapeItem) {
        item.isNew = true
        item.enabled = false
        item.removable = true
        item.selectable = true
        item.selected = item.id == AuthorLandscapeRepository.organizerParams.selectedLandscapeId
    }

    /**
     * Reload whole landscape list.
     */
    fun loadLandscapes(): List<LandscapeItem> {

        val startTime = System.currentTimeMillis()
        // Calls contextProvider through createPhotoHelper.
        val dir = File(createPhotoHelper().getDirPath(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES))
        val items = mutableListOf<LandscapeItem>()
        items.addAll(fileStore.loadItems(dir))
        items.addAll(recentStore.loadItems())

        items.forEach { item: LandscapeItem ->
           initItem(item)
        }

        // Clears and refills the same list instance, so code holding a reference to `landscapes`
        // sees the new content.
        landscapes.clear()
        landscapes.addAll(items)
        CrashReporter.setIntKey("recentLandscapesCount", items.size)
        Logger.logDebug("ImportedLandscapeRepository", "loadInfoAndViewItems: " +
                "finished with ${items.size} items " +
                "in ${System.currentTimeMillis() - startTime} ms")
        return items
    }

    fun updateLandscape(item: LandscapeItem): Unit {
        // Matches by id rather than equality, so a fresh copy of an item finds its slot. Unknown
        // ids return without loading anything.
        val position = landscapes.indexOfFirst { it.id == item.id }
        if (position < 0) return
        // The store is chosen by useMyLandscapes and isFile together. In both branches, the
        // position found above is reused inside the asynchronous callback.
        if (AuthorLandscapeRepository.useMyLandscapes && item.isFile) {
            recentStore.loadViewItemInfoAsync(item) { item ->
                landscapes[position] = item
                // Runs after the slot is replaced, so the flags are set on the newly loaded
                // object.
                initItem(item)
                landscapeChanges.dispatch(LandscapeItemState.createFlagged(position, item))
            }
        } else {
            fileStore.loadViewItemInfoAsync(item) { item ->
                landscapes[position] = item
                initItem(item)
                landscapeChanges.dispatch(LandscapeItemState.createFlagged(position, item))
            }
        }
    }

    fun isImported(landscapeId: String): Boolean {
        val storage = Host.getInstance().model.landscapeStorage
        if (storage.isStorageAccessible) {
            return storage.isInsideDir(landscapeId, LandscapeStorage.DirType.IMPORTED)
        } else {
            val dir = createPhotoHelper().getDirPath(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES)
            return landscapeId.contains("file://$dir")
        }
    }

}
