package yo.host.ui.landscape.card

import android.graphics.Bitmap

/**
 * The cover shown on a landscape card; [cached] when it came from the disk cache without a
 * download.
 */
class CoverBitmap(val bitmap: Bitmap?, val cached: Boolean = false)
