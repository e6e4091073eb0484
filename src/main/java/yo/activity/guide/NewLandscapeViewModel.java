/*
 * Builds the category list for the new-landscapes screen from the showcase catalog and records
 * which groups and landscapes it surfaced. loadItems publishes the list through landscapeItems,
 * reading the catalog first if it is not yet loaded. composeItemList fills a PendingItems set.
 * onGuideFinish then flushes that set, marking entries notified and persisting the groups, but
 * only when the guide was not cancelled. selectedItem carries the user's pick to
 * NewLandscapesGuide.
 */
package yo.activity.guide;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

import rs.lib.mp.Logger;
import lib.android.Platform;
import rs.lib.mp.Callback;

import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.ErrorStrings;

import yo.host.prefs.HostPrefs;
import yo.host.ui.landscape.category2.ShowcaseViewItemRepository;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public final class NewLandscapeViewModel extends ViewModel {
	/**
	 * Holds the Factory instance that composeItemList passes to the static createCategory.
	 */
	public static final Factory companion = new Factory();
	/**
	 * Stays null until loadItems has composed the list. An empty list means nothing new was found.
	 */
	public final ObservableValue<List<CategoryViewItem>> landscapeItems = new ObservableValue<List<CategoryViewItem>>((List<CategoryViewItem>) null);
	public final ObservableValue<LandscapeItem> selectedItem = new ObservableValue<LandscapeItem>((LandscapeItem) null);
	/**
	 * Stays null until composeItemList finds something, and is cleared again by flushPending.
	 */
	private NewLandscapeViewModel.PendingItems pendingItems;

	/**
	 * Dedupes against every landscape already pending, not just newItems. A landscape reached
	 * through two groups is therefore added only once.
	 */
	private static final void addUniqueItem(NewLandscapeViewModel.PendingItems itemsToUpdate,
			List newItems,
			LandscapeItem landscapeItem) {
		if (itemsToUpdate.getLandscapes().contains(landscapeItem)) {
			return;
		}

		newItems.add(landscapeItem);
		itemsToUpdate.getLandscapes().add(landscapeItem);
	}

	/**
	 * Reports, through the callback, each landscape in the group whose LandscapeInfo is new and
	 * not yet notified. Landscapes without a known info entry are skipped.
	 */
	private final void collectNewLandscapes(GroupModel groupModel, final ItemCallback callback) {
		int count = groupModel.getServerModel().landscapes.size();

		for (int i = 0; i < count; i++) {
			ShowcaseLandscapeModel serverModel = groupModel.getServerModel().landscapes.get(i);
			String landscapeId = Integer.toString(serverModel.id);
			// Server ids are numeric, and the info collection is keyed by the full id form.
			String fullId = common.server.landscape.api.id.LandscapeIdUtil.toFullId(landscapeId);
			LandscapeInfo info = LandscapeInfoCollection.get(fullId);
			if (info != null && info.isNew() && !info.isNotified()) {
				callback.call(
						ShowcaseViewItemRepository.Companion.createLandscapeItem("newww", serverModel));
			}
		}
	}

	/**
	 * Marks the given groups notified, then saves the whole showcase model asynchronously.
	 */
	private final void markGroupsNotified(List<GroupModel> list) {
		if (list.isEmpty()) {
			return;
		}

		long startTime = System.currentTimeMillis();
		LandscapeShowcaseRepository repo = YoRepository.INSTANCE.getShowcaseRepository();
		ShowcaseModel data = repo.getShowcaseModel();
		int count = list.size();

		for (int i = 0; i < count; i++) {
			GroupModel group = list.get(i);
			// A linear search by group id through the current catalog. A pending group missing
			// from the current catalog ends with index -1 and is left unmarked.
			Iterator iterator = data.getGroups().iterator();

			int index = 0;
			while (true) {
				if (!iterator.hasNext()) {
					index = -1;
					break;
				}

				if (((GroupModel)iterator.next()).getGroupId() == group.getGroupId()) {
					break;
				}

				index++;
			}

			if (index != -1) {
				LocalGroupModel local = group.getLocalModel();
				local.isNotified = true;
			}
		}

		Logger.logTagged("NewLandscapeViewModel", "updateGroups: items %d in %d ms", list.size(), (System.currentTimeMillis() - startTime));
		repo.writeAsync();
	}

	/**
	 * Notification flags are applied per landscape through LandscapeInfo, separately from the
	 * group flags that the showcase repository persists.
	 */
	private final void markLandscapesNotified(List<? extends LandscapeItem> list) {
		if (list.isEmpty()) {
			return;
		}

		long startTime = System.currentTimeMillis();
		int count = list.size();

		for (int i = 0; i < count; i++) {
			LandscapeItem item = list.get(i);
			LandscapeInfo info = LandscapeInfoCollection.get(item.landscapeId);
			if (info == null) {
				continue;
			}

			info.setNotified(true);
			info.apply();
		}

		Logger.logTagged("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", list.size(), (System.currentTimeMillis() - startTime));
	}

	/**
	 * Flushes at most once per composed list, because pendingItems is nulled afterwards.
	 */
	private final void flushPending() {
		PendingItems pendingItems = this.pendingItems;
		if (pendingItems != null) {
			markLandscapesNotified(pendingItems.getLandscapes());
			markGroupsNotified(pendingItems.getGroups());
			this.pendingItems = null;
		}
	}

	/**
	 * Gives each new, unnotified, non-empty group its own category. Groups that do not qualify
	 * contribute only their individually new landscapes to a shared "newww" category placed first.
	 */
	public final List<CategoryViewItem> composeItemList() {
		long startTime = System.currentTimeMillis();
		List<CategoryViewItem> categories = new ArrayList<CategoryViewItem>();
		String newCategoryTitle = ErrorStrings.get("Landscapes");
		String newWorldDefaultCategoryId = "newww";
		CategoryViewItem newCategory = new CategoryViewItem(newWorldDefaultCategoryId, newCategoryTitle);
		newCategory.items = new ArrayList();

		LandscapeShowcaseRepository showcaseRepository = YoRepository.INSTANCE.getShowcaseRepository();
		ShowcaseModel catalog = showcaseRepository.getShowcaseModel();
		PendingItems pendingItems = new PendingItems();
		Logger.logTagged("NewLandscapeViewModel", "composeItemList: processing %d groups", catalog.getGroups().size());

		int count = catalog.getGroups().size();
		for (int i = 0; i < count; i++) {
			GroupModel groupModel = catalog.getGroups().get(i);
			LocalGroupModel local = groupModel.getLocalModel();
			String groupId = Long.toString(groupModel.getGroupId());
			// A new group with an empty landscape list falls through to the else branch, where it
			// contributes no landscapes.
			if (local.isNew && !local.isNotified && !groupModel.getServerModel().landscapes.isEmpty()) {
				String title = ErrorStrings.get(groupModel.getServerModel().name);
				CategoryViewItem category = new CategoryViewItem(groupId, title);
				category.items = Factory.createCategory(companion, groupId, (List<ShowcaseLandscapeModel>)(groupModel.getServerModel().landscapes));
				categories.add(category);
				pendingItems.getGroups().add(groupModel);
			} else {
				// check for new landscapes outside of new groups
				List<LandscapeItem> newLandscapes = new ArrayList<LandscapeItem>();
				// The shared pendingItems dedupes landscapes across groups while they are
				// collected.
				collectNewLandscapes(groupModel, item -> NewLandscapeViewModel.addUniqueItem(pendingItems, newLandscapes, item));
				if (!newLandscapes.isEmpty()) {
					newCategory.items.addAll(newLandscapes);
				}
			}
		}

		if (!newCategory.items.isEmpty()) {
			// For example, with one new group G and two loose new landscapes, the result is
			// ["newww" (2 items), G].
			categories.add(0, newCategory);
		}

		Logger.logTagged("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d", (System.currentTimeMillis() - startTime), newCategory.items.size(), categories.size());
		// An empty result leaves any earlier pending set in place.
		if (!pendingItems.isEmpty()) {
			// mark these later on guide finish (see flushPending)
			this.pendingItems = pendingItems;
		}

		return categories;
	}

	/**
	 * Prefers the first item of the first real group over the shared "newww" bucket. For ["newww",
	 * G] it returns G's first id, and for ["newww"] alone it returns the first new landscape.
	 */
	public final String findDefaultLandscapeId() {
		List<CategoryViewItem> categories = this.landscapeItems.getValue();
		if (categories == null || categories.isEmpty()) {
			return null;
		}
		CategoryViewItem category = categories.get(0);
		boolean isNew = "newww".equals(category.id) && categories.size() != 1;
		return isNew ? categories.get(1).items.get(0).landscapeId : category.items.get(0).landscapeId;
	}

	/**
	 * Publishes synchronously when the catalog is already in memory. Otherwise it publishes from
	 * the read-finished event.
	 */
	public final void loadItems() {
		LandscapeShowcaseRepository showcaseRepository = YoRepository.INSTANCE.getShowcaseRepository();
		ShowcaseModel catalog = showcaseRepository.getShowcaseModel();

		if (catalog.isLoaded()) {
			// already loaded
			this.landscapeItems.setValue(composeItemList());
			return;
		}

		showcaseRepository.readShowcaseDatabase();
		showcaseRepository.onReadShowcaseFinished.add(event -> {
			NewLandscapeViewModel.this.landscapeItems.setValue(NewLandscapeViewModel.this.composeItemList());
			return Unit.INSTANCE;
		});
	}

	/**
	 * Must be called on the main thread. A cancelled guide leaves both the notification preference
	 * and the pending flags untouched, so the same items appear next time.
	 */
	public final void onGuideFinish(boolean cancelled) {
		Logger.logTagged("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", cancelled);
		Platform.getCurrent().mainThread.checkThread();
		if (cancelled) {
			return;
		}

		// once the guide is finished, set notification as handled
		HostPrefs.setBoolean("new_landscapes_notification_pending", false);
		flushPending();
	}


	public final void selectItem(LandscapeItem item) {
		this.selectedItem.setValue(item);
	}


	/**
	 * Collects what composeItemList surfaced, so it can be marked notified only after the guide
	 * completes.
	 */
	private static final class PendingItems {
		private List<LandscapeItem> landscapes = new ArrayList();
		private List<GroupModel> groups = new ArrayList();

		public final List<GroupModel> getGroups() {
			return this.groups;
		}

		public final List<LandscapeItem> getLandscapes() {
			return this.landscapes;
		}

		public final boolean isEmpty() {
			return this.landscapes.isEmpty() && this.groups.isEmpty();
		}

	}

	public static final class Factory {
		private Factory() {
		}

		/**
		 * Turns each server landscape model into a LandscapeItem tagged with the group id as its
		 * category.
		 */
		public static final List createCategory(Factory factory, String groupId, List list) {
			return factory.buildItems(groupId, list);
		}

		private final List<LandscapeItem> buildItems(String groupId, List<ShowcaseLandscapeModel> list) {
			List<LandscapeItem> items = new ArrayList<LandscapeItem>();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				ShowcaseLandscapeModel model = list.get(i);
				LandscapeItem it = ShowcaseViewItemRepository.Companion.createLandscapeItem(groupId, model);
				items.add(it);
			}

			return items;
		}
	}

	/**
	 * Receives each landscape item collectNewLandscapes reports.
	 */
	private interface ItemCallback {
		void call(LandscapeItem item);
	}
}
