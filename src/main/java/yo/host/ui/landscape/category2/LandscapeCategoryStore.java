/*
 * Builds and maintains the ordered list of landscape categories for an organizer screen, and
 * relays item changes to it. The constructor registers named LandscapeFilter repositories and a
 * load order. loadItems passes an accumulating category list through each repository in that
 * order, indexes the result in categoryMap, starts reloads for categories that need one, and
 * publishes the list through categories. A reload runs as a ThreadTask: doRun loads the items and
 * doFinish updates the category and emits a CategoryState on itemEvents. setParams must be called
 * before any path that reads landscapeOrganizerParams, such as the create_landscape step or
 * updating the recent category, or those paths throw.
 */
package yo.host.ui.landscape.category2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import lib.android.Platform;
import rs.lib.mp.event.ObservableValue;
import app.landscape.region.LandscapeUrls;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.DebugMode;
import rs.lib.mp.Logger;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;

import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.filter.LandscapeFilter;
import yo.host.ui.landscape.organizer.CommenterLiveData;
import yo.host.ui.landscape.organizer.model.CategoryState;
import yo.host.ui.landscape.organizer.model.LandscapeItemState;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.model.location.LocationInfo;

public final class LandscapeCategoryStore {
    /**
     * Receives showcase results and merges them into the published list; it is removed from the
     * showcase repository in dispose.
     */
    private final Function1<Resource<List<CategoryViewItem>>, Unit> showcaseObserver;
    /**
     * Author changes are mirrored into the native category and then re-dispatched unchanged on
     * changes.
     */
    private final Function1<LandscapeItemState, Unit> authorObserver;
    private final Function1<LandscapeItemState, Unit> importedObserver;
    /**
     * Ordered categories as the UI sees them. addRecentCategory and doFinish mutate the list held
     * here in place.
     */
    private final MutableLiveData<List<CategoryViewItem>> categories;
    /**
     * Lookup by category id. loadItems, setShowcaseCategories and addRecentCategory add entries,
     * and doFinish removes emptied ones. Entries from earlier loads stay until the same id
     * overwrites them.
     */
    private final Map<String, CategoryViewItem> categoryMap;
    /**
     * Per-item state changes from the native, author and imported repositories, plus native-index
     * copies made by notifyNativeItemChanged.
     */
    public EventFlow<LandscapeItemState> changes;
    /**
     * Per-category outcome events: reload results from doFinish, and changed thumbnails from
     * reloadRandomCategory.
     */
    private final MutableLiveData<CategoryState> itemEvents;
    /**
     * Repository names in the order loadItems applies them. It can also hold the marker
     * create_landscape, which has no repository entry.
     */
    private final List<String> loadOrder;
    /**
     * Set only by setParams. The reads below throw an uninitialized-property exception when it is
     * still unset.
     */
    private LandscapeOrganizerParams landscapeOrganizerParams;
    private final Function1<LandscapeItemState, Unit> nativeObserver;
    /**
     * Every registered repository by name, including those left out of loadOrder, so getRepository
     * can find them all.
     */
    private final Map<String, LandscapeFilter> repositories;
    /**
     * Log tag built from the caller's tag; for example, a client tag "Org" gives
     * "Org::ViewItemRepository".
     */
    private final String tag;

    /**
     * Must run on the main thread, as the assertion below checks. The order of the addRepository
     * calls fixes the load order: native, create_landscape, location, random, author, imported,
     * showcase. In the lite build, random, author and imported are still registered but left out
     * of loading, and create_landscape is not added, so the order is native, location, showcase.
     */
    public LandscapeCategoryStore(String clientTag) {
        Intrinsics.checkNotNullParameter(clientTag, "clientTag");
        // Skips results that are still loading and treats null data as an empty list. An empty
        // result is applied only when nothing has been published yet, so a later empty result does
        // not strip the showcase categories already shown.
        final class ShowcaseObserver extends Lambda<Unit> implements Function1<Resource<List<CategoryViewItem>>, Unit> {
            ShowcaseObserver() {
                super(1);
            }

            public final void handle(Resource<List<CategoryViewItem>> resource) {
                if (resource == null) {
                    // A null resource is treated as a broken contract and fails at once.
                    throw new IllegalStateException("Required value was null.");
                }
                if (resource.isLoading()) {
                    return;
                }
                List<CategoryViewItem> itemList = resource.getData();
                if (itemList == null) {
                    itemList = CollectionsKt.emptyList();
                }
                // Even an empty first result goes through setShowcaseCategories, so categories
                // gets a non-null value early.
                if (itemList.isEmpty() && LandscapeCategoryStore.access$getCategories$p(LandscapeCategoryStore.this).getValue() != null) {
                    return;
                }
                LandscapeCategoryStore.access$setShowcaseCategories(LandscapeCategoryStore.this, itemList);
            }

            @Override
            public Unit invoke(Resource<List<CategoryViewItem>> resource) {
                handle(resource);
                return Unit.INSTANCE;
            }
        }
        this.showcaseObserver = new ShowcaseObserver();
        // Handles change events from the author repository.
        final class AuthorObserver extends Lambda<Unit> implements Function1<LandscapeItemState, Unit> {
            AuthorObserver() {
                super(1);
            }

            public final void handle(LandscapeItemState landscapeItemState) {
                if (landscapeItemState == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // Mirroring first means observers of changes get the native copy before the
                // original state.
                LandscapeCategoryStore.access$notifyNativeItemChanged(LandscapeCategoryStore.this, landscapeItemState);
                LandscapeCategoryStore.this.changes.dispatch(landscapeItemState);
            }

            @Override
            public Unit invoke(LandscapeItemState landscapeItemState) {
                handle(landscapeItemState);
                return Unit.INSTANCE;
            }
        }
        this.authorObserver = new AuthorObserver();
        // Handles change events from the imported repository; it does the same as AuthorObserver.
        final class ImportedObserver extends Lambda<Unit> implements Function1<LandscapeItemState, Unit> {
            ImportedObserver() {
                super(1);
            }

            public final void handle(LandscapeItemState landscapeItemState) {
                if (landscapeItemState == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                LandscapeCategoryStore.access$notifyNativeItemChanged(LandscapeCategoryStore.this, landscapeItemState);
                LandscapeCategoryStore.this.changes.dispatch(landscapeItemState);
            }

            @Override
            public Unit invoke(LandscapeItemState landscapeItemState) {
                handle(landscapeItemState);
                return Unit.INSTANCE;
            }
        }
        this.importedObserver = new ImportedObserver();
        // Native changes already carry native indices, so they are forwarded as they are, without
        // mirroring.
        final class NativeObserver extends Lambda<Unit> implements Function1<LandscapeItemState, Unit> {
            NativeObserver() {
                super(1);
            }

            public final void handle(LandscapeItemState landscapeItemState) {
                if (landscapeItemState == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                LandscapeCategoryStore.this.changes.dispatch(landscapeItemState);
            }

            @Override
            public Unit invoke(LandscapeItemState landscapeItemState) {
                handle(landscapeItemState);
                return Unit.INSTANCE;
            }
        }
        this.nativeObserver = new NativeObserver();
        this.categoryMap = new HashMap<>();
        this.categories = new CommenterLiveData<>();
        this.itemEvents = new CommenterLiveData<>();
        this.repositories = new HashMap<>();
        this.loadOrder = new ArrayList<>();
        this.changes = new EventFlow<>(false, 1, null);
        // Suffix is added so that log lines from this store can be told apart for each client.
        this.tag = Intrinsics.stringPlus(clientTag, "::ViewItemRepository");
        ThreadAssert.assertMainThread();
        NativeLandscapeRepository nativeLandscapeRepository = new NativeLandscapeRepository();
        addRepository("NativeLandscapeRepository", nativeLandscapeRepository, true);
        // The native repository reports its own item updates; unlike the author and imported
        // observers, this observer is not removed in dispose.
        nativeLandscapeRepository.getItemUpdates().add(this.nativeObserver);
        if (!Platform.isLite) {
            // The create_landscape placeholder keeps its slot right after the native categories;
            // loadItems turns it into a category only when openEnabled is set.
            this.loadOrder.add("create_landscape");
        }
        addRepository("LocationLandscapeRepository", new LocationLandscapeRepository(), true);
        addRepository("RandomLandscapeViewItemProvider", new RandomLandscapeRepository(), !Platform.isLite);
        // Author and imported repositories are shared INSTANCE singletons that outlive this store,
        // which is why dispose detaches their observers.
        AuthorLandscapeRepository authorLandscapeRepository = AuthorLandscapeRepository.INSTANCE;
        addRepository("AuthorLandscapeRepository", authorLandscapeRepository, !Platform.isLite);
        authorLandscapeRepository.getLandscapeChanges().add(this.authorObserver);
        ImportedLandscapeRepository importedLandscapeRepository = ImportedLandscapeRepository.INSTANCE;
        addRepository("ImportedLandscapeRepository", importedLandscapeRepository, !Platform.isLite);
        importedLandscapeRepository.getLandscapeChanges().add(this.importedObserver);
        ShowcaseViewItemRepository showcaseViewItemRepository = new ShowcaseViewItemRepository();
        addRepository("showcaseRepo", showcaseViewItemRepository, true);
        showcaseViewItemRepository.getResults().add(this.showcaseObserver);
    }

    /**
     * Asks the random repository for a new thumbnail and emits a change only if the first item's
     * thumbnail URL really changed. The random category must be in categoryMap and have at least
     * one item, or this throws.
     */
    private final void reloadRandomCategory() {
        CategoryViewItem randomCategory = this.categoryMap.get("random");
        if (randomCategory == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Captured before updateThumbnail, which changes randomCategory in place, so that the new
        // URL can be compared with the old one.
        String previousThumbnailUrl = randomCategory.items.get(0).thumbnailUrl;
        Object repository = getRepository("RandomLandscapeViewItemProvider");
        if (repository == null) {
            throw new IllegalStateException("Required value was null.");
        }
        ((RandomLandscapeRepository) repository).updateThumbnail(randomCategory);
        // areEqual is null-safe, so two null URLs count as unchanged and no event is sent.
        if (Intrinsics.areEqual(randomCategory.items.get(0).thumbnailUrl, previousThumbnailUrl)) {
            return;
        }
        CategoryState categoryState = new CategoryState("random");
        categoryState.isChanged = true;
        this.itemEvents.setValue(categoryState);
    }

    /**
     * Adds the recent category in its loading state unless it already exists. In the lite build it
     * builds the item but inserts nothing, so a later lookup of recent still finds no category.
     */
    private final void addRecentCategory() {
        if (getCategory("recent") != null) {
            return;
        }
        CategoryViewItem categoryViewItem = new CategoryViewItem("recent", ErrorStrings.translate("Recent"));
        categoryViewItem.items = CollectionsKt.emptyList();
        if (!Platform.isLite) {
            categoryViewItem.isLoading = true;
        }
        if (Platform.isLite) {
            return;
        }
        this.categoryMap.put(categoryViewItem.id, categoryViewItem);
        // The category list must have been published already; the new category is appended to it
        // and the list is re-sorted by sortOrder.
        List<CategoryViewItem> list = this.categories.getValue();
        if (list == null) {
            throw new IllegalStateException("Required value was null.");
        }
        list.add(categoryViewItem);
        // sortWith is stable, so categories with equal sortOrder keep their relative order.
        CollectionsKt.sortWith(list, (cat1, cat2) -> compareCategories(cat1, cat2));
        this.categories.setValue(list);
    }

    /**
     * Orders categories by ascending sortOrder; for example, sortOrder 3 against 1 gives 2, so the
     * first category sorts after the second.
     */
    private static final int compareCategories(CategoryViewItem cat1, CategoryViewItem cat2) {
        Intrinsics.checkNotNullParameter(cat1, "cat1");
        Intrinsics.checkNotNullParameter(cat2, "cat2");
        return cat1.sortOrder - cat2.sortOrder;
    }

    /**
     * Returns null without a task when the category is unknown; in debug mode it throws instead,
     * to catch the mistake early. The task's loaded list is used only to decide emptiness. The
     * category's real items are filled in by updateCategoryViewItem in doFinish.
     */
    private final Task2 startReloadTask(final String categoryId) {
        final CategoryViewItem categoryItem = getCategory(categoryId);
        if (DebugMode.enabled && categoryItem == null) {
            throw new IllegalStateException("Category item missing");
        }
        if (categoryItem == null) {
            CrashReporter.Companion.logException(new IllegalStateException("Category item missing"));
            return null;
        }
        Task2 task = new ThreadTask() {
            // Written by doRun and read by doFinish. It stays null when loading is unsupported,
            // and then doFinish does nothing.
            private CategoryState state;

            @Override
            public void doRun() {
                Logger.logDebug(LandscapeCategoryStore.access$getTag$p(LandscapeCategoryStore.this), "startReloadTask: doRun");
                List<LandscapeItem> items = LandscapeCategoryStore.access$loadCategoryItems(LandscapeCategoryStore.this, categoryId);
                if (items == null) {
                    return;
                }
                Logger.logDebug(LandscapeCategoryStore.access$getTag$p(LandscapeCategoryStore.this), "startReloadTask: " + items.size() + " items loaded in category " + categoryId);
                CategoryState categoryState = new CategoryState(categoryId);
                // The author category is never marked empty, so it is never removed, even with no
                // items.
                if (!Intrinsics.areEqual("author", categoryItem.id)) {
                    categoryState.isEmpty = items.isEmpty();
                }
                // A category that is not empty is always reported as changed, so observers refresh
                // it.
                if (!categoryState.isEmpty) {
                    categoryState.isChanged = true;
                }
                this.state = categoryState;
            }

            @Override
            protected void doFinish(TaskEvent e) {
                Intrinsics.checkNotNullParameter(e, "e");
                CategoryState categoryState = this.state;
                if (categoryState == null) {
                    return;
                }
                // Clears loading before updating the item, so an update that returns early still
                // leaves the category out of the loading state.
                CategoryViewItem categoryViewItem = categoryItem;
                categoryViewItem.isLoading = false;
                // updateCategoryViewItem asserts the main thread, so doFinish has to run on the
                // main thread.
                LandscapeCategoryStore.access$updateCategoryViewItem(LandscapeCategoryStore.this, categoryViewItem);
                // Expandable only with more than two items; for example, three items give true and
                // two give false.
                categoryItem.isExpandable = categoryItem.items.size() > 2;
                if (categoryState.isEmpty) {
                    // Emptied categories are dropped from both the map and the published list. The
                    // list is changed in place without setValue, so observers learn of it from the
                    // itemEvents event sent next.
                    CategoryViewItem remove = (CategoryViewItem) LandscapeCategoryStore.access$getCategoryMap$p(LandscapeCategoryStore.this).remove(categoryId);
                    if (remove != null) {
                        List list = (List) LandscapeCategoryStore.access$getCategories$p(LandscapeCategoryStore.this).getValue();
                        if (list != null) {
                            list.remove(remove);
                        }
                    }
                }
                LandscapeCategoryStore.access$getItemEvents$p(LandscapeCategoryStore.this).setValue(categoryState);
            }
        };
        task.start();
        return task;
    }

    /**
     * Refreshes a category's items from its repository after a reload. Author is delegated to
     * configureCategory, recent is filled from the imported repository, and other ids are logged
     * and left unchanged.
     */
    private final void updateCategoryViewItem(CategoryViewItem categoryViewItem) {
        ThreadAssert.assertMainThread();
        Logger.logDebug(this.tag, Intrinsics.stringPlus("updateCategoryViewItem: ", categoryViewItem.id));
        String categoryId = categoryViewItem.id;
        if (Intrinsics.areEqual(categoryId, "author")) {
            AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
            if (authorLandscapeRepository == null) {
                return;
            }
            authorLandscapeRepository.configureCategory(categoryViewItem);
            return;
        }
        if (!Intrinsics.areEqual(categoryId, "recent")) {
            String message = "reloadCategoryItems NOT implemented for " + categoryViewItem.id;
            CrashReporter.Companion.logException(new Exception(message));
            return;
        }
        Object repository = getRepository("ImportedLandscapeRepository");
        if (repository == null) {
            throw new IllegalStateException("Required value was null.");
        }
        List<LandscapeItem> landscapes = ((ImportedLandscapeRepository) repository).getLandscapes();
        // An empty imported list leaves the old items in place and skips the selection mark.
        if (landscapes.isEmpty()) {
            return;
        }
        categoryViewItem.items = landscapes;
        LandscapeOrganizerParams landscapeOrganizerParams = this.landscapeOrganizerParams;
        LandscapeItem landscapeItem = null;
        if (landscapeOrganizerParams == null) {
            Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
            throw null;
        }
        // With no selected landscape there is nothing to mark, so landscapeOrganizerParams is read
        // here and must already be set whenever the list is non-empty.
        if (landscapeOrganizerParams.getSelectedLandscapeId() == null) {
            return;
        }
        // Finds the first item whose landscapeId equals the selected id and marks it. The flags of
        // other items are not cleared here.
        Iterator<LandscapeItem> it = landscapes.iterator();
        while (true) {
            if (it.hasNext()) {
                LandscapeItem next = it.next();
                String landscapeId = next.landscapeId;
                LandscapeOrganizerParams landscapeOrganizerParams2 = this.landscapeOrganizerParams;
                if (landscapeOrganizerParams2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
                    throw null;
                }
                if (Intrinsics.areEqual(landscapeId, landscapeOrganizerParams2.getSelectedLandscapeId())) {
                    landscapeItem = next;
                    break;
                }
            } else {
                break;
            }
        }
        if (landscapeItem == null) {
            return;
        }
        landscapeItem.selected = true;
    }

    // Forwards a change to the matching item of the native category.
    private final void notifyNativeItemChanged(LandscapeItemState state) {
        LandscapeItem landscapeItem = state.item;
        CategoryViewItem categoryViewItem = getCategoryMap().get("native");
        if (categoryViewItem == null) {
            return;
        }
        List<LandscapeItem> list = categoryViewItem.items;
        Intrinsics.checkNotNullExpressionValue(list, "nativeCategoryViewItem.items");
        Iterator<LandscapeItem> it = list.iterator();
        // Finds the position of the first enabled native item with the same landscapeId. Disabled
        // items are skipped but still counted, so for [A disabled, A enabled] the index is 1.
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            }
            LandscapeItem next = it.next();
            if (next.enabled && Intrinsics.areEqual(next.landscapeId, landscapeItem.landscapeId)) {
                break;
            } else {
                index++;
            }
        }
        // Landscapes not shown in the native category produce no extra event.
        if (index == -1) {
            return;
        }
        LandscapeItem nativeItem = categoryViewItem.items.get(index);
        Intrinsics.checkNotNullExpressionValue(nativeItem, "nativeItem");
        // Keeps the flagged and selected flags from the source event but uses the native index and
        // item, so native-list observers can update the right row.
        LandscapeItemState nativeState = new LandscapeItemState(index, nativeItem, state.flagged, state.selected);
        this.changes.dispatch(nativeState);
    }

    /**
     * loadsItems decides whether the repository takes part in loadItems. When false it can still be looked
     * up by name.
     */
    private final void addRepository(String name, LandscapeFilter landscapeFilter, boolean loadsItems) {
        // A second registration under the same name replaces the earlier repository in the map.
        this.repositories.put(name, landscapeFilter);
        if (loadsItems) {
            this.loadOrder.add(name);
        }
    }

    /**
     * Builds a stand-alone random item from a landscape id: the short id is taken from the id, and
     * the thumbnail URL is derived from that short id. It is marked not removable.
     */
    private final LandscapeItem createRandomItem(String landscapeId) {
        LandscapeItem landscapeItem = new LandscapeItem("random", landscapeId);
        String parseShortId = LandscapeUrls.extractShortId(landscapeId);
        landscapeItem.thumbnailUrl = LandscapeUrls.getThumbnailUrl(parseShortId);
        landscapeItem.removable = false;
        landscapeItem.shortId = parseShortId;
        return landscapeItem;
    }

    /**
     * Returns the first item whose landscape id matches and which also passes condition, or null.
     */
    private final LandscapeItem findInList(List<? extends LandscapeItem> list, final String landscapeId, final Function1<? super LandscapeItem, Boolean> condition) {
        Object found;
        Iterator<? extends LandscapeItem> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = it.next();
            LandscapeItem landscapeItem = (LandscapeItem) found;
            // condition is invoked only for items whose id already matches, so it never sees other
            // landscapes.
            if (Intrinsics.areEqual(landscapeItem.landscapeId, landscapeId) && condition.invoke(landscapeItem).booleanValue()) {
                break;
            }
        }
        return (LandscapeItem) found;
    }

    /**
     * Unchecked cast: an unknown name gives null, and a wrong expected type fails only at the
     * caller's cast.
     */
    private final <T> T getRepository(String name) {
        T t = (T) this.repositories.get(name);
        return t;
    }

    /**
     * Keeps every non-premium category in its current order, drops the premium ones already
     * present, and appends the new showcase categories at the end. For example, [native, location,
     * S1] with new [S2, S3] gives [native, location, S2, S3].
     */
    private final void setShowcaseCategories(List<CategoryViewItem> list) {
        Iterable<CategoryViewItem> iterable = this.categories.getValue();
        if (iterable == null) {
            iterable = CollectionsKt.emptyList();
        }
        // The extra five only sets the initial capacity; the list grows as needed.
        ArrayList<CategoryViewItem> arrayList = new ArrayList<>(list.size() + 5);
        for (CategoryViewItem categoryViewItem : iterable) {
            // ShowcaseViewItemRepository marks its categories premium.
            if (!categoryViewItem.premium) {
                arrayList.add(categoryViewItem);
            }
        }
        for (CategoryViewItem showcaseItem : list) {
            // Showcase categories are indexed as they arrive, so getCategory can find them.
            this.categoryMap.put(showcaseItem.id, showcaseItem);
            arrayList.add(showcaseItem);
        }
        this.categories.setValue(arrayList);
    }

    /**
     * Runs inside the reload task's doRun. Only author and recent are supported; any other id is
     * logged and null is returned, which makes the task finish without an event.
     */
    private final List<LandscapeItem> loadCategoryItems(String categoryId) {
        Logger.logDebug(this.tag, Intrinsics.stringPlus("loadCategoryItems: ", categoryId));
        if (Intrinsics.areEqual(categoryId, "author")) {
            Object repository = getRepository("AuthorLandscapeRepository");
            if (repository == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return ((AuthorLandscapeRepository) repository).loadLandscapes();
        }
        if (Intrinsics.areEqual(categoryId, "recent")) {
            Object repository = getRepository("ImportedLandscapeRepository");
            if (repository == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return ((ImportedLandscapeRepository) repository).loadLandscapes();
        }
        String message = "loadCategoryItems NOT implemented for " + categoryId;
        CrashReporter.Companion.logException(new Exception(message));
        return null;
    }

    /**
     * Sends an edited item to the repository that owns its category. Unknown categories throw,
     * while a missing repository is ignored without error.
     */
    public final void updateItem(LandscapeItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        String category = item.category;
        if (Intrinsics.areEqual(category, "author")) {
            AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
            if (authorLandscapeRepository == null) {
                return;
            }
            authorLandscapeRepository.updateLandscape(item);
            return;
        }
        if (!Intrinsics.areEqual(category, "recent")) {
            throw new IllegalStateException("Not supported");
        }
        ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
        if (importedLandscapeRepository == null) {
            return;
        }
        importedLandscapeRepository.updateLandscape(item);
    }

    /**
     * Must run on the main thread. It rebuilds the category list from scratch on each call, but
     * entries from earlier calls stay in categoryMap until the same id overwrites them.
     */
    public final void loadItems() {
        ThreadAssert.assertMainThread();
        long startTime = System.currentTimeMillis();
        List arrayList = new ArrayList();
        for (String name : this.loadOrder) {
            LandscapeFilter landscapeFilter = this.repositories.get(name);
            if (landscapeFilter != null) {
                // Each filter receives the list built so far and returns the next one. The copy
                // into a fresh ArrayList keeps the published list mutable for addRecentCategory
                // and doFinish.
                arrayList = new ArrayList(landscapeFilter.filter(arrayList));
            }
            // The marker has no repository, so it is the only name handled here; it needs
            // setParams to have been called first.
            if (landscapeFilter == null && Intrinsics.areEqual(name, "create_landscape")) {
                LandscapeOrganizerParams landscapeOrganizerParams = this.landscapeOrganizerParams;
                if (landscapeOrganizerParams == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
                    throw null;
                }
                if (landscapeOrganizerParams.openEnabled) {
                    arrayList.add(new CategoryViewItem(name, "Create landscape from your photo"));
                }
            }
        }
        int size = arrayList.size() - 1;
        if (size >= 0) {
            int index = 0;
            while (true) {
                int nextIndex = index + 1;
                CategoryViewItem categoryViewItem = (CategoryViewItem) arrayList.get(index);
                // The banner entry is published but never indexed, so getCategory("banner") finds
                // nothing.
                if (!Intrinsics.areEqual("banner", categoryViewItem.id)) {
                    // Indexing happens before the reload check, so startReloadTask can find this
                    // category by id.
                    this.categoryMap.put(categoryViewItem.id, categoryViewItem);
                }
                // Reload categories that are loading, or the author category when one of its items is pending.
                boolean reload = categoryViewItem.isLoading;
                if (!reload) {
                    if (Intrinsics.areEqual("author", categoryViewItem.id)) {
                        Iterable<LandscapeItem> iterable = categoryViewItem.items;
                        Intrinsics.checkNotNullExpressionValue(iterable, "categoryViewItem.items");
                        Iterator<LandscapeItem> it = iterable.iterator();
                        LandscapeItem pendingItem;
                        while (true) {
                            if (!it.hasNext()) {
                                pendingItem = null;
                                break;
                            } else {
                                pendingItem = it.next();
                                if (pendingItem.isPending) {
                                    break;
                                }
                            }
                        }
                        if (pendingItem != null) {
                            reload = true;
                        }
                    }
                }
                if (reload) {
                    // This runs before setValue below, so on the first load reloadCategoryItems
                    // sees no published list and skips its re-publish step.
                    reloadCategoryItems(categoryViewItem.id);
                }
                if (nextIndex > size) {
                    break;
                } else {
                    index = nextIndex;
                }
            }
        }
        Logger.logDebug(this.tag, "loadItems: finished in " + (System.currentTimeMillis() - startTime) + " ms");
        // Published only after all reloads have been started. Their doFinish results come later as
        // itemEvents.
        this.categories.setValue(arrayList);
    }

    /**
     * The deleted items are used only for logging; the whole category is reloaded from its
     * repository.
     */
    public final void onLandscapesDeletedFromCategory(String category, List<? extends LandscapeItem> items) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(items, "items");
        Logger.logDebug(this.tag, "onLandscapesDeletedFromCategory: cat=" + category + ", count=" + items.size());
        reloadCategoryItems(category);
    }

    /**
     * Must run on the main thread. Random is refreshed synchronously and returns null; every other
     * category gets a reload task, or null when startReloadTask cannot find the category.
     */
    public final Task2 reloadCategoryItems(String category) {
        Intrinsics.checkNotNullParameter(category, "category");
        Logger.logDebug(this.tag, Intrinsics.stringPlus("reloadCategoryItems: ", category));
        ThreadAssert.assertMainThread();
        if (Intrinsics.areEqual("random", category)) {
            reloadRandomCategory();
            return null;
        }
        CategoryViewItem categoryViewItem = getCategory(category);
        // A missing recent category is created first so the task has a target. In the lite build
        // none is created, and startReloadTask then reports the missing category.
        if (categoryViewItem == null && Intrinsics.areEqual("recent", category)) {
            addRecentCategory();
        }
        // An empty category that is already published is switched to loading, and the list is sent
        // again so the UI can show that state before the task finishes.
        if (categoryViewItem != null && categoryViewItem.items.isEmpty() && this.categories.getValue() != null) {
            categoryViewItem.isLoading = true;
            List<CategoryViewItem> categories = this.categories.getValue();
            this.categories.setValue(categories);
        }
        return startReloadTask(category);
    }

    /**
     * Stores the params and pushes the relevant parts to each repository that exists. The location
     * repository is handled last and needs a non-null LocationInfo; a null one throws after the
     * other repositories have already been configured.
     */
    public final void setParams(LandscapeOrganizerParams landscapeOrganizerParams) {
        Intrinsics.checkNotNullParameter(landscapeOrganizerParams, "landscapeOrganizerParams");
        this.landscapeOrganizerParams = landscapeOrganizerParams;
        NativeLandscapeRepository nativeLandscapeRepository = (NativeLandscapeRepository) getRepository("NativeLandscapeRepository");
        if (nativeLandscapeRepository != null) {
            LandscapeOrganizerParams params = this.landscapeOrganizerParams;
            if (params == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
                throw null;
            }
            nativeLandscapeRepository.applyParams(params);
        }
        AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
        if (authorLandscapeRepository != null) {
            LandscapeOrganizerParams params = this.landscapeOrganizerParams;
            if (params == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
                throw null;
            }
            authorLandscapeRepository.setOrganizerParams(params);
        }
        ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
        if (importedLandscapeRepository != null) {
            LandscapeOrganizerParams params = this.landscapeOrganizerParams;
            if (params == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
                throw null;
            }
            importedLandscapeRepository.setOrganizerParams(params);
        }
        RandomLandscapeRepository randomLandscapeRepository = (RandomLandscapeRepository) getRepository("RandomLandscapeViewItemProvider");
        if (randomLandscapeRepository != null) {
            LandscapeOrganizerParams params = this.landscapeOrganizerParams;
            if (params == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
                throw null;
            }
            // The random repository counts as selected only when the selected id is exactly
            // "#random".
            randomLandscapeRepository.setRandomSelected(Intrinsics.areEqual("#random", params.getSelectedLandscapeId()));
        }
        LocationLandscapeRepository locationLandscapeRepository = (LocationLandscapeRepository) getRepository("LocationLandscapeRepository");
        if (locationLandscapeRepository == null) {
            return;
        }
        LandscapeOrganizerParams params = this.landscapeOrganizerParams;
        if (params == null) {
            Intrinsics.throwUninitializedPropertyAccessException("landscapeOrganizerParams");
            throw null;
        }
        LocationInfo locationInfo = params.getLocationInfo();
        if (locationInfo != null) {
            locationLandscapeRepository.setLocationInfo(locationInfo);
        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * The author repository is checked before the imported one, so a landscape known to both
     * reports author. Null means neither repository claims the id.
     */
    public final String findCategoryForLandscape(String landscapeId) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
        if (authorLandscapeRepository != null && authorLandscapeRepository.isAuthorLandscape(landscapeId)) {
            return "author";
        }
        ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
        if (importedLandscapeRepository != null && importedLandscapeRepository.isImported(landscapeId)) {
            return "recent";
        }
        Logger.logDebug(this.tag, Intrinsics.stringPlus("Could not find category for ", landscapeId));
        return null;
    }

    /**
     * Detaches this store's observers from the shared author and imported singletons and the
     * showcase results, then disposes the showcase and native repositories. Finally it removes
     * every listener from changes.
     */
    public final void dispose() {
        ShowcaseViewItemRepository showcaseViewItemRepository = (ShowcaseViewItemRepository) getRepository("showcaseRepo");
        if (showcaseViewItemRepository != null) {
            ObservableValue<Resource<List<CategoryViewItem>>> signal = showcaseViewItemRepository.getResults();
            if (signal != null) {
                signal.remove(this.showcaseObserver);
            }
        }
        if (showcaseViewItemRepository != null) {
            showcaseViewItemRepository.dispose();
        }
        AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
        if (authorLandscapeRepository != null) {
            EventFlow<LandscapeItemState> landscapeChanges = authorLandscapeRepository.getLandscapeChanges();
            if (landscapeChanges != null) {
                landscapeChanges.remove(this.authorObserver);
            }
        }
        ImportedLandscapeRepository importedLandscapeRepository = (ImportedLandscapeRepository) getRepository("ImportedLandscapeRepository");
        if (importedLandscapeRepository != null) {
            EventFlow<LandscapeItemState> landscapeChanges = importedLandscapeRepository.getLandscapeChanges();
            if (landscapeChanges != null) {
                landscapeChanges.remove(this.importedObserver);
            }
        }
        NativeLandscapeRepository nativeLandscapeRepository = (NativeLandscapeRepository) getRepository("NativeLandscapeRepository");
        if (nativeLandscapeRepository != null) {
            nativeLandscapeRepository.dispose();
        }
        this.changes.removeAll();
    }

    public final LiveData<CategoryState> getItemEvents() {
        return this.itemEvents;
    }

    /**
     * The random repository is always registered, even in lite, so the null check guards only
     * against a misregistration. The method returns null while there is no current random
     * landscape.
     */
    public final LandscapeItem getRandomItem() {
        Object repository = getRepository("RandomLandscapeViewItemProvider");
        if (repository == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String landscapeId = ((RandomLandscapeRepository) repository).getCurrentLandscapeId();
        if (landscapeId == null) {
            return null;
        }
        return createRandomItem(landscapeId);
    }

    public final LiveData<List<CategoryViewItem>> getCategories() {
        return this.categories;
    }

    /**
     * The category lookup used by startReloadTask, reloadCategoryItems and addRecentCategory; it
     * returns null for unknown ids.
     */
    public final synchronized CategoryViewItem getCategory(String category) {
        Intrinsics.checkNotNullParameter(category, "category");
        return this.categoryMap.get(category);
    }

    /**
     * Returns the live map itself, so callers see later changes.
     */
    public final Map<String, CategoryViewItem> getCategoryMap() {
        return this.categoryMap;
    }

    /**
     * Author items are looked up in the author repository, not in the category's items list. Other
     * categories are searched linearly, and the first matching id wins. An unknown category gives
     * null.
     */
    public final LandscapeItem findItem(String categoryId, String landscapeId) {
        Intrinsics.checkNotNullParameter(categoryId, "categoryId");
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        boolean isAuthor = Intrinsics.areEqual(categoryId, "author");
        Object found = null;
        if (!isAuthor) {
            CategoryViewItem categoryViewItem = this.categoryMap.get(categoryId);
            if (categoryViewItem == null) {
                return null;
            }
            Iterable<LandscapeItem> iterable = categoryViewItem.items;
            Intrinsics.checkNotNullExpressionValue(iterable, "categoryViewItem.items");
            Iterator<LandscapeItem> it = iterable.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                LandscapeItem next = it.next();
                if (Intrinsics.areEqual(next.landscapeId, landscapeId)) {
                    found = next;
                    break;
                }
            }
            return (LandscapeItem) found;
        }
        AuthorLandscapeRepository authorLandscapeRepository = (AuthorLandscapeRepository) getRepository("AuthorLandscapeRepository");
        if (authorLandscapeRepository != null) {
            found = authorLandscapeRepository.findLandscape(landscapeId);
        }
        return (LandscapeItem) found;
    }

    /**
     * Searches categories in published order and returns the first item that matches both the id
     * and the condition. It throws if the categories have never been published, and returns null
     * for an empty list.
     */
    public final LandscapeItem findItemByCondition(String landscapeId, Function1<? super LandscapeItem, Boolean> condition) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        Intrinsics.checkNotNullParameter(condition, "condition");
        List<CategoryViewItem> list = this.categories.getValue();
        if (list == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int size = list.size() - 1;
        if (size < 0) {
            return null;
        }
        int index = 0;
        while (true) {
            int nextIndex = index + 1;
            List<LandscapeItem> items = list.get(index).items;
            Intrinsics.checkNotNullExpressionValue(items, "categoryViewItem.items");
            LandscapeItem found = findInList(items, landscapeId, condition);
            if (found != null) {
                return found;
            }
            if (nextIndex > size) {
                return found;
            }
            index = nextIndex;
        }
    }

    /**
     * Throws if the showcase repository is missing. The constructor always registers it, so the
     * throw guards only against a misregistration.
     */
    public final ShowcaseViewItemRepository getShowcaseRepository() {
        Object repository = getRepository("showcaseRepo");
        if (repository != null) {
            return (ShowcaseViewItemRepository) repository;
        }
        throw new IllegalStateException("Required value was null.");
    }

    /**
     * False both before any showcase result exists and once the result has finished loading.
     */
    public final boolean isShowcaseLoading() {
        Resource<List<CategoryViewItem>> resource = null;
        ShowcaseViewItemRepository showcaseViewItemRepository = (ShowcaseViewItemRepository) getRepository("showcaseRepo");
        if (showcaseViewItemRepository != null) {
            ObservableValue<Resource<List<CategoryViewItem>>> signal = showcaseViewItemRepository.getResults();
            if (signal != null) {
                resource = signal.getValue();
            }
        }
        return resource != null && resource.isLoading();
    }

    /**
     * These static helpers give the nested observer and task classes access to this store's
     * private fields and methods; each one does nothing beyond that read or call.
     */
    public static final String access$getTag$p(LandscapeCategoryStore landscapeCategoryStore) {
        return landscapeCategoryStore.tag;
    }

    public static final MutableLiveData access$getItemEvents$p(LandscapeCategoryStore landscapeCategoryStore) {
        return landscapeCategoryStore.itemEvents;
    }

    public static final MutableLiveData access$getCategories$p(LandscapeCategoryStore landscapeCategoryStore) {
        return landscapeCategoryStore.categories;
    }

    public static final Map access$getCategoryMap$p(LandscapeCategoryStore landscapeCategoryStore) {
        return landscapeCategoryStore.categoryMap;
    }

    public static final void access$setShowcaseCategories(LandscapeCategoryStore landscapeCategoryStore, List list) {
        landscapeCategoryStore.setShowcaseCategories(list);
    }

    public static final List access$loadCategoryItems(LandscapeCategoryStore landscapeCategoryStore, String str) {
        return landscapeCategoryStore.loadCategoryItems(str);
    }

    public static final void access$updateCategoryViewItem(LandscapeCategoryStore landscapeCategoryStore, CategoryViewItem categoryViewItem) {
        landscapeCategoryStore.updateCategoryViewItem(categoryViewItem);
    }

    public static final void access$notifyNativeItemChanged(LandscapeCategoryStore landscapeCategoryStore, LandscapeItemState landscapeItemState) {
        landscapeCategoryStore.notifyNativeItemChanged(landscapeItemState);
    }
}
