package yo.host.ui.landscape.organizer

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.core.content.ContextCompat
import lib.android.AndroidApp
import rs.lib.mp.event.EventFlow
import yo.app.R
import yo.host.StoragePermissionWizard
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.category2.LandscapeCategoryStore
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment
import yo.host.ui.landscape.menu.action.ErrorMessage
import yo.host.ui.landscape.menu.action.LandscapeUiState
import yo.host.ui.landscape.storage.ImportLandscapeController
import yo.host.ui.landscape.organizer.model.CoverState
import yo.host.ui.landscape.organizer.model.FilterFlags
import yo.host.ui.landscape.organizer.model.LandscapeExtras
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeItem

/**
 * State of the landscape organizer: its params, the categories (from a [LandscapeCategoryStore]),
 * the "+" speed dial and camera cover, and the result. The result goes out through [cardLoader]
 * (the host turns it into the landscape choice), a request to drop the organizer through
 * [disposeTimer], and a request to open one category's full list through [commentOpened].
 */
class LandscapeOrganizerViewModel : ViewModel() {
    /**
     * The organizer's result, each one delivered once (not again to a host that observes anew);
     * index 10 = a landscape was chosen, 11 = cancelled, 12 = buy.
     */
    val cardLoader = CommenterLiveData<LandscapeExtras>()

    /** true asks the host to remove the organizer fragment. */
    val disposeTimer = MutableLiveData<Boolean>()

    /** Arguments of a category list to open over the organizer. */
    val commentOpened = EventFlow<Bundle?>()

    /** A category changed its items; its actions view re-checks what to show. */
    val bindingPropItem = EventFlow<CategoryViewItem>()

    /** Speed dial: enabled = dial shown; hidden = dial collapsed (its actions rebuilt), else opened; pinned/hasLock/isNew = Browse/Photos/Camera, sortOrder/rowIndex = Photos/Camera colours. */
    val speedDialState = MutableLiveData<FilterFlags>()

    /** The "create from your photo" cover: showButtons = offer it; hidden = its hint was dismissed. */
    val cameraState = MutableLiveData<CoverState>()

    /** Photos picked from the speed dial: 0 gallery, 1 camera, 2 file browser. */
    val photoRequests = EventFlow<Int>()

    val categoryStore = LandscapeCategoryStore("organizer")

    /** Imports of a picked .yla file and of a backup folder ("Restore..."); their progress and toasts. */
    val importController = ImportLandscapeController()
    val importProgress = MutableLiveData<LandscapeUiState>()
    val toastState = MutableLiveData<ErrorMessage>()

    /** The storage folder the user is asked to choose before a landscape can be stored. */
    val storageRequests = EventFlow<StoragePermissionWizard.Mode>()

    /** "Restore...": the user picks the folder that holds the landscapes to restore. */
    val restoreRequests = EventFlow<Any?>()

    init {
        importController.setViewItemRepository(categoryStore)
        importController.setProgressViewState(importProgress)
        importController.setToastState(toastState)
        importController.setOnCancelAction { storageRequests.dispatch(StoragePermissionWizard.Mode.SAVE_LANDSCAPE) }
    }

    var params: LandscapeOrganizerParams? = null
        private set

    private var coverOpen = false

    val categories: LiveData<List<CategoryViewItem>> get() = categoryStore.getCategories()

    /** New arguments need a new organizer when they differ from the ones it was built with. */
    fun isReloadNeeded(newParams: LandscapeOrganizerParams): Boolean {
        val current = params ?: return true
        return current.isDifferentFrom(newParams)
    }

    fun applyArguments(extras: Bundle) {
        val newParams = LandscapeOrganizerParams.COMPANION.fromArgs(extras)
        params = newParams
        categoryStore.setParams(newParams)
        categoryStore.loadItems()
        refreshFabState()
    }

    /** Options for an organizer already on screen are merged into its params. */
    fun updateParams(options: Bundle?) {
        if (options == null) return
        val current = params ?: return applyArguments(options)
        val merged = Bundle()
        merged.putString("selectedLandscapeId", current.getSelectedLandscapeId())
        merged.putAll(options)
        applyArguments(merged)
    }

    fun onLandscapeSelected(item: LandscapeItem) {
        val extras = LandscapeExtras()
        extras.selectedLandscapeId = item.landscapeId
        extras.landscapeName = item.title
        extras.index = RESULT_SELECTED
        cardLoader.value = extras
    }

    fun onItemClick(position: Int, item: LandscapeItem) {
        if (!item.enabled) return
        onLandscapeSelected(item)
    }

    fun onLandscapesDeletedFromCategory(items: List<LandscapeItem>?) {
        if (items.isNullOrEmpty()) return
        categoryStore.onLandscapesDeletedFromCategory(items[0].category, items)
        val selected = params?.getSelectedLandscapeId()
        if (items.any { it.landscapeId == selected }) {
            params?.setSelectedLandscapeId(null)
        }
    }

    fun onLandscapeEditedFromCategory(item: LandscapeItem) {
        categoryStore.updateItem(item)
    }

    /** After a purchase the organizer is rebuilt, so it reflects the unlocked landscapes. */
    fun onInstallFullVersionClick() {
        disposeTimer.value = true
    }

    fun onRestoreUserItemsClick() {
        restoreRequests.dispatch(null)
    }

    /** A category's title opens its full list (where landscapes are selected and removed); a new category is new no more. */
    fun onCategoryClick(category: CategoryViewItem) {
        if (category.isNew) {
            category.isNew = false
            categoryStore.getShowcaseRepository().onCategoryChanged(category)
        }
        val location = checkNotNull(params).getLocationInfo()
        commentOpened.dispatch(LandscapeCategoryItemsFragment.createArguments(location.getName().orEmpty(), false, category))
    }

    fun onCoverVisibilityChanged(open: Boolean) {
        coverOpen = open
    }

    fun refreshFabState() {
        val p = params
        val flags = FilterFlags()
        flags.enabled = p?.openEnabled ?: false
        flags.hidden = !coverOpen
        flags.pinned = true
        flags.hasLock = true
        flags.isNew = p?.openCameraEnabled ?: false
        flags.sortOrder = ContextCompat.getColor(AndroidApp.getInstance().getContext(), R.color.fab_color)
        flags.rowIndex = flags.sortOrder
        speedDialState.value = flags
        if (cameraState.value == null) {
            cameraState.value = CoverState(p?.discoveryEnabled ?: false)
        }
    }

    fun onDiscoveryResume() {
        refreshFabState()
    }

    fun onFabClick() {
        coverOpen = !coverOpen
        refreshFabState()
    }

    fun onFabAction() {
        onFabClick()
    }

    fun onBrowsePhotoClick() = photoRequests.dispatch(PHOTO_GALLERY)

    fun onCameraClick() = photoRequests.dispatch(PHOTO_CAMERA)

    fun onBrowseClick() = photoRequests.dispatch(PHOTO_BROWSE)

    fun hideCameraHint() {
        val state = cameraState.value ?: CoverState()
        state.hidden = true
        cameraState.value = state
    }

    fun cancel() {
        val extras = LandscapeExtras()
        extras.index = RESULT_CANCELLED
        cardLoader.value = extras
    }

    override fun onCleared() {
        categoryStore.dispose()
        commentOpened.removeAll()
        bindingPropItem.removeAll()
        photoRequests.removeAll()
        storageRequests.removeAll()
        restoreRequests.removeAll()
    }

    companion object {
        const val RESULT_SELECTED = 10
        const val RESULT_CANCELLED = 11
        const val PHOTO_GALLERY = 0
        const val PHOTO_CAMERA = 1
        const val PHOTO_BROWSE = 2
    }
}
