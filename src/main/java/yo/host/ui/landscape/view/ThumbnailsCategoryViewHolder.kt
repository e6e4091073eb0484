/*
 * Builds a category row holding five landscape thumbnail views of one square size. The views are
 * created once in init and added to the thumbnails container; bindItem leaves them unchanged.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import yo.app.R

internal class ThumbnailsCategoryViewHolder(itemView: View, thumbnailSize: Int) : CategoryViewHolder(itemView) {
    private val thumbnailsContainer: ViewGroup

    init {
        thumbnailsContainer = itemView.findViewById<ViewGroup>(R.id.thumbnails)
        val rowCount = 5
        for (i in 1..rowCount) {
            val itemView = createThumbnailView(thumbnailSize, itemView as ViewGroup)
            thumbnailsContainer.addView(itemView)
        }
    }

    override fun bindItem(position: Int, item: CategoryViewItem) {

    }

    override fun getViewType(): Int {
        return 4
    }

    companion object ThumbnailViewFactory {
        fun createThumbnailView(size: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated against parent only to resolve layout parameters; attachToRoot false leaves
            // adding the view to the caller.
            val itemView = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val paramsBase = itemView.findViewById<View>(R.id.thumbnail_section)
            val params = paramsBase.getLayoutParams()
            params.width = size.toFloat().roundToInt()
            params.height = size.toFloat().roundToInt()
            // The thumbnail section's params object, now size by size, is also set on the item
            // root, so both views hold the same instance.
            itemView.layoutParams = params
            return itemView
        }
    }
}
