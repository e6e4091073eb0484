/*
 * Builds action-mode menu items. Each item's title comes from ActionModeState, its icon comes from
 * ActionIconMapper tinted white or grey, and its visibility depends on whether the state's action
 * flags contain the id. White items are pinned to the action bar and grey items go to the
 * overflow, where showOptionalIcons lets their icons render.
 */
package yo.host.ui.landscape.cover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import lib.android.ui.drawable.DrawableUtil;

import yo.app.R;
import yo.host.ui.landscape.menu.action.ActionModeState;

public final class ActionMenuHelper {

    public static final ActionMenuHelper INSTANCE = new ActionMenuHelper();
    private ActionMenuHelper() {
    }

    public final MenuItem createMenuItem(Context context, Menu menu, ActionModeState actionModeState, int actionId) {
        // The action id doubles as the menu item id, so a clicked item's id can be passed straight
        // back to ActionModeState or ActionIconMapper.
        MenuItem item = menu.add(Menu.NONE, actionId, 1, actionModeState.getTitle(actionId));
        item.setIcon(DrawableUtil.createTintedDrawable(context, ActionIconMapper.mapToIconResId(actionId), Color.WHITE));
        // The item is always added and only hidden when its flag is absent, so it stays findable
        // by id in the menu.
        item.setVisible(actionModeState.actions.hasFlag(actionId));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }

    public final MenuItem createGreyMenuItem(Context context, Menu menu, ActionModeState actionModeState, int actionId) {
        MenuItem item = menu.add(Menu.NONE, actionId, 1, actionModeState.getTitle(actionId));
        // The grey tint comes from a color resource rather than a fixed color, because these items
        // are drawn on the overflow popup instead of the action bar.
        item.setIcon(DrawableUtil.createTintedDrawable(context, ActionIconMapper.mapToIconResId(actionId), ContextCompat.getColor(context, R.color.grey_icon_tint)));
        item.setVisible(actionModeState.actions.hasFlag(actionId));
        // SHOW_AS_ACTION_NEVER always places the item in the overflow, which hides its icon unless
        // showOptionalIcons has been applied to the menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return item;
    }

    /**
     * Shows icons within overflow menu.
     */
    @SuppressLint("RestrictedApi")
    public final void showOptionalIcons(Menu menu) {
        // Only MenuBuilder exposes setOptionalIconsVisible; any other Menu implementation is left
        // unchanged, so its overflow icons stay hidden.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }
}
