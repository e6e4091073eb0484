package yo.host.ui.landscape.storage;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.ErrorStrings;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.cover.LandscapeShareIntents;
import yo.host.ui.landscape.menu.action.ActionModeState;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.AlertMessage;
import yo.host.ui.landscape.organizer.model.LandscapeItemState;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * Multi-selection of landscape items (action mode): a long press starts it, taps toggle items,
 * and the action mode offers the actions the selection allows. Selected items are marked
 * activated; every mark change is sent as a flagged item state, every deleted item as a removed
 * one. Action ids are those of ActionModeState; requests go out as activity requests (1 card,
 * 6 share) or through the edit controller (7 photo editor).
 */
public final class LandscapeItemsController {
    public static final int ACTION_PROPERTIES = 1;
    public static final int ACTION_SHARE = 16;
    public static final int ACTION_COMMENTS = 256;
    public static final int ACTION_DELETE = 4096;
    public static final int ACTION_CROP = 65536;
    public static final int ACTION_HORIZON_LEVEL = 1048576;
    public static final int ACTION_SKY_EDGE = 16777216;
    public static final int ACTION_ERASE_SKY = 268435456;

    /** Flagged (mark changed) and removed (deleted) items. */
    public final EventFlow<LandscapeItemState> onItemChange = new EventFlow<>(false);
    public final EventFlow<Boolean> onLoadingChange = new EventFlow<>(false);
    public final EventFlow<ActivityRequest> onActivityRequest = new EventFlow<>(false);
    /** The items a delete took out of their category. */
    public final EventFlow<List<LandscapeItem>> onItemListChange = new EventFlow<>(false);
    private final EventFlow<AlertMessage> onAlert = new EventFlow<>(false);
    private final ObservableValue<ActionModeState> actionModeState = new ObservableValue<>(new ActionModeState(false));
    private final CategoryController categoryController = new CategoryController();
    /** Selected items in selection order, each with its list position. */
    private final List<LandscapeItemState> selection = new ArrayList<>();
    private Map<String, CategoryViewItem> categoryItems = new LinkedHashMap<>();
    private EditLandscapeController editController;
    /** The alert waiting for an answer; resetSelection runs its agree callback. */
    private AlertMessage pendingAlert;

    public final ObservableValue<ActionModeState> getActionModeState() {
        return this.actionModeState;
    }

    public final EventFlow<AlertMessage> getOnAlert() {
        return this.onAlert;
    }

    public final CategoryController getCategoryController() {
        return this.categoryController;
    }

    public final void setEditController(EditLandscapeController editController) {
        this.editController = editController;
    }

    /**
     * Categories by id; deleted items are taken out of their category's list.
     */
    public final void setCategoryItems(Map<String, CategoryViewItem> categoryItems) {
        this.categoryItems = new LinkedHashMap<>(categoryItems);
    }

    /**
     * Starts the action mode with this item selected. Does nothing while the mode is on.
     */
    public final void startSelection(int index, LandscapeItem item) {
        Logger.logDebug("LandscapeItemsController", "startSelection: " + index + ", " + item.landscapeId);
        if (this.actionModeState.getValue().started) {
            return;
        }
        select(index, item);
        updateActionModeState();
    }

    /**
     * Selects or unselects the item; unselecting the last one ends the action mode.
     */
    public final void toggleItemSelection(int index, LandscapeItem item) {
        LandscapeItemState state = findSelected(item);
        if (state != null) {
            this.selection.remove(state);
            item.activated = false;
            this.onItemChange.dispatch(LandscapeItemState.createFlagged(index, item));
        } else {
            select(index, item);
        }
        if (this.selection.isEmpty()) {
            cancelActionMode();
            return;
        }
        updateActionModeState();
    }

    /**
     * Unmarks every selected item and ends the action mode.
     */
    public final void cancelActionMode() {
        List<LandscapeItemState> selected = new ArrayList<>(this.selection);
        this.selection.clear();
        this.pendingAlert = null;
        for (LandscapeItemState state : selected) {
            state.item.activated = false;
            this.onItemChange.dispatch(LandscapeItemState.createFlagged(state.index, state.item));
        }
        if (this.actionModeState.getValue().started) {
            this.actionModeState.setValue(new ActionModeState(false));
        }
    }

    /**
     * The "yes" answer to the current alert: runs its agree callback (the delete), then ends the
     * action mode.
     */
    public final void resetSelection() {
        AlertMessage alert = this.pendingAlert;
        this.pendingAlert = null;
        if (alert != null && alert.agreeCallback != null) {
            alert.agreeCallback.invoke();
        }
        cancelActionMode();
    }

    public final void dispose() {
        this.onItemChange.removeAll();
        this.onLoadingChange.removeAll();
        this.onActivityRequest.removeAll();
        this.onItemListChange.removeAll();
        this.onAlert.removeAll();
        this.actionModeState.removeAll();
        this.selection.clear();
        this.pendingAlert = null;
        this.editController = null;
    }

    private final void select(int index, LandscapeItem item) {
        item.activated = true;
        this.selection.add(new LandscapeItemState(index, item, true, false));
        this.onItemChange.dispatch(LandscapeItemState.createFlagged(index, item));
    }

    private final LandscapeItemState findSelected(LandscapeItem item) {
        for (LandscapeItemState state : this.selection) {
            if (state.item == item || state.item.landscapeId.equals(item.landscapeId)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Delete needs every selected item removable; the other actions need a single item: share a
     * landscape stored on the device, comments of a server landscape, the editor screens of an
     * editable (photo) landscape.
     */
    private final void updateActionModeState() {
        int flags = 0;
        boolean removable = true;
        for (LandscapeItemState state : this.selection) {
            removable &= state.item.removable;
        }
        if (removable) {
            flags |= ACTION_DELETE;
        }
        if (this.selection.size() == 1) {
            LandscapeItem item = this.selection.get(0).item;
            LandscapeInfo info = item.landscapeInfo;
            if (info != null && (info.getLocalPath() != null || info.isContentUri())) {
                flags |= ACTION_SHARE;
            }
            if (LandscapeInfo.isRemote(item.landscapeId)) {
                flags |= ACTION_COMMENTS;
            }
            if (item.editable) {
                flags |= ACTION_PROPERTIES | ACTION_CROP | ACTION_HORIZON_LEVEL | ACTION_SKY_EDGE | ACTION_ERASE_SKY;
            }
        }
        ActionModeState state = new ActionModeState(flags);
        int[] ids = {ACTION_PROPERTIES, ACTION_SHARE, ACTION_COMMENTS, ACTION_DELETE, ACTION_CROP, ACTION_HORIZON_LEVEL, ACTION_SKY_EDGE, ACTION_ERASE_SKY};
        for (int id : ids) {
            state.getEnabledStates().put(id, state.actions.hasFlag(id));
        }
        this.actionModeState.setValue(state);
    }

    /**
     * An action chosen in the action mode. Actions the state does not offer are ignored.
     */
    private final void onAction(int actionId) {
        Logger.logDebug("LandscapeItemsController", "onAction: " + actionId);
        ActionModeState state = this.actionModeState.getValue();
        if (!state.started || !state.actions.hasFlag(actionId) || this.selection.isEmpty()) {
            return;
        }
        if (actionId == ACTION_DELETE) {
            confirmDelete();
            return;
        }
        LandscapeItem item = this.selection.get(0).item;
        cancelActionMode();
        if (actionId == ACTION_SHARE) {
            ActivityRequest request = new ActivityRequest();
            request.actionId = 6;
            request.extras = LandscapeShareIntents.createStreamBundle(getContext(), item.landscapeInfo);
            this.onActivityRequest.dispatch(request);
            return;
        }
        if (actionId == ACTION_COMMENTS) {
            ActivityRequest request = new ActivityRequest();
            request.actionId = 1;
            request.extras = LandscapeCardFragment.createArguments(null, false, item, true);
            this.onActivityRequest.dispatch(request);
            return;
        }
        EditLandscapeController editor = this.editController;
        if (editor == null) {
            return;
        }
        if (actionId == ACTION_PROPERTIES) {
            editor.showProperties(item);
        } else if (actionId == ACTION_CROP) {
            editor.cropLandscape(item);
        } else if (actionId == ACTION_HORIZON_LEVEL) {
            editor.editHorizonLevel(item);
        } else if (actionId == ACTION_SKY_EDGE) {
            editor.editOutline(item);
        } else if (actionId == ACTION_ERASE_SKY) {
            editor.openSkyEditor(item);
        }
    }

    private final void confirmDelete() {
        AlertMessage alert = new AlertMessage(true);
        int count = this.selection.size();
        alert.message = count == 1 ? ErrorStrings.get("Delete landscape?") : ErrorStrings.get("Delete landscapes?") + " (" + count + ")";
        alert.agreeCallback = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                deleteSelectedItems();
                return Unit.INSTANCE;
            }
        };
        this.pendingAlert = alert;
        this.onAlert.dispatch(alert);
    }

    /**
     * Deletes the selected landscapes from the device, last position first so the positions of
     * the rows still to go stay valid. A failed delete leaves the item in place, unmarked.
     */
    private final void deleteSelectedItems() {
        List<LandscapeItemState> selected = new ArrayList<>(this.selection);
        this.selection.clear();
        this.pendingAlert = null;
        Collections.sort(selected, new Comparator<LandscapeItemState>() {
            @Override
            public int compare(LandscapeItemState a, LandscapeItemState b) {
                return Integer.compare(b.index, a.index);
            }
        });
        this.onLoadingChange.dispatch(true);
        LandscapeRemover remover = new LandscapeRemover();
        List<LandscapeItem> deletedItems = new ArrayList<>();
        for (LandscapeItemState state : selected) {
            LandscapeItem item = state.item;
            item.activated = false;
            boolean deleted = remover.deleteItem(getContext(), item);
            Logger.logDebug("LandscapeItemsController", "delete: " + item.landscapeId + " deleted " + deleted);
            if (!deleted) {
                this.onItemChange.dispatch(LandscapeItemState.createFlagged(state.index, item));
                continue;
            }
            CategoryViewItem category = this.categoryItems.get(item.category);
            if (category != null) {
                category.items.remove(item);
            }
            deletedItems.add(item);
            this.onItemChange.dispatch(LandscapeItemState.createSelected(state.index, item));
        }
        this.actionModeState.setValue(new ActionModeState(false));
        this.onLoadingChange.dispatch(false);
        if (!deletedItems.isEmpty()) {
            this.onItemListChange.dispatch(deletedItems);
        }
    }

    private static Context getContext() {
        return AndroidApp.getInstance().getContext();
    }

    /**
     * What the action mode's view reports back: the action chosen, and the mode closed by the
     * user.
     */
    public final class CategoryController {
        public final void onActionClick(int actionId) {
            onAction(actionId);
        }

        /**
         * The action mode was closed on screen (back or done); the selection is dropped.
         */
        public final void onActionModeClosed() {
            if (actionModeState.getValue().started) {
                cancelActionMode();
            }
        }
    }
}
