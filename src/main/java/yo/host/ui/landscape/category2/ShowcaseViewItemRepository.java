/*
 * Turns the showcase model from the showcase repository into a list of category view items, each
 * holding its landscape items, with ad banner entries mixed in, and publishes it as a Resource in
 * an observable value. loadMore marks the result as loading and then gets the model in one of
 * three ways: it waits for a showcase load already running, uses a model already in memory, or
 * reads the database first. It then runs PrepareResultsTask, which builds and sorts the categories
 * off the main thread. On finish the task refreshes each landscape's new flag and publishes
 * success. A change in the license state runs loadMore again. dispose detaches the license
 * listener and the observable.
 */
package yo.host.ui.landscape.category2;

import yo.host.ui.landscape.filter.LandscapeFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import lib.android.AppFlags;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.CallbackAdapter;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.task.ResultTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.locale.ErrorStrings;

import app.landscape.region.LandscapeUrls;
import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ServerGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo;

public final class ShowcaseViewItemRepository implements LandscapeFilter {
    public static final Companion Companion = new Companion(null);
    /**
     * Starts empty. loadMore moves it to loading, and it leaves that state only through
     * PrepareResultsTask.doFinish (success) or onUpdateTaskFinished (error). While it is loading,
     * further loadMore calls are ignored.
     */
    private final ObservableValue<Resource<List<CategoryViewItem>>> results = new ObservableValue<>(Resource.Companion.empty());
    /**
     * Read once here and then only updated by onLicenseChange. When true, every landscape item
     * built by createCategoryViewItem is left unlocked.
     */
    private boolean licensed = Host.getInstance().getModel().getUnlimitedAccessManager().isLicensed();
    private final LibEventListener<Object> licenseListener = CallbackAdapter.adapt(new Function1() {
        public Object invoke(Object value) {
            ShowcaseViewItemRepository.this.onLicenseChange();
            return Unit.INSTANCE;
        }
    });
    /**
     * The last published category list. PrepareResultsTask.doFinish replaces it, and
     * onUpdateTaskFinished clears it before a rebuild.
     */
    private List<CategoryViewItem> items;

    public ShowcaseViewItemRepository() {
        super();
        this.items = new ArrayList<>();
        // The listener stays registered until dispose is called, so license changes keep
        // triggering reloads for the life of this object.
        Host.getInstance().getModel().getUnlimitedAccessManager().onChange.add(this.licenseListener);
    }

    /**
     * Inserts banner entries into the given list in place and returns that same list. The second
     * check runs after the first insert has already grown the list. For example, three categories
     * [c0,c1,c2] become [c0,B1,c1,c2], which has size 4, and then [c0,B1,c1,B2,c2]. Two categories
     * end as [c0,B1,c1], with no second banner.
     */
    private final List<CategoryViewItem> addBanners(List<CategoryViewItem> items) {
        UnlimitedAccessManager unlim = Host.getInstance().getModel().getUnlimitedAccessManager();
        if (unlim.isAdsAllowed() && !unlim.isAdFree() && PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
            if (!AppFlags.disableAds) {
                if (items.size() > 0) {
                    items.add(1, this.createBannerItem("ca-app-pub-0000000000000000/0000000001"));
                }

                if (items.size() > 3) {
                    CategoryViewItem banner = this.createBannerItem("ca-app-pub-0000000000000000/0000000002");
                    items.add(items.size() - 1, banner);
                }
            }
        }

        return items;
    }

    /**
     * Builds one category from a group model. The category is always flagged premium, and it is
     * locked when the server marks the group premium. Its landscape items are then built from the
     * server's landscape list in server order.
     */
    private final CategoryViewItem createCategoryViewItem(GroupModel groupModel) {
        String groupId = String.valueOf(groupModel.getGroupId());
        ServerGroupModel serverGroup = groupModel.getServerModel();
        LocalGroupModel localGroup = groupModel.getLocalModel();
        CategoryViewItem vitem = new CategoryViewItem(groupId, ErrorStrings.get(serverGroup.name));
        vitem.premium = true;
        vitem.locked = serverGroup.isPremium();
        // Age in milliseconds since the local timestamp. A group counts as new only if that age is
        // under the threshold and the local model still flags it new. Only then is the age stored
        // as the item's timestamp.
        long age = System.currentTimeMillis() - localGroup.getTimestamp();
        boolean isNew = age < this.getNewThresholdMillis() && localGroup.isNew;
        vitem.isNew = isNew;
        if (isNew) {
            vitem.timestamp = age;
        }

        List<LandscapeItem> items = new ArrayList<>();
        boolean usingTestServerUrl = ServerUrlPrefs.isUsingTestServerUrl();
        int n = serverGroup.landscapes.size();

        for (int index = 0; index < n; ++index) {
            ShowcaseLandscapeModel landscapeModel = serverGroup.landscapes.get(index);
            LandscapeItem item = Companion.createLandscapeItem(groupId, landscapeModel);
            // A landscape without its own premium flag inherits the group's
            Boolean it = landscapeModel.isPremium();
            boolean premium = it != null ? it : vitem.locked;

            item.premium = premium;
            // The first landscape of every group is always free. The test server URL or an active
            // license unlocks all of them, whatever flag they inherited above.
            if (index == 0 || usingTestServerUrl || this.licensed) {
                item.premium = false;
            }

            items.add(item);
        }

        vitem.items = items;
        vitem.highlighted = groupId.equals("13");
        return vitem;
    }

    /**
     * Banners are categories with id "banner". The ad unit id is carried in imageUrl, and filter
     * uses that id to drop old banners before adding them again.
     */
    private final CategoryViewItem createBannerItem(String adUnitId) {
        CategoryViewItem vitem = new CategoryViewItem("banner", "");
        vitem.imageUrl = adUnitId;
        return vitem;
    }

    private final Task2 createPrepareResultsTask() {
        ShowcaseViewItemRepository.PrepareResultsTask prepareResultsTask = this.new PrepareResultsTask();
        return prepareResultsTask;
    }

    /**
     * Reloads only when the license state actually flips. Repeated change events with the same
     * state do nothing.
     */
    private final void onLicenseChange() {
        Logger.logDebug("ShowcaseViewItemRepository", "onLicenseChange");
        boolean licensed = Host.getInstance().getModel().getUnlimitedAccessManager().isLicensed();
        if (licensed != this.licensed) {
            this.licensed = licensed;
            this.loadMore();
        }
    }

    /**
     * Runs after a showcase load from the repository. If the model did not load, the result
     * becomes an error with no data. Otherwise the old items are dropped and a fresh
     * PrepareResultsTask rebuilds them.
     */
    private final void onUpdateTaskFinished() {
        boolean loaded = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel().isLoaded();
        Logger.logDebug("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=" + loaded);
        if (loaded) {
            this.items.clear();
        }
        if (!loaded) {
            this.results.setValue(Resource.Companion.error(null));
            return;
        }
        this.createPrepareResultsTask().start();
    }

    /**
     * Must run off the main thread. Each category gets its position in the model as sortOrder
     * before sorting, so the comparator can keep server order among categories with the same new
     * state. Banners are added after sorting so their positions stay fixed.
     */
    private final List<CategoryViewItem> prepareResults() {
        ThreadAssert.assertBackgroundThread();
        long startMs = System.currentTimeMillis();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        List<CategoryViewItem> list = new ArrayList<>(showcaseModel.getGroups().size());
        int n = showcaseModel.getGroups().size();
        for (int i = 0; i < n; ++i) {
            CategoryViewItem vitem = this.createCategoryViewItem((GroupModel) showcaseModel.getGroups().get(i));
            vitem.sortOrder = i;
            list.add(vitem);
        }
        CollectionsKt.sortWith(list, ShowcaseViewItemRepository::compareCategories);
        List<CategoryViewItem> result = this.addBanners(list);
        Logger.log("ShowcaseViewItemRepository",
                "prepareResults: finished in " + (System.currentTimeMillis() - startMs) + " ms");
        return result;
    }

    // New categories first, otherwise the original order
    private static final int compareCategories(CategoryViewItem first, CategoryViewItem second) {
        boolean firstNew = first.isNew;
        // Subtracting sortOrder is fine here because the values are small list indexes starting at
        // 0.
        return firstNew && !second.isNew ? -1 : !firstNew && second.isNew ? 1 : first.sortOrder - second.sortOrder;
    }

    /**
     * Runs on the main thread after the background build. It reads LandscapeInfoCollection, which
     * the background step does not touch.
     */
    private final void updateCategoryLandscapes(List<CategoryViewItem> list) {
        ThreadAssert.assertMainThread();
        long startMs = PlatformKt.currentTimeMillis();
        for (CategoryViewItem categoryViewItem : list) {
            for (LandscapeItem item : categoryViewItem.items) {
                LandscapeInfo info = LandscapeInfoCollection.get(item.landscapeId);
                // A landscape can only be marked new inside a category that is not itself new. It
                // also needs known info whose timestamp is within the threshold. For example, info
                // 3 days old in a non-new category passes, and the final flag then comes from
                // info.isNew().
                boolean isNew = !categoryViewItem.isNew && info != null
                        && System.currentTimeMillis() - info.getTimestamp() < this.getNewThresholdMillis();
                item.isNew = isNew;
                if (isNew && info != null) {
                    item.isNew = info.isNew();
                }
            }
        }
        Logger.log("ShowcaseViewItemRepository",
                "updateCategoryLandscapes: finished in " + (System.currentTimeMillis() - startMs) + " ms");
    }

    // 14 days
    private final long getNewThresholdMillis() {
        return 1209600000L;
    }

    /**
     * Appends the current result to the caller's list and returns that same list. Stored banners
     * are skipped and addBanners inserts fresh ones, so a list passed in empty gets the same
     * banner layout. When there is no data, a success state starts loadMore and leaves the list
     * unchanged.
     */
    @Override
    public List<CategoryViewItem> filter(List<CategoryViewItem> list) {
        Resource<List<CategoryViewItem>> resource = this.results.getValue();
        if (resource.hasData()) {
            List<CategoryViewItem> data = resource.getData();
            if (data != null) {
                int n = data.size();

                for (int i = 0; i < n; ++i) {
                    if (!"banner".equals(data.get(i).id)) {
                        list.add(data.get(i));
                    }
                }

                this.addBanners(list);
            }
        } else {
            if (resource.isSuccess()) {
                this.loadMore();
            }

        }
        return list;
    }

    /**
     * Call this when the repository is no longer used. Otherwise the license listener keeps this
     * object reachable and can still start loads.
     */
    public final void dispose() {
        Host.getInstance().getModel().getUnlimitedAccessManager().onChange.remove(this.licenseListener);
        this.results.dispose();
    }

    public final ObservableValue<Resource<List<CategoryViewItem>>> getResults() {
        return this.results;
    }

    /**
     * Must be called on the main thread. Setting loading before any work acts as the guard against
     * overlapping loads.
     */
    public final void loadMore() {
        Logger.logDebug("ShowcaseViewItemRepository", "loadMore:");
        ThreadAssert.assertMainThread();
        boolean loading = this.results.getValue().isLoading();
        if (loading) {
            Logger.logDebug("ShowcaseViewItemRepository", "loadMore: Already loading");
        } else {
            this.results.setValue(Resource.Companion.loading());
            LandscapeShowcaseRepository repository = YoRepository.INSTANCE.getShowcaseRepository();
            // Fails fast with an IllegalStateException if the showcase repository is absent.
            if (repository == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // A load is already in progress, so the callback only waits for it once and then
            // rebuilds through onUpdateTaskFinished.
            boolean showcaseLoading = repository.isShowcaseLoading();
            if (showcaseLoading) {
                Logger.logDebug("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
                Function1 updateCallback = new Function1() {
                    public Object invoke(Object value) {
                        this.invoke((Task2) value);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Task2 it) {
                        ShowcaseViewItemRepository.this.onUpdateTaskFinished();
                    }
                };
                repository.onShowcaseLoadFinished.once(updateCallback);
            } else {
                // The model is already in memory, so results are published from it right away.
                // When that task finishes, a fresh showcase load is requested, but this path
                // registers no callback for its outcome.
                boolean loaded = repository.getShowcaseModel().isLoaded();
                if (loaded) {
                    Logger.logDebug("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
                    Task2 task = this.createPrepareResultsTask();
                    Function1 updateCallback = new Function1() {
                        public Object invoke(Object value) {
                            this.invoke((LibEvent) value);
                            return Unit.INSTANCE;
                        }

                        public final void invoke(LibEvent it) {
                            repository.requestLoadShowcaseTask();
                        }
                    };
                    LibEventListener prepareCallback = CallbackAdapter.adapt(updateCallback);
                    // addOnce registers the callback before start, so the finish signal cannot
                    // fire before anything is listening.
                    task.onFinishSignal.addOnce(prepareCallback);
                    task.start();
                } else {
                    Logger.logDebug("ShowcaseViewItemRepository", "loadMore: loading showcase from DB");
                    // The read is started before the once listener is attached. This relies on the
                    // read finishing after this method returns.
                    repository.readShowcaseDatabase();
                    Function1 readCallback = new Function1() {
                        public Object invoke(Object value) {
                            this.invoke((Task2) value);
                            return Unit.INSTANCE;
                        }

                        public final void invoke(Task2 it) {
                            // The database read has finished. If it produced a model, that cached
                            // model is shown first. After that, the server load is requested and
                            // its completion triggers a second rebuild through
                            // onUpdateTaskFinished.
                            boolean loaded = repository.getShowcaseModel().isLoaded();
                            if (loaded) {
                                Logger.logDebug("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
                                Task2 task = createPrepareResultsTask();
                                Function1 updateCallback = new Function1() {
                                    public Object invoke(Object value) {
                                        this.invoke((LibEvent) value);
                                        return Unit.INSTANCE;
                                    }

                                    public final void invoke(LibEvent it) {
                                        repository.requestLoadShowcaseTask();
                                        Function1 updateCallback = new Function1() {
                                            public Object invoke(Object value) {
                                                this.invoke((Task2) value);
                                                return Unit.INSTANCE;
                                            }

                                            public final void invoke(Task2 it) {
                                                ShowcaseViewItemRepository.this.onUpdateTaskFinished();
                                            }
                                        };
                                        repository.onShowcaseLoadFinished.once(updateCallback);
                                    }
                                };
                                LibEventListener prepareCallback = CallbackAdapter.adapt(updateCallback);
                                task.onFinishSignal.addOnce(prepareCallback);
                                task.start();
                            } else {
                                Logger.logDebug("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
                                // Nothing usable came from the database, so the result stays
                                // loading until the requested showcase load finishes.
                                repository.requestLoadShowcaseTask();
                                Function1 updateCallback = new Function1() {
                                    public Object invoke(Object value) {
                                        this.invoke((Task2) value);
                                        return Unit.INSTANCE;
                                    }

                                    public final void invoke(Task2 it) {
                                        ShowcaseViewItemRepository.this.onUpdateTaskFinished();
                                    }
                                };
                                repository.onShowcaseLoadFinished.once(updateCallback);
                            }
                        }
                    };
                    repository.onReadShowcaseFinished.once(readCallback);
                }
            }
        }
    }

    /**
     * Stores a category's new state back into its group's local model and sets isNotified, then
     * writes the group asynchronously. The id must parse as an int group id. A banner id such as
     * "banner" ends in the caught NumberFormatException, and nothing is written.
     */
    public final void onCategoryChanged(CategoryViewItem item) {
        ThreadAssert.assertMainThread();
        ShowcaseModel model = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();

        try {
            int groupId = Integer.parseInt(item.id);
            Iterator<GroupModel> iterator = model.getGroups().iterator();

            while (true) {
                GroupModel found;
                if (iterator.hasNext()) {
                    GroupModel group = iterator.next();
                    // The loop stops at the first group with a matching id. If no group matches,
                    // found is null and nothing is written.
                    if (group.getGroupId() != groupId) {
                        continue;
                    }

                    found = group;
                } else {
                    found = null;
                }

                if (found != null) {
                    LocalGroupModel localModel = found.getLocalModel();
                    localModel.isNew = item.isNew;
                    found.getLocalModel().isNotified = true;
                    YoRepository.INSTANCE.getShowcaseRepository().writeGroupAsync(found);
                }
                break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds a landscape item in the given category. The web and thumbnail URLs are derived
         * from the numeric landscape id. The item starts unselected, and its premium and new flags
         * are set later by the caller and by updateCategoryLandscapes.
         */
        public final LandscapeItem createLandscapeItem(String category, ShowcaseLandscapeModel landscapeModel) {
            String landscapeId = String.valueOf(landscapeModel.id);
            String landscapeUrl = LandscapeUrls.getLandscapeWebUrl(landscapeId);
            LandscapeItem item = new LandscapeItem(category, landscapeUrl);
            item.shortId = landscapeId;
            item.title = landscapeModel.getName();
            item.selected = false;
            item.thumbnailUrl = LandscapeUrls.getThumbnailUrl(landscapeId);
            item.downloads = landscapeModel.getDownloads();
            // This is a case-insensitive string comparison, unlike the exact equals used for the
            // category's own highlighted flag.
            item.highlighted = StringsKt.equals("13", category, true);
            item.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT);
            return item;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    /**
     * doRun fills the result off the main thread through prepareResults, which asserts a
     * background thread. doFinish then refreshes per-landscape flags, which asserts the main
     * thread, and publishes the result.
     */
    private final class PrepareResultsTask extends ResultTask<List<CategoryViewItem>> {

        private final List<CategoryViewItem> result = new ArrayList<>();

        @Override
        protected void doFinish(TaskEvent event) {
            ShowcaseViewItemRepository.this.updateCategoryLandscapes(this.getResult());
            // The logged count is the size of the previous list, because items is replaced only on
            // the next line.
            Logger.logDebug("ShowcaseViewItemRepository", "createPrepareResultsTask: finished. Item count " + ShowcaseViewItemRepository.this.items.size());
            // The task's own result list becomes the shared items, so this task must not run again
            // after finishing.
            ShowcaseViewItemRepository.this.items = this.getResult();
            ShowcaseViewItemRepository.this.getResults().setValue(Resource.Companion.success(ShowcaseViewItemRepository.this.items));
        }

        @Override
        public List<CategoryViewItem> getResult() {
            return this.result;
        }

        @Override
        public void doRun() {
            // The clear makes doRun replace its previous contents instead of appending to them.
            this.getResult().clear();
            this.getResult().addAll(ShowcaseViewItemRepository.this.prepareResults());
        }
    }
}
