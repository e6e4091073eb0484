/*
 * Shows the action buttons under a landscape category: find calls the view model's restore action
 * and add calls its FAB action. bind sets up both buttons and subscribes once to the view model's
 * bindingPropItem, so later events re-run the visibility rules against the most recently bound
 * item. unsubscribe, also run on detach, removes that listener. onOrientationChanged rebuilds the
 * child views, and bind must run again to set up the new buttons.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import rs.lib.mp.Logger
import lib.android.ui.util.CategoryItemsViewModel
import lib.android.ui.view.util.ViewVisibilityUtils
import rs.lib.mp.event.CallbackAdapter
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel

class CategoryActionsView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {
    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var item: CategoryViewItem
    private var itemObserver: LibEventListener<CategoryViewItem>? = null
    /**
     * Holds -1 from init until bind stores a position; unsubscribe treats -1 as "viewModel never
     * set" and returns before reading it.
     */
    private var categoryIndex = 0
    @JvmField
    var detachCallback: (() -> Unit)? = null

    init {
        inflateLayout()
        categoryIndex = -1
    }

    private fun inflateLayout() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.landscape_category_bottom_buttons_section, this, true)
    }

    /**
     * The button getters look the views up on every access, so after onOrientationChanged
     * reinflates they return the new buttons.
     */
    val edit: Button get() = findViewById<Button>(R.id.edit_button)
    private val add: Button get() = findViewById<Button>(R.id.add_button)
    /**
     * Nullable because findViewById returns null when the inflated layout has no view with that
     * id.
     */
    private val categoryButtonsDivider: View? get() = findViewById<View>(R.id.category_buttons_divider)
    private val find: Button get() = findViewById<Button>(R.id.find_button)

    private fun updateVisibility() {
        // Find is VISIBLE when search is allowed; with only add allowed it is INVISIBLE, which
        // still takes its space in the layout; with neither it is GONE.
        find.visibility =
                when {
                    item.canSearch -> View.VISIBLE
                    item.canAdd -> View.INVISIBLE
                    else -> View.GONE
                }
        ViewVisibilityUtils.setVisible(add, item.canAdd)
    }

    fun bind(position: Int, item: CategoryViewItem, viewModel: LandscapeOrganizerViewModel) {
        categoryIndex = position
        this.item = item
        this.viewModel = viewModel
        // Reset first and shown again further down only when both actions are allowed, so a
        // rebound view drops a divider left from an earlier item.
        categoryButtonsDivider?.visibility = View.GONE

        updateVisibility()
        var drawable = CategoryItemsViewModel.loadDrawable(context, R.drawable.ic_search_grey_24dp, R.color.yobrand_text_color)
        find.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        find.setCompoundDrawablePadding(context.resources.getDimensionPixelSize(R.dimen.half_content_margin))
        find.setOnClickListener { onFindClick(viewModel, it) }
        find.text = ErrorStrings.getString("Restore") + "..."

        drawable = CategoryItemsViewModel.loadDrawable(context, R.drawable.ic_add_grey_24dp_v, R.color.yobrand_text_color)
        add.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        add.setCompoundDrawablePadding(context.resources.getDimensionPixelSize(R.dimen.half_content_margin))
        add.setOnClickListener { onAddClick(viewModel, it) }
        add.text = ErrorStrings.getString("Add") + "..."

        if (item.canAdd && item.canSearch) {
            categoryButtonsDivider?.visibility = View.VISIBLE
        }

        // Subscribe once; the listener is removed again in unsubscribe()
        if (itemObserver == null) {
            // The callback reads the item field, so after a rebind it applies the newest item's
            // flags.
            itemObserver = CallbackAdapter.create { updateVisibility() }
            viewModel.bindingPropItem.add(itemObserver!!)
        }
    }

    private fun onFindClick(viewModel: LandscapeOrganizerViewModel, view: View) {
        viewModel.onRestoreUserItemsClick()
    }

    private fun onAddClick(viewModel: LandscapeOrganizerViewModel, view: View) {
        viewModel.onFabAction();
    }

    fun onOrientationChanged() {
        Logger.info("CategoryActionsView", "onOrientationChanged")
        // The new buttons have no drawables, text or listeners until bind is called again.
        removeAllViews()
        inflateLayout()
    }

    fun unsubscribe() {
        detachCallback = null
        if (categoryIndex == -1) return
        itemObserver?.let {
            viewModel.bindingPropItem.remove(it)
            itemObserver = null
        }
    }

    override fun onDetachedFromWindow() {
        unsubscribe()
        super.onDetachedFromWindow()
    }
}
