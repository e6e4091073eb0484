/*
 * Supplies the "author" category to the landscape organizer and keeps the author's landscapes.
 * filter adds one category, chosen by storage access and by whether the selected landscape is
 * valid. loadLandscapes runs on a worker thread. It migrates legacy landscapes, reads cloud items
 * (only when useMyLandscapes is on) and local items, and refills the shared landscapes list and id
 * map. configureCategory hands that list to a category. deleteLandscape and updateLandscape change
 * it on the main thread and dispatch landscapeChanges with the item's list index. organizerParams
 * and contextProvider are lateinit and must be set before any of these are called.
 */
package yo.host.ui.landscape.category2

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import lib.android.AndroidApp
import lib.android.coroutine.CoroutineConfig
import lib.android.system.util.PermissionUtil
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.strings.ThreadAssert
import rs.lib.mp.event.EventFlow
import yo.host.Host
import yo.host.settings.DebugConfig
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.LandscapeStorage
import yo.host.ui.landscape.filter.LandscapeFilter
import yo.host.ui.landscape.organizer.model.LandscapeItemState
import yo.host.ui.landscape.storage.LandscapeRemover
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeItem
import yo.host.ui.landscape.view.LandscapeItemFactory
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.valdero.core.PhotoLandscapeHelper
import yo.wallpaper.settings.WallpaperSettings

object AuthorLandscapeRepository : LandscapeFilter {
    /**
     * When true, cloud items are loaded before local ones, an accessible landscape storage counts
     * as storage access, and updates to file items go through the cloud repository.
     */
    var useMyLandscapes: Boolean = false
    lateinit var organizerParams: LandscapeOrganizerParams
    /**
     * The order of this list gives the indices carried by the states that landscapeChanges
     * dispatches.
     */
    private val landscapes = mutableListOf<LandscapeItem>()
    /**
     * The id lookup used by findLandscape. After each load it is replaced by a freshly built map
     * on the main thread.
     */
    private var landscapesById: MutableMap<String, LandscapeItem> = hashMapOf()
    val landscapeChanges = EventFlow<LandscapeItemState>()

    lateinit var contextProvider: () -> Context

    /**
     * Created on first use. It shows hidden landscapes and marks the first one as default only
     * when DebugConfig is enabled.
     */
    private val localRepository by lazy {
        val actualLocalRepository = LocalLandscapeRepository("author")
        actualLocalRepository.setShowHidden(true)
        actualLocalRepository.setMarkFirstAsDefault(DebugConfig.enabled)
        actualLocalRepository
    }

    /**
     * The initializer asserts a worker thread, so the first access to cloudRepository must come
     * from a worker thread.
     */
    private val cloudRepository by lazy {
        ThreadAssert.assertWorkerThread()
        val actualCloudRepository = CloudLandscapeRepository("author")
        actualCloudRepository.setShowSelection(true)
        actualCloudRepository.setCurrentDefault(DebugConfig.enabled)
        actualCloudRepository
    }

    /**
     * The selected landscape's view item comes first, then factory items with ids "0" and "1",
     * since 0..1 is inclusive. checkNotNull throws when no landscape is selected or its info is
     * unknown. filter calls this only after isLandscapeValid has passed.
     */
    private fun buildFullCategory(): CategoryViewItem {
        val categoryViewItem = CategoryViewItem("author", ErrorStrings.get("My landscapes"))
        categoryViewItem.checked = true
        categoryViewItem.canAdd = false
        categoryViewItem.canSearch = false
        categoryViewItem.active = false
        categoryViewItem.items = mutableListOf()
        val selectedLandscapeId = checkNotNull(organizerParams.selectedLandscapeId)
        val info = checkNotNull(LandscapeInfoCollection.get(selectedLandscapeId))
        val photoHelper = PhotoLandscapeHelper(contextProvider())
        categoryViewItem.items.add(LocalLandscapeRepository.createViewItem("author", info, photoHelper))
        for (i in 0..1) {
            val id = i.toString()
            categoryViewItem.items.add(LandscapeItemFactory.createItem("author", id))
        }
        return categoryViewItem
    }

    /**
     * Has no items, but adding and searching stay enabled.
     */
    private fun buildPermissionCategory(): CategoryViewItem {
        val categoryViewItem = CategoryViewItem("author", ErrorStrings.get("My landscapes"))
        categoryViewItem.active = false
        categoryViewItem.highlighted = false
        categoryViewItem.checked = true
        categoryViewItem.canAdd = true
        categoryViewItem.canSearch = true
        return categoryViewItem
    }

    /**
     * Carries only the loading flag.
     */
    private fun buildPlaceholderCategory(): CategoryViewItem {
        val categoryViewItem = CategoryViewItem("author", ErrorStrings.get("My landscapes"))
        categoryViewItem.isLoading = true
        return categoryViewItem
    }

    /**
     * Returns true only for a non-null id that belongs to the author and whose info is known and
     * has a manifest. Unknown info gives false.
     */
    private fun isLandscapeValid(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isAuthorLandscape(landscapeId)) return false
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
        return landscapeInfo?.hasManifest ?: false
    }

    /**
     * Read-only items can be neither edited nor removed. The selected flag matches
     * organizerParams.selectedLandscapeId. The item is also written into whichever map
     * landscapesById holds at this moment.
     */
    private fun registerItem(landscapeItem: LandscapeItem) {
        landscapeItem.isNew = false
        landscapeItem.editable = !landscapeItem.isReadOnly
        landscapeItem.removable = !landscapeItem.isReadOnly
        landscapeItem.selectable = true
        // Debug text is shown only when DebugConfig is enabled and the text is not empty.
        landscapeItem.showDebugText = DebugConfig.enabled && !landscapeItem.debugText.isNullOrEmpty()
        landscapeItem.selected = landscapeItem.landscapeId == organizerParams.selectedLandscapeId
        landscapesById[landscapeItem.landscapeId] = landscapeItem
    }

    /**
     * Update references contained in other components because of new landscape id.
     */
    fun updateLandscapeReferences2(migratedIdMap: Map<String, String>) {
        Logger.logInfo("updateLandscapeReferences()")
        // Remaps every reference held by locations, by the geolocation and by the wallpaper
        // settings. For example, with the map {"a" to "b"}, a location whose landscapeId is "a"
        // gets "b" and is applied.
        ThreadAssert.assertMainThread()
        var changed = false
        for (locationId in LocationInfoCollection.idsMutable) {
            val locationInfo = LocationInfoCollection.requireInfo(locationId)
            val landscapeId = locationInfo.landscapeId
            if (migratedIdMap.containsKey(landscapeId)) {
                locationInfo.landscapeId = migratedIdMap[landscapeId]
                Logger.logInfo("updateLandscapeReferences: updating landscapeId=" + landscapeId + ", locationId=" + locationId)
                locationInfo.apply()
                changed = true
            }
        }
        val geoLocation = Host.instance.model.locationManager
        val geoLocationInfo = geoLocation.geoLocationInfo
        val landscapeId = geoLocationInfo.landscape
        if (migratedIdMap.containsKey(landscapeId)) {
            geoLocationInfo.landscape = migratedIdMap[landscapeId]!!
            Logger.logInfo("updateLandscapeReferences: updating landscapeId=" + landscapeId + " in geolocation")
            geoLocationInfo.dispatchChanges()
            changed = true
        }
        // The full geolocation delta and apply run only if a location or the geolocation landscape
        // changed. The wallpaper update below does not count toward changed.
        if (changed) {
            geoLocation.requestDelta().all = true
            geoLocation.apply()
        }

        val oldLiveWallpaperLandscapeId = WallpaperSettings.getSelectedLandscapeId()
        if (!oldLiveWallpaperLandscapeId.isNullOrEmpty() && migratedIdMap.containsKey(oldLiveWallpaperLandscapeId)) {
            WallpaperSettings.setSelectedLandscapeId(migratedIdMap[oldLiveWallpaperLandscapeId] as String)
        }
    }

    /**
     * Appends exactly one author category to the given list and returns that same list.
     */
    override fun filter(viewItems: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val context = contextProvider()
        val hasStoragePermission = PermissionUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
        // with own landscapes enabled, an accessible landscape storage is enough
        val hasStorageAccess = if (useMyLandscapes) {
            // Storage permission or an accessible landscape storage is enough.
            hasStoragePermission or Host.instance.model.landscapeStorage.isStorageAccessible()
        } else {
            hasStoragePermission
        }

        // The cases are checked in order. No access gives the permission category; a valid
        // selected landscape gives the full category; anything else gives the loading placeholder.
        val categoryViewItem = when {
            !hasStorageAccess -> buildPermissionCategory()
            isLandscapeValid(organizerParams.selectedLandscapeId) -> buildFullCategory()
            else -> buildPlaceholderCategory()
        }
        viewItems.add(categoryViewItem)
        return viewItems
    }

    fun deleteLandscape(landscapeItem: LandscapeItem, callback: (Boolean) -> Unit) {
        ThreadAssert.assertMainThread()
        CoroutineScope(CoroutineConfig.exceptionHandler + Dispatchers.Main).launch {
            // The index is taken before removal, so the dispatched state points at the removed
            // position. It is -1 if the item is not in the list.
            val i = landscapes.indexOf(landscapeItem)
            // Deletion runs on the Dispatchers.IO dispatcher; the list and map are changed only after it
            // returns, back on the launching dispatcher.
            val result = withContext(Dispatchers.IO) {
                LandscapeRemover().deleteItem(AndroidApp.getInstance().getContext(), landscapeItem)
            }
            Logger.logDebug("AuthorLandscapeRepository", "deleteLandscape: $landscapeItem deleted $result")
            // On failure the list and map are left as they were, and the callback still receives
            // false.
            if (result) {
                landscapesById.remove(landscapeItem.landscapeId)
                landscapes.remove(landscapeItem)
                landscapeChanges.dispatch(LandscapeItemState.createSelected(i, landscapeItem))
            }
            callback(result)
        }
    }

    /**
     * The category is given the landscapes list and is highlighted only when that list is
     * non-empty. Selection mode turns off adding, highlighting and searching. Without
     * useMyLandscapes, a granted READ_EXTERNAL_STORAGE permission turns searching off.
     */
    fun configureCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.checked = true
        categoryViewItem.isLoading = false
        categoryViewItem.items = landscapes
        categoryViewItem.highlighted = landscapes.isNotEmpty()
        categoryViewItem.canSearch = true
        categoryViewItem.canAdd = true
        if (organizerParams.selectionMode) {
            categoryViewItem.canAdd = false
            categoryViewItem.highlighted = false
            categoryViewItem.canSearch = false
        }
        if (!useMyLandscapes && PermissionUtil.hasPermission(contextProvider(), "android.permission.READ_EXTERNAL_STORAGE")) {
            categoryViewItem.canSearch = false
        }

        // Only the matching item gets selected set to true; no other item's flag is cleared here.
        var selectedLandscapeItem: LandscapeItem? = null
        if (organizerParams.selectedLandscapeId != null) {
            selectedLandscapeItem =
                    landscapes.find { it.landscapeId == organizerParams.selectedLandscapeId }

            selectedLandscapeItem?.let {
                it.selected = true
            }
        }

        // After this block canAdd is true outside selection mode and false inside it, whatever the
        // earlier steps set.
        categoryViewItem.canAdd = true
        if (organizerParams.selectionMode) {
            categoryViewItem.canAdd = false
            categoryViewItem.highlighted = false
            categoryViewItem.canSearch = false
        }
    }

    fun findLandscape(landscapeId: String): LandscapeItem? {
        // The map is swapped on the main thread, so lookups are allowed only there.
        ThreadAssert.assertMainThread()
        return landscapesById[landscapeId]
    }

    private fun createPhotoHelper(): PhotoLandscapeHelper {
        return PhotoLandscapeHelper(contextProvider())
    }

    fun isAuthorLandscape(landscapeId: String): Boolean {
        val authorStorage = Host.instance.model.landscapeStorage
        if (authorStorage.isStorageAccessible()) {
            return authorStorage.isInsideDir(landscapeId, LandscapeStorage.DirType.MY)
        }
        val photoHelper = PhotoLandscapeHelper(contextProvider())
        val rootPath = photoHelper.getDirPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES)
        return landscapeId.startsWith("file://" + rootPath)
    }

    fun loadLandscapes(): List<LandscapeItem> {
        // Must run on a worker thread.
        ThreadAssert.assertWorkerThread()
        val t = System.currentTimeMillis()
        val migrator = LandscapeMigrator()
        if (migrator.hasLegacyLandscapes()) {
            Logger.logDebug("AuthorLandscapeRepository", "loadInfoAndViewItems: performing migration")
            val ok = migrator.migrate(contextProvider())
            Logger.logDebug("AuthorLandscapeRepository", "loadInfoAndViewItems: finished ok=$ok")
            // A failed migration is reported, and loading still goes on.
            if (!ok) {
                CrashReporter.report(IllegalStateException("Landscape migration failed"))
            }
            val migratedIdMap = migrator.migrationMap
            if (!migratedIdMap.isEmpty()) {
                // Posted because updateLandscapeReferences2 asserts the main thread.
                getPlatformFactoryAlt().post {
                    updateLandscapeReferences2(migratedIdMap)
                }
            }
        }
        // Cloud items, when enabled, come first, followed by local items from the author dir.
        val landscapeItems = mutableListOf<LandscapeItem>()
        if (useMyLandscapes) {
            landscapeItems.addAll(cloudRepository.loadItems())
        }
        val dir = File(createPhotoHelper().getDirPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES))
        landscapeItems.addAll(localRepository.loadItems(dir))

        // A new map is built here; registerItem also writes into the current map.
        val landscapesById = hashMapOf<String, LandscapeItem>()
        for (landscapeItem in landscapeItems) {
            registerItem(landscapeItem)
            landscapesById[landscapeItem.landscapeId] = landscapeItem
        }
        CrashReporter.setValue("authorLandscapesCount", landscapeItems.size)

        // The list is refilled on this worker thread. The map swap is posted, so findLandscape
        // sees the new items only after the posted block runs.
        landscapes.clear()
        landscapes.addAll(landscapeItems)
        getPlatformFactoryAlt().post { this.landscapesById = landscapesById }

        Logger.logDebug("AuthorLandscapeRepository", "loadInfoAndViewItems: finished with ${landscapeItems.size} items in ${System.currentTimeMillis() - t} ms")
        return landscapeItems
    }

    fun updateLandscape(landscapeItem: LandscapeItem) {
        ThreadAssert.assertMainThread()
        // An id not in the list returns without doing anything. The index found now is where the
        // callback puts the updated item before registering it and dispatching a flagged state.
        val i = landscapes.indexOfFirst { it.landscapeId == landscapeItem.landscapeId }
        if (i < 0) return
        // Only the storage folder's documents are the cloud repository's; files in the app's own
        // author dir are read by the local one.
        if (useMyLandscapes && landscapeItem.isFile) {
            cloudRepository.loadViewItemInfoAsync(landscapeItem) { updatedItem ->
                landscapes[i] = updatedItem
                registerItem(updatedItem)
                landscapeChanges.dispatch(LandscapeItemState.createFlagged(i, updatedItem))
            }
        } else {
            localRepository.loadViewItemInfoAsync(landscapeItem) { updatedItem ->
                landscapes[i] = updatedItem
                registerItem(updatedItem)
                landscapeChanges.dispatch(LandscapeItemState.createFlagged(i, updatedItem))
            }
        }
    }
}
