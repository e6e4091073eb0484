/*
 * Shows the photo turned by the rotation stored in the manifest's default view and lets the user
 * step it on by quarter turns. Each step sets a copied manifest and marks the landscape updated.
 * The image view's rotation is set from the same stored value, so the screen and the manifest
 * agree. Both the Next button and the forward menu item report ControlMode.ROTATE to the view
 * model.
 */
package app.landscape.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import rs.lib.mp.locale.ErrorStrings
import valdero.viewmodel.ControlMode
import yo.app.R
import yo.valdero.core.Landscape2

/**
 * The editor's first screen for a new photo: the photo as the landscape will show it, turned a
 * quarter to the right on each Rotate click (the default view's rotation in the manifest);
 * Next goes on to the sky choice.
 */
class RotateFragment : ValdeRoFragment("RotateFragment") {
    private var imageView: ImageView? = null

    override fun getTitle(): String = ErrorStrings.get("Rotate") + " - " + ErrorStrings.get("New landscape")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.valdero_rotate_fragment, container, false)
        imageView = view.findViewById(R.id.image)
        val rotateButton = view.findViewById<Button>(R.id.rotate_button)
        rotateButton.text = ErrorStrings.get("Rotate")
        rotateButton.setOnClickListener { rotate() }
        val nextButton = view.findViewById<Button>(R.id.button)
        nextButton.text = ErrorStrings.get("Next")
        nextButton.setOnClickListener { viewModel.onForwardClick(ControlMode.ROTATE) }
        return view
    }

    override fun onPhotoDataLoaded(photoData: Landscape2) {
        super.onPhotoDataLoaded(photoData)
        val image = imageView ?: return
        image.setImageBitmap(photoData.photo)
        // The rotation comes straight from the manifest in degrees, so a recreated view shows the
        // last stored turn.
        image.rotation = photoData.landscapeInfo.getManifest().getDefaultView().getRotation().toFloat()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            viewModel.onForwardClick(ControlMode.ROTATE)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Clearing the drawable drops the view's reference to the photo bitmap before the view
        // itself is let go.
        imageView?.setImageDrawable(null)
        imageView = null
        super.onDestroyView()
    }

    private fun rotate() {
        val data = photoData ?: return
        val info = data.landscapeInfo
        val manifest = info.getManifest().copy()
        val view = manifest.getDefaultView()
        // The modulo keeps the value within 0, 90, 180 and 270: a stored 270 becomes 360 % 360 =
        // 0.
        view.setRotation((view.getRotation() + 90) % 360)
        info.setManifest(manifest)
        setLandscapeUpdated(true)
        // Read back from the view just stored, so the image shows exactly the value now in the
        // manifest.
        imageView?.rotation = view.getRotation().toFloat()
    }
}
