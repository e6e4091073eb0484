package yo.host.ui.weather

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import yo.host.ui.weather.settings.ErrorListItem
import yo.host.ui.weather.settings.HeaderListItem
import yo.host.ui.weather.settings.WeatherItemType
import yo.host.ui.weather.settings.WeatherListItem

/**
 * The list of the current-weather settings screen: weather providers (a tap moves the single
 * selection to the row, as in ProviderAdapter), nearby stations (each bound station row is handed
 * to [removeListener], which loads its weather), a loading row, an error row with a retry button,
 * headers with a button, and the "add custom station" link. Rows report items, not positions.
 */
class ProviderItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
    var selectionListener: ((WeatherListItem) -> Unit)? = null
    var clickListener: ((WeatherListItem) -> Unit)? = null
    var removeListener: ((WeatherListItem) -> Unit)? = null
    var refreshListener: (() -> Unit)? = null
    var linkListener: (() -> Unit)? = null
    var headerListener: (() -> Unit)? = null

    private val items = ArrayList<WeatherListItem>()

    fun setItems(list: List<WeatherListItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Redraws the row of [item] (matched by reference); an item not in the list is ignored.
     */
    fun updateItem(item: WeatherListItem) {
        val index = indexOfItem(item)
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    /**
     * The position of [item] (matched by reference), or -1.
     */
    fun indexOfItem(item: WeatherListItem): Int = items.indexOfFirst { it === item }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position, items[position])
        removeListener?.invoke(items[position])
    }

    /**
     * Moves the single selection to [item] and redraws both rows; false when it was selected.
     */
    private fun select(item: WeatherListItem): Boolean {
        if (item.isSelected) return false
        items.firstOrNull { it.isSelected }?.let {
            it.isSelected = false
            updateItem(it)
        }
        item.isSelected = true
        updateItem(item)
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            WeatherItemType.TYPE_PROVIDER.ordinal -> {
                val holder = ProviderItemViewHolder(inflater.inflate(R.layout.current_provider_item_layout, parent, false))
                holder.setOnItemClickListener { position -> itemAt(position)?.let { if (select(it)) selectionListener?.invoke(it) } }
                holder
            }
            WeatherItemType.TYPE_STATION.ordinal -> {
                val holder = WeatherItemViewHolder(inflater.inflate(R.layout.station_item_layout, parent, false))
                holder.setClickListener { position -> itemAt(position)?.let { clickListener?.invoke(it) } }
                holder
            }
            WeatherItemType.TYPE_LOADING.ordinal -> LoadingViewHolder(inflater.inflate(R.layout.loading_item_layout, parent, false))
            WeatherItemType.TYPE_ERROR.ordinal -> {
                val view = inflater.inflate(R.layout.error_item_layout, parent, false)
                ItemViewHolder.SimpleViewHolder({ _, item, itemView ->
                    itemView.findViewById<TextView>(R.id.message).text = item.text
                    val button = itemView.findViewById<Button>(R.id.button)
                    button.text = (item as? ErrorListItem)?.buttonText
                    button.setOnClickListener { refreshListener?.invoke() }
                }, view)
            }
            WeatherItemType.TYPE_HEADER.ordinal -> {
                val view = inflater.inflate(R.layout.header_item_with_button_layout, parent, false)
                ItemViewHolder.SimpleViewHolder({ _, item, itemView ->
                    itemView.findViewById<TextView>(R.id.title).text = item.text
                    val button = itemView.findViewById<TextView>(R.id.button)
                    val header = item as? HeaderListItem
                    // As in the forecast list: the button (the stations map) shows on a collapsed
                    // header, its text is the header's subtitle.
                    button.visibility = if (header != null && header.isCollapsed) View.VISIBLE else View.GONE
                    button.text = header?.subtitle
                    button.setOnClickListener { headerListener?.invoke() }
                }, view)
            }
            WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal -> {
                val view = inflater.inflate(R.layout.link_item_layout, parent, false)
                ItemViewHolder.SimpleViewHolder({ _, item, itemView ->
                    val link = itemView.findViewById<TextView>(R.id.link)
                    link.text = item.text
                    link.setOnClickListener { linkListener?.invoke() }
                }, view)
            }
            else -> throw IllegalArgumentException("Unknown view type $viewType")
        }
    }

    private fun itemAt(position: Int): WeatherListItem? = items.getOrNull(position)
}
