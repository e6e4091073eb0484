package yo.host.ui.landscape.stat

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import yo.host.ui.landscape.cover.ActionMenuHelper
import yo.host.ui.landscape.menu.action.ActionModeState
import yo.host.ui.landscape.storage.LandscapeItemsController

/**
 * Shows the landscape selection's action mode (contextual action bar) on [activity] while the
 * state says it is started, with the actions the state offers: delete and share on the bar, the
 * others in the overflow. Chosen actions and the user closing the mode go to the bound
 * category controller.
 */
class ActionModelStatUiController(private val activity: AppCompatActivity) {
    private var categoryController: LandscapeItemsController.CategoryController? = null
    private var actionMode: ActionMode? = null
    private var state = ActionModeState(false)
    /** Set while the mode is closed from here, so the close is not reported back. */
    private var finishing = false

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.clear()
            for (id in BAR_ACTIONS) {
                ActionMenuHelper.INSTANCE.createMenuItem(activity, menu, state, id).isEnabled = state.isEnabled(id)
            }
            for (id in OVERFLOW_ACTIONS) {
                ActionMenuHelper.INSTANCE.createGreyMenuItem(activity, menu, state, id).isEnabled = state.isEnabled(id)
            }
            ActionMenuHelper.INSTANCE.showOptionalIcons(menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            categoryController?.onActionClick(item.itemId)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            if (!finishing) {
                categoryController?.onActionModeClosed()
            }
        }
    }

    fun bindCategoryController(controller: LandscapeItemsController.CategoryController) {
        categoryController = controller
    }

    fun updateState(state: ActionModeState) {
        this.state = state
        if (!state.started) {
            finish()
            return
        }
        val mode = actionMode
        if (mode == null) {
            actionMode = activity.startSupportActionMode(callback)
        } else {
            mode.invalidate()
        }
    }

    fun destroy() {
        finish()
        categoryController = null
    }

    private fun finish() {
        val mode = actionMode ?: return
        finishing = true
        mode.finish()
        finishing = false
        actionMode = null
    }

    private companion object {
        val BAR_ACTIONS = intArrayOf(LandscapeItemsController.ACTION_SHARE, LandscapeItemsController.ACTION_DELETE)
        val OVERFLOW_ACTIONS = intArrayOf(
            LandscapeItemsController.ACTION_COMMENTS,
            LandscapeItemsController.ACTION_PROPERTIES,
            LandscapeItemsController.ACTION_CROP,
            LandscapeItemsController.ACTION_HORIZON_LEVEL,
            LandscapeItemsController.ACTION_SKY_EDGE,
            LandscapeItemsController.ACTION_ERASE_SKY,
        )
    }
}
