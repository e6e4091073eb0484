/*
 * Shows a delivered bitmap in the held image view, cropped to fill it.
 */
package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.widget.ImageView

class BitmapCallback(private val view: ImageView) : (Bitmap?) -> Unit {
    fun showBitmap(bitmap: Bitmap?) {
        // A null bitmap leaves the view's current image and scale type unchanged.
        if (bitmap != null) {
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.setImageBitmap(bitmap)
        }
    }

    override fun invoke(bitmap: Bitmap?) {
        showBitmap(bitmap)
    }

}
