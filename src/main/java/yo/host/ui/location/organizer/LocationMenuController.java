/*
 * Shows a popup menu of location actions anchored to a view and reports the chosen action as an
 * integer index. show inflates the menu, sets localized titles and icons, and hides entries whose
 * index is not in itemIds, then displays it through a MenuPopupHelper. A click maps the item id to
 * its index and dispatches it on menuItemSelected. Dismissal removes the menuItemSelected
 * listeners, resets the shown state and fires onDismissSignal, so listeners must be attached again
 * before each show. Only one popup exists at a time.
 */
package yo.host.ui.location.organizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;

public final class LocationMenuController {
    private final EventFlow<Object> onDismissSignal = new EventFlow<>(false, 1, null);
    public final EventDispatcher<Integer> menuItemSelected = new EventDispatcher<>();
    private MenuPopupHelper popupMenu;
    private boolean shown;

    /**
     * Maps a menu item id to the action index used by show's itemIds and by menuItemSelected:
     * change 0, delete 1, properties 2, make_home 3, matching each item's position in the inflated
     * menu. Any other id throws IllegalArgumentException.
     */
    private final int toActionIndex(int i) {
        switch (i) {
            case R.id.change:
                return 0;
            case R.id.delete:
                return 1;
            case R.id.make_home:
                return 3;
            case R.id.properties:
                return 2;
            default:
                throw new IllegalArgumentException(Intrinsics.stringPlus("Invalid arg ", Integer.valueOf(i)));
        }
    }

    /**
     * Returns true to mark the click as handled; for example, tapping delete dispatches 1 to the
     * listeners.
     */
    private static final boolean onMenuItemClick(LocationMenuController locationMenuController, MenuItem it) {
        int actionIndex = locationMenuController.toActionIndex(it.getItemId());
        locationMenuController.menuItemSelected.dispatch(Integer.valueOf(actionIndex));
        return true;
    }

    private static final void onDismiss(LocationMenuController locationMenuController) {
        Logger.debug("LocationMenuController", "onDismiss");
        // Listeners are removed on every dismissal, so callers must add them again before the next
        // show.
        locationMenuController.menuItemSelected.clear();
        locationMenuController.shown = false;
        // Clearing popupMenu lets the next show call build a new popup instead of returning early.
        locationMenuController.popupMenu = null;
        EventFlow.dispatch$default(locationMenuController.getOnDismissSignal(), null, 1, null);
    }

    @SuppressLint({"RestrictedApi"})
    public final void dismissPopup() {
        // With no popup open this does nothing; the state reset itself happens in onDismiss.
        MenuPopupHelper helper = this.popupMenu;
        if (helper == null) {
            return;
        }
        helper.dismiss();
    }

    public final void clearSelection() {
        this.menuItemSelected.clear();
    }

    public final EventFlow<Object> getOnDismissSignal() {
        return this.onDismissSignal;
    }

    @SuppressLint({"RestrictedApi"})
    public final void show(Activity activity, View anchor, List<Integer> itemIds) {
        // A popup that is already open makes a repeat call a no-op rather than an error.
        if (this.popupMenu != null) {
            return;
        }
        if (!(!this.shown)) {
            throw new IllegalStateException("Already shown");
        }
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.location_item_menu);
        Menu menu = popup.getMenu();
        MenuItem changeItem = menu.getItem(0);
        changeItem.setTitle(ErrorStrings.get("Change"));
        // Each item is visible only if its index is in itemIds; an empty list hides every item.
        changeItem.setVisible(itemIds.contains(0));
        changeItem.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_search_grey_24dp));
        MenuItem deleteItem = menu.getItem(1);
        deleteItem.setTitle(ErrorStrings.get("Delete"));
        deleteItem.setVisible(itemIds.contains(1));
        deleteItem.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_delete_24));
        MenuItem propertiesItem = menu.getItem(2);
        propertiesItem.setTitle(ErrorStrings.get("Properties"));
        propertiesItem.setVisible(itemIds.contains(2));
        propertiesItem.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_edit_grey_24dp));
        MenuItem homeItem = menu.getItem(3);
        homeItem.setTitle(ErrorStrings.get("Set as Home"));
        homeItem.setVisible(itemIds.contains(3));
        homeItem.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_home_grey600_24dp));
        LocationMenuController controller = this;
        popup.setOnMenuItemClickListener(menuItem -> onMenuItemClick(controller, menuItem));
        // MenuPopupHelper is used so that the item icons are shown
        MenuPopupHelper helper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), anchor);
        helper.setForceShowIcon(true);
        helper.setOnDismissListener(() -> onDismiss(controller));
        helper.show();
        // Both fields are set only after the popup is shown, and onDismiss resets them together.
        this.popupMenu = helper;
        this.shown = true;
    }
}
