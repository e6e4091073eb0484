/*
 * Shows a list of CheckedProperty items as single-choice rows. Each row has a title, a summary
 * parsed as HTML that is hidden when empty, and a radio button that only mirrors the item's
 * checked flag. selectItem rewrites the checked flags and asks the list to redraw, and getView
 * then shows the new state.
 */
package yo.host.ui.landscape.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import lib.android.ui.CheckedProperty
import yo.app.R

class CheckedPropertyAdapter(context: Context, r_layout: Int, private val myItems: List<CheckedProperty>) :
        ArrayAdapter<CheckedProperty>(context, r_layout, myItems) {

    /**
     * Sets checked to true only at the given index and false everywhere else. For example, with
     * three items and index 1 the flags become false, true, false. An index outside the list
     * leaves every item unchecked. notifyDataSetChanged makes the list call getView again, so the
     * radios show the new flags.
     */
    fun selectItem(index: Int) {
        for (i in myItems.indices) {
            myItems[i].checked = i == index
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.checked_property_view_layout, parent, false)
        }
        val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin)
        val endPadding = context.resources.getDimensionPixelSize(R.dimen.triple_content_margin)
        val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
        // Padding is set on every bind, so recycled views get the same padding as newly inflated
        // ones.
        view.setPadding(horizontalPadding, verticalPadding, endPadding, verticalPadding)

        // checkNotNull throws if the adapter has no item at this position.
        val item = checkNotNull(getItem(position))

        val titleView = view.findViewById(R.id.title) as TextView
        titleView.text = item.title

        val summary = item.summary?.toString() ?: ""

        val descriptionView = view.findViewById(R.id.summary) as TextView
        descriptionView.text = Html.fromHtml(summary)
        // Visibility is judged from the raw summary, so a null or empty summary hides the row's
        // summary view.
        descriptionView.visibility = if (TextUtils.isEmpty(item.summary)) View.GONE else View.VISIBLE

        val radioButton = view.findViewById(R.id.radio) as RadioButton
        radioButton.isChecked = item.checked
        // The radio cannot take clicks or focus, so taps reach the row itself. Its state changes
        // only through item.checked.
        radioButton.isClickable = false
        radioButton.isFocusable = false

        // The item is stored as the view's tag so click handling can read it back from the row.
        view.tag = item
        return view
    }
}
