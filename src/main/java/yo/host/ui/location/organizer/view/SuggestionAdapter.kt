/*
 * Feeds the items of an ItemListSource into a RecyclerView, choosing a row type for each item and
 * a layout and holder for each type. getItemViewType sends expanded location items to the home
 * layout, other location items to suggested or recent rows, and banner items to
 * BannerItemViewHolder. Before binding, onBindViewHolder pushes bindCallback, the checked state
 * and swipeable into location holders. It also records banner holders by position, so clearHolders
 * can stop them all. Items are re-read from the provider on every call rather than cached.
 */
package yo.host.ui.location.organizer.view

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import yo.app.R
import yo.app.view.ads.NativeBannerViewController

class SuggestionAdapter(
    private val callback: LocationItemChannels,
    private val bannerController: NativeBannerViewController,
    private val itemProvider: ItemListSource
) : RecyclerView.Adapter<OrganizerViewHolder<in ListItem>>() {
    var bindCallback: ((OrganizerViewHolder<in ListItem>) -> Unit)? = null
    /**
     * Keyed by the position each banner holder was last bound at, so clearHolders can reach them
     * without going through the RecyclerView.
     */
    private val holders = SparseArray<BannerItemViewHolder>()

    override fun getItemCount(): Int {
        return itemProvider.getItems().size
    }

    override fun getItemViewType(position: Int): Int {
        // Throws for any ListItem that is neither a LocationItem nor a BannerItem.
        when (val item = itemProvider.getItems()[position]) {
            is LocationItem -> {
                // Expanded takes precedence, so an expanded suggested item still gets
                // ITEM_ADD_ACTION.
                if (item.isExpanded) {
                    return ITEM_ADD_ACTION
                }
                return if (item.isSuggested) ITEM_SUGGESTED else ITEM_RECENT
            }
            is BannerItem -> return ITEM_BANNER
            else -> throw IllegalArgumentException("Unknown item type $item")
        }
    }

    fun clearHolders() {
        // Stops every recorded banner holder before the map is emptied.
        forEachHolder(ResetItemAction)
        holders.clear()
    }

    private fun forEachHolder(action: (BannerItemViewHolder) -> Unit) {
        val size = holders.size()
        for (i in 0 until size) {
            val key = holders.keyAt(i)
            val value = holders[key]
            if (value != null) {
                action(value)
            }
        }
    }

    override fun onBindViewHolder(holder: OrganizerViewHolder<in ListItem>, position: Int) {
        if (holder is LocationItemViewHolder) {
            // The item's isVisible becomes the checked state and isPinned becomes swipeable. These
            // are set before bind because bindItem's listeners read clickHandler only when they
            // fire.
            holder.clickHandler = bindCallback
            holder.setChecked(itemProvider.getItems()[position].isVisible)
            holder.swipeable = itemProvider.getItems()[position].isPinned
        }
        holder.bind(position, itemProvider.getItems()[position])
        // Only banner holders are registered, and only after they are bound.
        if (holder is BannerItemViewHolder) {
            holders.put(position, holder)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): OrganizerViewHolder<ListItem> {
        val isBanner = viewType == ITEM_BANNER
        val inflater =
            viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (isBanner) {
            val view = inflater.inflate(
                R.layout.location_search_view_banner_item,
                viewGroup,
                false
            )
            return BannerItemViewHolder(view, bannerController)
        }
        if (viewType == ITEM_RECENT_TITLE) {
            val view = inflater.inflate(
                R.layout.location_search_view_divider_item,
                viewGroup,
                false
            )
            return RecentViewHolder(view)
        }
        // Only recent rows start swipeable and active, though onBindViewHolder overwrites both
        // from the item.
        val swipeable = viewType == ITEM_RECENT
        val active = viewType == ITEM_RECENT
        // Suggested and recent rows share the recent layout; only expanded items get the home
        // layout.
        val layoutId =
            if (viewType == ITEM_ADD_ACTION) R.layout.location_search_home_item else R.layout.location_search_recent_item
        val view = inflater.inflate(layoutId, viewGroup, false)
        return LocationItemViewHolder(
            view,
            callback,
            swipeable,
            active
        )
    }

    /**
     * Stateless action that clearHolders applies to stop each banner holder.
     */
    private object ResetItemAction : (BannerItemViewHolder) -> Unit {
        override fun invoke(item: BannerItemViewHolder) {
            item.stop()
        }
    }

    private companion object {
        // View types returned by getItemViewType
        const val ITEM_ADD_ACTION = 0
        const val ITEM_RECENT = 1
        const val ITEM_SUGGESTED = 2
        const val ITEM_BANNER = 3
        const val ITEM_RECENT_TITLE = 4
    }
}
