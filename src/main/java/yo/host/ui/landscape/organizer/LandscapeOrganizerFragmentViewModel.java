/*
 * Turns the category store's lists, licence changes and the user's clicks into values on separate
 * LiveData fields that the fragment and its activity observe. The fragment calls onViewCreated
 * first, which parses the arguments into params and hands them to the store, and then calls
 * loadCategories. The scroll search, the click handling and the location name read params later.
 * Each of them treats null params as no selection mode, no home and no location. The store's list
 * and the licence model are watched from construction until onCleared detaches both.
 */
package yo.host.ui.landscape.organizer;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.host.Host;
import yo.host.model.LicenseModel;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.category2.LandscapeCategoryStore;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.menu.action.LandscapeDialogState;
import yo.host.ui.landscape.menu.action.LandscapeScrollState;
import yo.host.ui.landscape.menu.action.LandscapeUiState;
import yo.host.ui.landscape.organizer.model.LandscapeExtras;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * State of the TV landscape organizer, shared (activity scope) by the browse fragment and its
 * activity. Categories come from a {@link LandscapeCategoryStore}; every new category list, a
 * licence change and a ready thumbnail post the licence state to fullVersionRequest2, on which the
 * rows are rebuilt. A click on a free landscape in selection mode ends the organizer through
 * cardLoader (index 10), outside selection mode it opens the landscape card (request 16); a locked
 * landscape asks for the full version instead.
 */
public final class LandscapeOrganizerFragmentViewModel extends ViewModel {
    /**
     * Request code of the card that onItemClick opens; onActivityResult acts only on answers to
     * this code.
     */
    public static final int REQUEST_CARD = 16;
    public static final int RESULT_SELECTED = 10;

    private final LandscapeCategoryStore categoryStore = new LandscapeCategoryStore("tv_organizer");
    private final MutableLiveData<Boolean> fullVersionRequest2 = new MutableLiveData<>();
    private final MutableLiveData<LandscapeUiState> loadingState = new MutableLiveData<>();
    private final MutableLiveData<AlertMessage> fullVersionRequest = new MutableLiveData<>();
    private final MutableLiveData<LandscapeScrollState> disposeState = new MutableLiveData<>();
    private final MutableLiveData<ActivityRequest> cardRequests = new MutableLiveData<>();
    private final MutableLiveData<LandscapeExtras> cardLoader = new MutableLiveData<>();
    private LandscapeOrganizerParams params;
    /**
     * Set once a scroll target has been found. Until then each new category list repeats the
     * search, so a landscape that only appears in a later list is still scrolled to.
     */
    private boolean scrollDone;

    private final Observer<List<CategoryViewItem>> categoriesObserver = new Observer<List<CategoryViewItem>>() {
        @Override
        public void onChanged(List<CategoryViewItem> categories) {
            LandscapeOrganizerFragmentViewModel.this.onCategoriesChanged(categories);
        }
    };

    private final LibEventListener<LibEvent> licenseListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            // Locks depend on the licence, so the items are built again.
            LandscapeOrganizerFragmentViewModel.this.categoryStore.loadItems();
        }
    };

    public LandscapeOrganizerFragmentViewModel() {
        // observeForever has no lifecycle owner, so this observer stays attached until onCleared
        // removes it.
        this.categoryStore.getCategories().observeForever(this.categoriesObserver);
        getLicenseModel().onChange.add(this.licenseListener);
    }

    private static LicenseModel getLicenseModel() {
        return Host.getInstance().getModel().getLicenseModel();
    }

    public final LiveData<Boolean> getFullVersionRequest2() {
        return this.fullVersionRequest2;
    }

    public final LiveData<LandscapeUiState> getLoadingState() {
        return this.loadingState;
    }

    public final LiveData<AlertMessage> getFullVersionRequest() {
        return this.fullVersionRequest;
    }

    public final LiveData<LandscapeScrollState> getDisposeState() {
        return this.disposeState;
    }

    public final LiveData<ActivityRequest> getCardRequests() {
        return this.cardRequests;
    }

    public final LiveData<LandscapeExtras> cardLoader() {
        return this.cardLoader;
    }

    public final LiveData<List<CategoryViewItem>> getCategories() {
        return this.categoryStore.getCategories();
    }

    public final void onViewCreated(Bundle arguments, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(arguments, "arguments");
        LandscapeOrganizerParams newParams = LandscapeOrganizerParams.COMPANION.fromArgs(arguments);
        this.params = newParams;
        this.categoryStore.setParams(newParams);
    }

    /**
     * onViewCreated must run first: the store needs the params.
     */
    public final void loadCategories() {
        // The spinner shows at once; onCategoriesChanged hides it only when no category in the
        // delivered list is still loading.
        this.loadingState.setValue(LandscapeUiState.SHOW_PROGRESS);
        this.categoryStore.loadItems();
    }

    private void onCategoriesChanged(List<CategoryViewItem> categories) {
        if (categories == null) {
            return;
        }
        Logger.log("LandscapeOrganizerFragmentViewModel", "onCategoriesChanged: count=" + categories.size());
        // One loading category is enough to keep the spinner: three rows with only the second
        // still loading give SHOW_PROGRESS.
        boolean loading = false;
        for (CategoryViewItem category : categories) {
            if (category.isLoading) {
                loading = true;
                break;
            }
        }
        this.loadingState.setValue(loading ? LandscapeUiState.SHOW_PROGRESS : LandscapeUiState.HIDE_PROGRESS);
        // Posted on every list, not only after a licence change, so observers rebuild the rows
        // with the current lock state each time.
        this.fullVersionRequest2.setValue(getLicenseModel().isUnlimited());
        if (!this.scrollDone) {
            scrollToSelected(categories);
        }
    }

    /**
     * Scrolls once to the first row holding the landscape to scroll to (or else the selected one);
     * y is the row, x the position in it.
     */
    private void scrollToSelected(List<CategoryViewItem> categories) {
        LandscapeOrganizerParams p = this.params;
        if (p == null) {
            return;
        }
        // scrollToLandscape takes precedence over the selected id. With neither, there is nothing
        // to scroll to and scrollDone stays false.
        String landscapeId = p.scrollToLandscape != null ? p.scrollToLandscape : p.getSelectedLandscapeId();
        if (landscapeId == null) {
            return;
        }
        for (int row = 0; row < categories.size(); row++) {
            List<LandscapeItem> items = categories.get(row).items;
            for (int i = 0; i < items.size(); i++) {
                if (Intrinsics.areEqual(items.get(i).landscapeId, landscapeId)) {
                    // Only the first match counts. If the id sits at position 3 of row 2, the
                    // state is (2, 3) and later rows are not searched.
                    this.scrollDone = true;
                    this.disposeState.setValue(new LandscapeScrollState(row, i));
                    return;
                }
            }
        }
    }

    /**
     * A ready thumbnail changes an item's picture, so the rows are bound again.
     */
    public final void onThumbnailReady() {
        this.fullVersionRequest2.setValue(getLicenseModel().isUnlimited());
    }

    public final void onItemClick(int categoryIndex, LandscapeItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        Logger.log("LandscapeOrganizerFragmentViewModel", "onItemClick: " + item.landscapeId);
        // Clicks on disabled items are dropped before the lock check.
        if (!item.enabled) {
            return;
        }
        if (item.locked) {
            // A locked item never reaches selection or the card; the dialog state carries its
            // landscape id.
            this.fullVersionRequest.setValue(new LandscapeDialogState(true, item.landscapeId));
            return;
        }
        LandscapeOrganizerParams p = this.params;
        // With no params the click falls through to opening the card, as if selection mode were
        // off.
        if (p != null && p.selectionMode) {
            selectItem(item);
            return;
        }
        // homeSelected is false and the location name is null when params is missing.
        Bundle extras = LandscapeCardFragment.Companion.createArguments(getLocationName(), p != null && p.homeSelected, item, false, 0, null);
        this.cardRequests.setValue(new ActivityRequest(REQUEST_CARD, extras));
    }

    private String getLocationName() {
        LandscapeOrganizerParams p = this.params;
        return p == null ? null : p.getLocationInfo().getName();
    }

    /**
     * A stored landscape shown before its info is loaded has the store load it.
     */
    public final void deleteLandscapeItem(LandscapeItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.removable && item.landscapeInfo == null) {
            this.categoryStore.updateItem(item);
        }
    }

    /**
     * The landscape card answers 10 (chosen, with its "item") or 11 (cancelled).
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, any result other than 10, and answers without data are ignored.
        if (requestCode != REQUEST_CARD || resultCode != RESULT_SELECTED || data == null) {
            return;
        }
        LandscapeItem item = (LandscapeItem) data.getParcelableExtra("item");
        // The answer may lack an "item" extra, so the null check guards the selection.
        if (item != null) {
            selectItem(item);
        }
    }

    private void selectItem(LandscapeItem item) {
        LandscapeExtras extras = new LandscapeExtras();
        extras.selectedLandscapeId = item.landscapeId;
        extras.landscapeName = item.title;
        // A click in selection mode and a choice made on the card both end here, so cardLoader's
        // observer sees index 10 in either case.
        extras.index = RESULT_SELECTED;
        this.cardLoader.setValue(extras);
    }

    @Override
    protected void onCleared() {
        // Both listeners were attached in the constructor. An observeForever observer is never
        // dropped by the LiveData itself, so it must be removed here.
        this.categoryStore.getCategories().removeObserver(this.categoriesObserver);
        getLicenseModel().onChange.remove(this.licenseListener);
        this.categoryStore.dispose();
    }
}
