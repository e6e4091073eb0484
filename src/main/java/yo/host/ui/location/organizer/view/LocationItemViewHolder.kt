/*
 * Fills one organizer row from a LocationItem and routes its gestures either to
 * LocationItemChannels or to the assignable clickHandler. bind keeps only LocationItem entries and
 * hands them to bindItem, which sets texts, visibility and listeners on views looked up once in
 * the constructor. The views typed as nullable can be absent from the inflated layout, so every
 * use of them is null-guarded. SuggestionAdapter sets clickHandler, the checked state and
 * swipeable before each bind. The dragging flag and elevation change only through setDragging.
 */
package yo.host.ui.location.organizer.view

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import androidx.core.view.ViewCompat

import yo.app.R

/**
 * swipeable goes straight into the base class property, while active seeds the checked state that
 * setChecked later overwrites.
 */
class LocationItemViewHolder(
    view: View,
    private val callback: LocationItemChannels,
    swipeable: Boolean,
    active: Boolean
) : OrganizerViewHolder<ListItem>(view) {
    private var active: Boolean = active
    private val titleView: TextView = view.findViewById(R.id.title)
    private val iconView: ImageView = view.findViewById(R.id.icon)
    private val infoButton: View = view.findViewById(R.id.info_button)
    /**
     * From here on the views exist only in some layouts, and findViewById yields null for the
     * others.
     */
    private val summaryView: TextView? = view.findViewById(R.id.summary)
    private val progressBar: ProgressBar? = view.findViewById(R.id.progress_bar)
    private val useCurrentButton: Button? = view.findViewById(R.id.use_current_button)
    private val useCurrentContainer: View? = view.findViewById(R.id.use_current_button_container)
    private val weatherView: View? = view.findViewById(R.id.weather)
    private val timeView: TextView? = view.findViewById(R.id.time)
    /**
     * Records only the dragging state from setDragging; bindItem reads the item's own isSelected
     * instead.
     */
    private var selected = false
    /**
     * Invoked with this holder on a long press of the row and on touch-down of the icon, and only
     * for items whose isVisible is true; a null value turns both gestures into no-ops.
     */
    var clickHandler: ((OrganizerViewHolder<in ListItem>) -> Unit)? = null

    init {
        // The constructor parameter is not a property, so it is copied into the base class field
        // here.
        this.swipeable = swipeable
    }

    override fun bind(i: Int, listItem: ListItem) {
        // Other ListItem kinds are ignored, so the row keeps its previous content.
        if (listItem is LocationItem) {
            bindItem(i, listItem)
        }
    }

    override fun isChecked(): Boolean {
        return active
    }

    override fun setChecked(checked: Boolean) {
        active = checked
    }

    /**
     * While dragged, the row gets an elevation of 16 pixels so it draws above its neighbours;
     * afterwards it drops back to 0.
     */
    override fun setDragging(dragging: Boolean) {
        if (dragging) {
            ViewCompat.setElevation(itemView, 16.0f)
        } else {
            ViewCompat.setElevation(itemView, 0.0f)
        }
        selected = dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindItem(i: Int, locationItem: LocationItem) {
        // Captured so the listeners below pass the holder itself, typed as clickHandler expects.
        val holder: OrganizerViewHolder<in ListItem> = this

        // Resets elevation in case this recycled holder was still raised from a drag.
        ViewCompat.setElevation(itemView, 0.0f)
        val isExpanded = locationItem.isExpanded
        val text = locationItem.title
        titleView.text = text
        val isSelected = locationItem.isSelected
        // The icon shows only when sortIndex is nonzero and the item is not selected; in that case
        // sortIndex is passed as the image resource id.
        val hasIcon = locationItem.sortIndex != 0 && !isSelected
        iconView.visibility = if (hasIcon) View.VISIBLE else View.GONE
        if (hasIcon) {
            val iconResId = locationItem.sortIndex
            iconView.setImageResource(iconResId)
        }
        // Cleared first because a recycled holder still carries the listener of its previous item.
        itemView.setOnLongClickListener(null as View.OnLongClickListener?)
        if (locationItem.isVisible) {
            itemView.setOnLongClickListener(View.OnLongClickListener {
                val diff = clickHandler
                diff?.invoke(holder)
                return@OnLongClickListener true
            })
        }
        // Re-enabled on every bind because a tap disables it until the next bind, which blocks
        // repeated presses.
        infoButton.isEnabled = true
        infoButton.visibility = if (locationItem.isCurrent) View.VISIBLE else View.GONE
        infoButton.setOnClickListener(View.OnClickListener { view ->
            infoButton.isEnabled = false
            callback.notifyPressed(view, locationItem)
        })
        if (hasIcon && locationItem.isDeletable) {
            iconView.isEnabled = true
            // The listener removes itself before notifying, so further taps send no second delete
            // request until the row is rebound.
            iconView.setOnClickListener { iconView.setOnClickListener(null as View.OnClickListener?)
                callback.notifyDeleteRequested(locationItem) }
        } else {
            iconView.isEnabled = false
            iconView.setOnClickListener(null as View.OnClickListener?)
        }
        // Runs after the delete block, so for visible items the icon ends up enabled even when
        // that block disabled it. Returning true on ACTION_DOWN makes clickHandler run as soon as
        // the icon is touched.
        if (locationItem.isVisible) {
            iconView.isEnabled = true
            iconView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        val clickHandler = clickHandler
                        clickHandler?.invoke(holder)
                        return true
                    }
                    return false
                }
            })
        } else {
            iconView.setOnTouchListener(null as View.OnTouchListener?)
        }
        // A tap anywhere on the row asks for this item to be moved.
        itemView.setOnClickListener(View.OnClickListener { callback.notifyMoveRequested(locationItem) })
        val notEmpty = !TextUtils.isEmpty(locationItem.subtitle)
        // The MaterialButton cast below assumes use_current_button is present, and this check
        // limits that path to expanded items.
        val isHome = isExpanded && locationItem.isHome
        summaryView?.visibility = if (notEmpty) View.VISIBLE else View.GONE
        if (notEmpty) {
            summaryView?.text = locationItem.subtitle
        }
        // These two views change visibility only for expanded items.
        if (isExpanded) {
            progressBar?.visibility = if (isSelected) View.VISIBLE else View.GONE
            useCurrentButton?.visibility = if (locationItem.isHome) View.VISIBLE else View.GONE
        }
        if (isHome) {
            val useCurrentButton = this.useCurrentButton as MaterialButton
            // rank is used as the button's icon resource id and timeZoneId as its label.
            useCurrentButton.setIconResource(locationItem.rank)
            val iconPadding = itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
            useCurrentButton.setIconPadding(iconPadding)
            useCurrentButton.text = locationItem.timeZoneId
            useCurrentButton.setOnClickListener(View.OnClickListener { callback.notifyFavoriteToggled(locationItem) })
        }
        val weatherManager = locationItem.options
        val hasWeatherManager = weatherManager != null
        if (weatherView != null) {
            // For example, isEnabled true with options null shows only the progress spinner, while
            // isEnabled false with options set shows the temperature and icon without the spinner.
            val weatherVisible = locationItem.isEnabled || hasWeatherManager
            weatherView.visibility = if (weatherVisible) View.VISIBLE else View.GONE
            val temperatureView = weatherView.findViewById<TextView>(R.id.temperature)
            temperatureView.visibility = if (hasWeatherManager) View.VISIBLE else View.GONE
            // This local shadows the row's iconView field and refers to the icon inside the
            // weather view.
            val iconView = weatherView.findViewById<ImageView>(R.id.icon)
            iconView.visibility = if (hasWeatherManager) View.VISIBLE else View.GONE
            if (hasWeatherManager) {
                temperatureView.text = weatherManager?.getTemperature()
                val iconResId = weatherManager?.getIconResId() ?: 0
                iconView.setImageResource(iconResId)
            }
            val weatherProgressBar = weatherView.findViewById<ProgressBar>(R.id.progress)
            weatherProgressBar.visibility = if (locationItem.isEnabled) View.VISIBLE else View.GONE
        }
        val timeView = timeView
        // The time text shows only when the layout has a time view and iconName is non-null;
        // iconName supplies the text.
        val timeVisible = timeView != null && locationItem.iconName != null
        timeView?.visibility = if (timeVisible) View.VISIBLE else View.GONE
        if (timeVisible) {
            timeView?.text = locationItem.iconName
        }
    }
}
