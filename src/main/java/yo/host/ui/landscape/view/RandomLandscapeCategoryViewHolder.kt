/*
 * Binds the card for the random landscape category. It shows fixed localized title and summary
 * text, a new badge from the category flag, selection state from the category's first landscape
 * item, and a square thumbnail. The thumbnail side comes from the card's measured height. A
 * cropped bundled image is shown at once as a placeholder, and a coroutine then loads the item's
 * thumbnail through Picasso on the IO dispatcher and swaps it in on the main thread when a bitmap
 * comes back. Clicks go to the view model with the holder's current layout position.
 */
package yo.host.ui.landscape.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.coroutines.CoroutineContexts
import lib.android.ui.view.util.ViewVisibilityUtils
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.nav.PicassoBitmapAwaiter
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel

internal class RandomLandscapeCategoryViewHolder(itemView: View, viewModel: LandscapeOrganizerViewModel) : CategoryViewHolder(itemView) {

    private val viewModel: LandscapeOrganizerViewModel
    private val context: Context
    private val properties: View
    private val titleView: TextView
    private val summaryView: TextView
    private val newBadgeView: View
    private val icon: ImageView
    private var placeholder: Drawable? = null

    // Square crop of the bundled image, created once and reused
    private fun getScaledPlaceholder(size: Int): Drawable {
        // The size argument matters only on the first call; later calls return the cached drawable
        // whatever size they pass.
        if (placeholder == null) {
            val drawable = ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads)
            val bitmap = (drawable as BitmapDrawable).bitmap
            // Scales so the height equals size: a 400x300 bitmap with size 150 gives scale 0.5 and
            // a 200x150 result.
            val resizeScale = size / bitmap.height.toFloat()
            val resized = Bitmap.createScaledBitmap(bitmap, (bitmap.width * resizeScale).roundToInt(), size, true)
            val cropped: Bitmap
            if (bitmap.width > size) {
                // Continuing the example, 400 > 150, so a 150x150 square is cut starting at x =
                // (200 - 150) / 2 = 25, centering it horizontally.
                cropped = Bitmap.createBitmap(resized, (resized.width - size) / 2, 0, size, size)
            } else {
                cropped = Bitmap.createBitmap(resized, 0, (resized.height - size) / 2, size, size)
            }
            // The intermediate scaled bitmap is freed only when it is neither the bundled one nor the cropped one.
            if (resized !== bitmap && resized !== cropped) {
                resized.recycle()
            }
            placeholder = BitmapDrawable(getContextResources(), cropped)
        }
        return checkNotNull(placeholder)
    }

    private fun getContextResources(): Resources {
        return context.resources
    }

    private fun onItemClick(item: LandscapeItem, view: View) {
        // layoutPosition is read at click time, so the view model gets the holder's current
        // position rather than the one passed to bindItem.
        viewModel.onItemClick(layoutPosition, item)
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun bindItem(position: Int, item: CategoryViewItem) {
        // Requires at least one landscape item in the category; an empty list throws
        // IndexOutOfBoundsException.
        val landscapeItem = item.items[0]
        val card = itemView.findViewById<View>(R.id.photo_landscape_card)
        ViewVisibilityUtils.setVisible(properties, landscapeItem.selected)
        val leftPatch = itemView.findViewById<View>(R.id.left_patch)
        leftPatch.isSelected = landscapeItem.selected
        itemView.findViewById<View>(R.id.right_selector).isSelected = landscapeItem.selected
        itemView.setOnClickListener({ view -> onItemClick(landscapeItem, view) }
        )
        titleView.text = ErrorStrings.getString("Random landscape")
        summaryView.text = ErrorStrings.getString("New landscape every day")
        newBadgeView.visibility = if (item.isNew) View.VISIBLE else View.GONE
        // Fallback side of 64dp converted to pixels, for example 128 px at a density of 2.0.
        var size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, getContextResources().displayMetrics).toInt()
        if (Build.VERSION.SDK_INT > 19) {
            // Above SDK 19 the side is replaced by the card's height measured without constraints;
            // passing UNSPECIFIED as the spec equals a zero-size unspecified spec.
            card.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            size = card.measuredHeight
        }
        val params = icon.layoutParams
        params.height = size
        params.width = size
        icon.layoutParams = params
        // Icon and left patch both become size by size squares, matching the placeholder and the
        // requested thumbnail.
        leftPatch.layoutParams = FrameLayout.LayoutParams(size, size)
        val placeholder1 = getScaledPlaceholder(size)
        val cornerRadius = getContextResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        // Show the placeholder first, then swap in the thumbnail loaded off the main thread
        CoroutineScope(CoroutineContexts.base + Dispatchers.Main).launch {
            icon.setImageDrawable(placeholder1)
            val bitmap = withContext(Dispatchers.IO) {
                // Corners are rounded on the left side only, with the organizer radius and no
                // margin, and the image is center-cropped to size by size.
                PicassoBitmapAwaiter.await(Picasso.get().load(landscapeItem.thumbnailUrl).transform(RoundedCornersTransformation(cornerRadius, 0, RoundedCornersTransformation.CornerType.LEFT)).centerCrop().resize(size, size))
            }
            // On a null result the placeholder set at the start of the coroutine stays in place.
            if (bitmap != null) {
                icon.setImageBitmap(bitmap)
            }
        }
    }

    override fun getViewType(): Int {
        return 5
    }

    init {
        context = itemView.context
        properties = itemView.findViewById<View>(R.id.properties)
        titleView = itemView.findViewById<TextView>(R.id.title)
        summaryView = itemView.findViewById<TextView>(R.id.summary)
        newBadgeView = itemView.findViewById<View>(R.id.iv_new)
        icon = itemView.findViewById<ImageView>(R.id.icon)
        this.viewModel = viewModel
    }
}
