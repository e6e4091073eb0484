/*
 * Keeps the landscape items of one category for a list screen and relays their changes to the UI
 * through event flows. onViewCreated reads the category and options from its arguments and wires
 * listeners on the category store, the items controller, the edit controller and the location
 * manager. It then either shows the items the category already carries or asks the store to load
 * them. Store results reach onItemsUpdated, which fills the shared items list and itemsLiveData;
 * item and location changes then set selected flags in that list and post itemChangeEvents with
 * the row index. onViewCreated must run before anything that reads categoryViewItem or args, and
 * onDestroyView, also run from onCleared, detaches the observers and empties the flows.
 */
package yo.host.ui.landscape.category;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lib.android.util.PathUtils;
import rs.lib.mp.Logger;
import rs.lib.mp.event.CallbackAdapter;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.ObservableValue;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.category2.LandscapeCategoryStore;
import yo.host.ui.landscape.menu.action.ActionModeState;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.organizer.model.CategoryState;
import yo.host.ui.landscape.organizer.model.LandscapeItemState;
import yo.host.ui.landscape.storage.EditLandscapeController;
import yo.host.ui.landscape.storage.LandscapeItemsController;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.model.location.LocationManager;

public final class CategoryItemsViewModel extends AndroidViewModel {

    public static final Companion Companion = new Companion(null);
    /**
     * Receives alert messages raised by the items controller, forwarded unchanged by the onAlert
     * listener set up in onViewCreated.
     */
    public final EventFlow<AlertMessage> displayEvents = new EventFlow<>(false, 1, null);
    /**
     * One flow for every activity launch: card requests from onItemClick and requests raised by
     * the items controller or the edit controller.
     */
    public final EventFlow<ActivityRequest> itemClickEvents = new EventFlow<>(false, 1, null);
    /**
     * Posted after an edit result has selected the returned item in the list.
     */
    public final EventFlow<LandscapeItem> selectedItemEvents = new EventFlow<>(false, 1, null);

    /**
     * Mirrors the items controller's list changes as they arrive.
     */
    public final EventFlow<List<LandscapeItem>> itemListEvents = new EventFlow<>(false, 1, null);

    /**
     * Posted from the one-shot observer set in onLandscapeEditResult, with the item whose id came
     * back from the editor.
     */
    public final EventFlow<LandscapeItem> itemSelectEvents = new EventFlow<>(false, 1, null);

    /**
     * Mirrors every action mode state change of the items controller.
     */
    public final EventFlow<ActionModeState> mainStateEvents = new EventFlow<>(false, 1, null);
    /**
     * Carries single-row changes; each state holds an index that refers to a position in items.
     */
    public final EventFlow<LandscapeItemState> itemChangeEvents = new EventFlow<>(false, 1, null);
    public final EventFlow<Object> refreshEvents = new EventFlow<>(false, 1, null);
    public CategoryViewItem categoryViewItem;
    private Bundle args;
    /**
     * License state seen at construction; isStateChanged compares it with the current state and
     * updates it when they differ.
     */
    private boolean lastKnownFlag = Host.getInstance().getModel().getLicenseModel().isUnlimited();
    /**
     * Set true when a load starts and false when results arrive or the items controller reports
     * loading done.
     */
    private final ObservableValue<Boolean> loadingState = new ObservableValue<>(false);

    /**
     * Starts as null so the one-shot observer in onLandscapeEditResult can ignore a list that has
     * not been published yet.
     */
    private ObservableValue<List<LandscapeItem>> itemsLiveData = new ObservableValue<>((List) null);

    private final LandscapeCategoryStore categoryController = new LandscapeCategoryStore("LandscapeCategory");
    /**
     * Working copy of the category's items; itemsLiveData is given this same list instance, and
     * every row index in item events points into it.
     */
    private final List<LandscapeItem> items = new ArrayList();
    /**
     * Observers are held in fields so that onDestroyView can remove the same instances it
     * registered with observeForever.
     */
    private final Observer<CategoryState> stateObserver = state -> onCategoryStateChanged(this, state);
    private final Observer<List<CategoryViewItem>> categoriesObserver = items -> forwardItemsUpdate(this, items);
    /**
     * Computed once, on first read, from the category title, and throws if the title is null; a
     * later setCategoryViewItem call does not change the cached name.
     */
    private final Lazy<String> categoryName$delegate = LazyKt.lazy(new Function0<String>() {
        @Override
        public String invoke() {
            String name = getCategoryViewItem().title;
            if (name == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return name;
        }
    });

    private final LandscapeItemsController landscapeItems = new LandscapeItemsController();
    private final EditLandscapeController activityResults = new EditLandscapeController();

    /**
     * Runs on each location manager change and keeps the selected row in line with the landscape
     * of the selected location. Example: row "a" is selected and the new landscape id is "b"; if
     * "b" is in items it becomes the only newly selected row, otherwise "a" is just cleared.
     */
    private final Function1<LibEvent, Unit> locationListener = new Function1<LibEvent, Unit>() {
        @Override
        public Unit invoke(LibEvent libEvent) {
            LandscapeItem matched = null;
            String landscapeId = Host.getInstance().getDataStore().getLandscapeId(CategoryItemsViewModel.locationManagerOf(CategoryItemsViewModel.this).getSelectedId());

            Iterator<LandscapeItem> it = CategoryItemsViewModel.itemsOf(CategoryItemsViewModel.this).iterator();
            Object foundSelected;
            while (true) {
                if (!it.hasNext()) {
                    foundSelected = null;
                    break;
                }
                foundSelected = it.next();
                if (((LandscapeItem) foundSelected).selected) {
                    break;
                }
            }
            LandscapeItem selected = (LandscapeItem) foundSelected;
            // When there is no selected row and the landscape id is null, both sides are null, so
            // nothing changes.
            if (Intrinsics.areEqual(landscapeId, selected == null ? null : selected.id)) {
                return Unit.INSTANCE;
            }
            Iterator<LandscapeItem> it2 = CategoryItemsViewModel.itemsOf(CategoryItemsViewModel.this).iterator();
            Object found;
            while (true) {
                if (!it2.hasNext()) {
                    found = null;
                    break;
                }
                found = it2.next();
                if (Intrinsics.areEqual(((LandscapeItem) found).id, landscapeId)) {
                    break;
                }
            }
            LandscapeItem item = (LandscapeItem) found;
            // selectItem clears the previous selection itself, so only a miss needs the explicit
            // clear below.
            if (item != null) {
                Logger.logDebug("CategoryItemsViewModel", Intrinsics.stringPlus("onLocationManagerChange: item=", item));
                CategoryItemsViewModel.selectItemOf(CategoryItemsViewModel.this, item);
                matched = item;
            }
            if (matched == null) {
                CategoryItemsViewModel.clearSelectionOf(CategoryItemsViewModel.this);
            }
            return Unit.INSTANCE;
        }
    };

    public CategoryItemsViewModel(Application application) {
        super(application);
    }

    /**
     * Takes the store's whole category list and applies the entry whose id matches this screen's
     * category. An empty list only ends the loading state. A missing entry is waited for while the
     * showcase is still loading and otherwise throws. For an online category nothing changes, and
     * loadingState keeps its current value.
     */
    private final void onItemsUpdated(List<CategoryViewItem> list) {


        Logger.logDebug("CategoryItemsViewModel", Intrinsics.stringPlus("onItemsUpdated: count=", (Object) Integer.valueOf(list.size())));
        if (list.isEmpty()) {
            loadingState.setValue(false);
            return;
        }
        Iterator<CategoryViewItem> it = list.iterator();
        Object found;
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = it.next();
            if (Intrinsics.areEqual(getCategoryViewItem().id, ((CategoryViewItem) found).id)) {
                break;
            }
        }
        CategoryViewItem categoryViewItem = (CategoryViewItem) found;
        if (categoryViewItem == null && this.categoryController.isShowcaseLoading() == true) {
            return;
        }
        if (categoryViewItem != null) {
            if (categoryViewItem.online) {
                return;
            }
            this.loadingState.setValue(false);
            // itemsLiveData holds the items list itself, so this compares the published rows
            // element by element with the new ones and skips a refresh when they match.
            if (Intrinsics.areEqual(this.itemsLiveData.getValue(), categoryViewItem.items)) {
                return;
            }
            categoryViewItem.items = categoryViewItem.items;

            setCategoryViewItem(categoryViewItem);

            // Cleared and refilled in place rather than replaced, so itemsLiveData and any holder
            // of the list see the same instance.
            this.items.clear();
            this.items.addAll(categoryViewItem.items);

            this.itemsLiveData.setValue(this.items);
        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * Handles an id reported by the edit controller: a null id is ignored. Otherwise it reloads
     * the items and posts the matching item to itemSelectEvents once a list arrives.
     */
    private final void onLandscapeEditResult(String landscapeId) {
        Logger.logDebug("CategoryItemsViewModel", Intrinsics.stringPlus("onLandscapeEditResult ", landscapeId));
        if (landscapeId == null) {
            return;
        }
        this.loadingState.setValue(true);
        // Registered before loadItems so that the observer is already in place when the reloaded
        // list is published; if the id is not in that list, nothing is posted.
        this.itemsLiveData.observeOnce(new Function1<List<LandscapeItem>, Unit>() {
            @Override
            public Unit invoke(List<LandscapeItem> list) {
                Object found;
                if (list == null) {
                    return Unit.INSTANCE;
                }
                Iterator<LandscapeItem> it = list.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        found = null;
                        break;
                    }
                    found = it.next();
                    if (Intrinsics.areEqual(((LandscapeItem) found).id, landscapeId)) {
                        break;
                    }
                }
                LandscapeItem item = (LandscapeItem) found;
                if (item == null) {
                    return Unit.INSTANCE;
                }
                CategoryItemsViewModel.this.itemSelectEvents.post(item);
                return Unit.INSTANCE;
            }
        });

        loadItems();
    }


    /**
     * Publishes an empty list first so the view drops its stale rows. That also makes the equality
     * check in onItemsUpdated fail, so the reloaded rows are published even when they match the
     * old ones.
     */
    private final void clearItems() {
        this.itemsLiveData.setValue(CollectionsKt.emptyList());
        loadItems();
    }

    /**
     * Finds the first row flagged selected, unflags it and posts a flagged state for that index.
     * When no row is selected, no event is posted.
     */
    private final void clearSelection() {
        Iterator<LandscapeItem> it = this.items.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            }
            if (it.next().selected) {
                break;
            }
            index++;
        }
        if (index == -1) {
            return;
        }
        LandscapeItem item = this.items.get(index);

        item.selected = false;
        this.itemChangeEvents.post(LandscapeItemState.Companion.createFlagged(index, item));
    }

    /**
     * Static forwarders that give the anonymous listeners and lambdas access to private members of
     * this view model.
     */
    public static final void selectItemOf(CategoryItemsViewModel categoryItemsViewModel, LandscapeItem landscapeItem) {
        categoryItemsViewModel.selectItem(landscapeItem);
    }

    public static final LocationManager locationManagerOf(CategoryItemsViewModel categoryItemsViewModel) {
        return categoryItemsViewModel.getLocationManager();
    }

    public static final List<LandscapeItem> itemsOf(CategoryItemsViewModel categoryItemsViewModel) {
        return categoryItemsViewModel.items;
    }

    public static final void forwardItemUpdate(CategoryItemsViewModel categoryItemsViewModel, LandscapeItemState landscapeItemState) {
        categoryItemsViewModel.applyItemUpdate(landscapeItemState);
    }

    public static final void handleEditResult(CategoryItemsViewModel categoryItemsViewModel, String landscapeId) {
        categoryItemsViewModel.onLandscapeEditResult(landscapeId);
    }

    public static final void clearSelectionOf(CategoryItemsViewModel categoryItemsViewModel) {
        categoryItemsViewModel.clearSelection();
    }

    private final LocationManager getLocationManager() {
        return Host.getInstance().getModel().getLocationManager();
    }

    private static final void onCategoryStateChanged(CategoryItemsViewModel categoryItemsViewModel, CategoryState categoryState) {
        categoryItemsViewModel.onCategoryUpdated(categoryState);
    }

    /**
     * Clears the current selection first, then finds the row whose id equals the given item's id,
     * not the same reference. It flags that row and posts a flagged state, and the event carries
     * the passed item rather than the stored one.
     */
    private final void selectItem(LandscapeItem landscapeItem) {
        clearSelection();
        Iterator<LandscapeItem> it = this.items.iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            }
            if (Intrinsics.areEqual(it.next().id, landscapeItem.id)) {
                break;
            }
            index++;
        }
        this.items.get(index).selected = true;
        this.itemChangeEvents.post(LandscapeItemState.Companion.createFlagged(index, landscapeItem));
    }

    // Returns true once after the feature state has changed since the last check
    private final boolean isStateChanged() {
        // Example: the flag starts false and the license becomes unlimited; the next call returns
        // true and stores true, and the call after that returns false.
        boolean z = this.lastKnownFlag != Host.getInstance().getModel().getLicenseModel().isUnlimited();
        if (z) {
            this.lastKnownFlag = Host.getInstance().getModel().getLicenseModel().isUnlimited();
        }
        return z;
    }

    /**
     * Updates tagged with another category's id are ignored; flagged updates also replace the
     * stored item at their index, removed ones drop it, before the event is forwarded.
     */
    private final void applyItemUpdate(LandscapeItemState landscapeItemState) {
        if (!Intrinsics.areEqual(landscapeItemState.getTitle(), getCategoryViewItem().id)) {
            return;
        }
        if (landscapeItemState.flagged) {
            // The update's item replaces the stored one at the same index, so items and the shown
            // rows stay aligned.
            this.items.set(landscapeItemState.index, landscapeItemState.item);
        } else if (landscapeItemState.selected) {
            // A removed item leaves the list the adapter shows before its row is removed.
            this.items.remove(landscapeItemState.index);
        }
        this.itemChangeEvents.post(landscapeItemState);
    }

    private static final void forwardItemsUpdate(CategoryItemsViewModel categoryItemsViewModel, List<CategoryViewItem> list) {
        categoryItemsViewModel.onItemsUpdated(list);
    }

    /**
     * Loading is marked before the store is asked; the store's categories then come back through
     * categoriesObserver into onItemsUpdated.
     */
    private final void loadItems() {
        Logger.logDebug("CategoryItemsViewModel", "loadItems");
        this.loadingState.setValue(true);
        this.categoryController.loadItems();
    }

    /**
     * Reacts only to states that are not expanded, re-reading the store's current categories; a
     * null category list at that point throws.
     */
    private final void onCategoryUpdated(CategoryState categoryState) {
        Logger.logDebug("CategoryItemsViewModel", "onCategoryUpdated:");
        if (!categoryState.expanded) {
            Object categories = this.categoryController.getCategories().getValue();
            if (categories != null) {
                onItemsUpdated((List) categories);
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        }
    }

    /**
     * Clicks on disabled items are ignored. While action mode is running, a click toggles the
     * item's selection in the items controller. Otherwise it posts a request with action id 1
     * whose extras carry the location name, the geo flag and the item for the card screen.
     */
    public final void onItemClick(int position, LandscapeItem landscapeItem) {
        Logger.logDebug("CategoryItemsViewModel", Intrinsics.stringPlus("onItemClick: ", landscapeItem));
        if (!landscapeItem.enabled){
            return;
        }
        ActionModeState actionModelStat = this.landscapeItems.getActionModeState().getValue();

        if (actionModelStat.started) {
            this.landscapeItems.toggleItemSelection(position, landscapeItem);
            return;
        }

        ActivityRequest actReq = new ActivityRequest(0, null, 3, null);
        actReq.actionId = 1;
        actReq.extras = LandscapeCardFragment.Companion.createArguments(getLocationName(), isGeoLocation(), landscapeItem);
        this.itemClickEvents.post(actReq);
    }

    /**
     * A license change since the last check reloads the whole list, whatever the result code. Code
     * 11 then stops before the intent is read. Any other code requires an intent with an "item"
     * extra and throws without one. Code 12 stops after that check, and every other code selects
     * the item and posts it.
     */
    public final void onItemEditResult(int resultCode, Intent intent) {
        if (isStateChanged()) {
            clearItems();
        }

        if (resultCode == 11) return;
        if (intent == null) {
            throw new IllegalStateException("Required value was null.");
        }

        LandscapeItem item = (LandscapeItem) intent.getParcelableExtra("item");
        if (item == null) {
            throw new IllegalStateException("Required value was null.");
        }

        if (resultCode == 12) {
            return;
        }
        selectItem(item);

        selectedItemEvents.post(item);
    }

    /**
     * Returns false, leaving the press unhandled, when the item cannot be selected or action mode
     * is already running. Otherwise it gives the controller a map holding only this category,
     * keyed by its id, and starts selection at the pressed position.
     */
    public final boolean onItemLongPress(int position, LandscapeItem landscapeItem) {
        ActionModeState actionModelStat = this.landscapeItems.getActionModeState().getValue();
        if (!landscapeItem.selectable || actionModelStat.started) {
            return false;
        }
        this.landscapeItems.setCategoryItems(MapsKt.mapOf(TuplesKt.to(getCategoryViewItem().id, getCategoryViewItem())));
        this.landscapeItems.startSelection(position, landscapeItem);
        return true;
    }

    public final void onCancelRequested() {
        this.landscapeItems.cancelActionMode();
    }

    public final void setCategoryViewItem(CategoryViewItem categoryViewItem) {
        this.categoryViewItem = categoryViewItem;
    }
    /**
     * Throws if called before onViewCreated has stored args; a missing key reads as false, as
     * Bundle.getBoolean does.
     */
    public final boolean isGeoLocation() {
        Bundle bundle = this.args;
        if (bundle != null) {
            return bundle.getBoolean("isGeoLocation");
        }
        Intrinsics.throwUninitializedPropertyAccessException("args");
        throw null;
    }

    public final LandscapeItemsController getItemsController() {
        return this.landscapeItems;
    }

    public final String getCategoryName() {
        return (String) this.categoryName$delegate.getValue();
    }

    /**
     * Throws if read before onViewCreated has set the category.
     */
    public final CategoryViewItem getCategoryViewItem() {
        CategoryViewItem categoryViewItem = this.categoryViewItem;
        if (categoryViewItem != null) {
            return categoryViewItem;
        }
        Intrinsics.throwUninitializedPropertyAccessException("categoryViewItem");
        throw null;
    }

    public final ObservableValue<List<LandscapeItem>> getItemsLiveData() {
        return this.itemsLiveData;
    }

    /**
     * Throws before onViewCreated, and also when the arguments carry no "locationName".
     */
    public final String getLocationName() {
        Bundle bundle = this.args;
        if (bundle != null) {
            String string = bundle.getString("locationName");
            if (string != null) {
                return string;
            }
            throw new IllegalStateException("Required value was null.");
        }
        Intrinsics.throwUninitializedPropertyAccessException("args");
        throw null;
    }

    /**
     * Routes by request code: 1 maps the result code with LandscapeOrganizerFragment and handles
     * an edit result; 6 cancels action mode; 7 goes to the edit controller. Any other code is
     * reported as an error and otherwise ignored.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            onItemEditResult(LandscapeOrganizerFragment.mapResultCode(resultCode), intent);
        } else if (requestCode == 6) {
            onCancelRequested();
        } else if (requestCode != 7) {
            PathUtils.INSTANCE.reportError(new Exception("Unknown request code"));
        } else {
            this.activityResults.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCleared() {
        // Runs the same teardown when the view model is cleared, so observers added with
        // observeForever do not outlive it.
        onDestroyView();
    }

    /**
     * Undoes the wiring done in onViewCreated: it removes the forever observers and the location
     * listener, disposes both controllers and drops every subscriber of the event flows and
     * observable values.
     */
    public final void onDestroyView() {
        this.activityResults.clear();
        this.categoryController.getCategories().removeObserver(this.categoriesObserver);
        this.categoryController.getItemEvents().removeObserver(this.stateObserver);
        this.categoryController.dispose();
        this.landscapeItems.dispose();
        this.selectedItemEvents.removeAll();
        this.mainStateEvents.removeAll();
        this.itemChangeEvents.removeAll();
        this.loadingState.removeAll();
        this.itemsLiveData.removeAll();
        this.refreshEvents.removeAll();
        this.itemClickEvents.removeAll();
        this.displayEvents.removeAll();
        this.itemSelectEvents.removeAll();
        getLocationManager().onChange.remove(this.locationListener);
    }

    /**
     * Must be called with arguments holding "categoryItem", and optionally "locationName" and
     * "isGeoLocation", before any other method that reads them. args is stored first, and the
     * category is set before the log line, because getCategoryName computes its cached value from
     * the category at that point.
     */
    public final void onViewCreated(Bundle bundle)  {
        this.args = bundle;

        Parcelable parcelable = bundle.getParcelable("categoryItem");
        if (parcelable == null) {
            throw new IllegalStateException("Required value was null.");
        }
        setCategoryViewItem((CategoryViewItem) parcelable);

        Logger.logDebug("CategoryItemsViewModel", Intrinsics.stringPlus("startWithArgs: ", getCategoryName()));

        // One handler serves both sources below; applyItemUpdate drops states whose title is not
        // this category's id, so changes to other categories are ignored.
        Function1<LandscapeItemState, Unit> handler = z -> {


            if (z != null) {
                forwardItemUpdate(this,z);
            } else {
                throw new IllegalStateException("Required value was null.");
            }
            return Unit.INSTANCE;
        };

        LibEventListener listener = CallbackAdapter.wrap(handler);

        getItemsController().onItemChange.addListener(listener);


        getCategoryController().changes.addListener(listener);

        // The store's params are built from an empty Bundle rather than from this screen's
        // arguments.
        this.categoryController.setParams(LandscapeOrganizerParams.COMPANION.fromArgs(new Bundle()));
        // Observed forever, not through a lifecycle, which is why onDestroyView removes both
        // observers by the stored references.
        this.categoryController.getCategories().observeForever(this.categoriesObserver);
        this.categoryController.getItemEvents().observeForever(this.stateObserver);


        Function1<ActionModeState, Unit> callBack1 = z -> {

            mainStateEvents.post(z);
            return Unit.INSTANCE;
        };
        LibEventListener listener2 = CallbackAdapter.wrap(callBack1);
        this.landscapeItems.getActionModeState().addListener(listener2);



        this.landscapeItems.onLoadingChange.add(new Function1<Boolean, Unit>() {

            @Override
            public Unit invoke(Boolean bool) {

                // A null loading value throws instead of being published.
                if (bool != null) {
                    CategoryItemsViewModel.this.getLoadingState().setValue(bool);
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
                return Unit.INSTANCE;
            }
        });
        this.landscapeItems.onActivityRequest.add(new Function1<ActivityRequest, Unit>() {

            @Override
            public Unit invoke(ActivityRequest activityRequest) {

                if (activityRequest != null) {
                    CategoryItemsViewModel.this.itemClickEvents.post(activityRequest);
                } else {
                    throw new IllegalStateException("Required value was null.");
                }
                return Unit.INSTANCE;
            }
        });

        this.landscapeItems.getOnAlert().add(new Function1<AlertMessage, Unit>() {
            @Override
            public Unit invoke(AlertMessage alertMessage) {

                CategoryItemsViewModel.this.displayEvents.post(alertMessage);
                return Unit.INSTANCE;
            }
        });

        this.landscapeItems.onItemListChange.add(new Function1<List<LandscapeItem>, Unit>() {
            @Override
            public Unit invoke(List<LandscapeItem> list) {

                CategoryItemsViewModel.this.itemListEvents.post(list);
                return Unit.INSTANCE;
            }
        });

        // Edit actions of the items controller go through activityResults, which also receives
        // request code 7 results in onActivityResult.
        this.landscapeItems.setEditController(this.activityResults);


        this.activityResults.activityLaunch.subscribe(CallbackAdapter.create(new Function1<ActivityRequest, Unit>() {
            @Override
            public Unit invoke(ActivityRequest activityRequest) {

                CategoryItemsViewModel.this.itemClickEvents.post(activityRequest);
                return Unit.INSTANCE;
            }
        }));
        // Ids of edited landscapes go to onLandscapeEditResult, which reloads the list and then
        // posts the matching item.
        this.activityResults.landscapeSelected.subscribe(CallbackAdapter.create(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String str) {

                CategoryItemsViewModel.handleEditResult(CategoryItemsViewModel.this, str);
                return Unit.INSTANCE;
            }
        }));


        // A category passed with no items is loaded from the store. Otherwise its rows are shown
        // at once and loading is marked done without a store call.
        if (getCategoryViewItem().items.isEmpty()) {
            loadItems();
        } else {
            Logger.logDebug("CategoryItemsViewModel", Intrinsics.stringPlus("onItemsUpdated: count=", (Object) Integer.valueOf(getCategoryViewItem().items.size())));
            this.loadingState.setValue(false);
            this.items.addAll(getCategoryViewItem().items);
            // itemsLiveData gets the items list itself, so later in-place changes to items show
            // through its value.
            this.itemsLiveData.setValue(this.items);
        }

        // Added last, after the rows exist, so a location change can already find and select a
        // row.
        getLocationManager().onChange.add(this.locationListener);
    }

    public final LandscapeCategoryStore getCategoryController() {
        return this.categoryController;
    }

    public final ObservableValue<Boolean> getLoadingState() {
        return this.loadingState;
    }

    /**
     * Delegates to the items controller, which owns the selection used by action mode.
     */
    public final void resetSelection() {
        this.landscapeItems.resetSelection();
    }

    /**
     * A stored landscape shown before its info is loaded has the store load it (the row is then
     * updated); other items are left unchanged.
     */
    public final void removeCategoryItem(LandscapeItem landscapeItem) {
        if (landscapeItem.removable && landscapeItem.landscapeInfo == null) {
            LandscapeCategoryStore landscapeCategoryStore = this.categoryController;
            landscapeCategoryStore.updateItem(landscapeItem);
        }
    }

    /**
     * Returns false for every instance of this view model.
     */
    public final boolean isDisplayOnly() {
        return false;
    }

    /**
     * Holds no members; the marker constructor only calls the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
