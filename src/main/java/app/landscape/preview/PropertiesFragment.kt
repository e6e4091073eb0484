/*
 * Edits the landscape's name in one text field. The field is filled from the manifest once the
 * photo data arrives. Done, the accept menu item and back all go through applyName, which sets a
 * copied manifest with the new name and marks the landscape updated. Done saves even when nothing
 * changed. Back saves only for a changed name and otherwise lets the default back handling run.
 * onLandscapeReady then closes the editor through the view model.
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
import android.widget.EditText
import android.widget.TextView
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.valdero.core.Landscape2

/**
 * The landscape's properties: its name. Done (or back, with a changed name) writes the name to
 * the manifest and saves the landscape; the editor then finishes with it.
 */
class PropertiesFragment : ValdeRoFragment("PropertiesFragment") {
    /**
     * Set only between onCreateView and onDestroyView, so every use checks it for null first.
     */
    private var nameEdit: EditText? = null

    override fun getTitle(): String = ErrorStrings.get("Properties")

    /** Only the manifest is edited here. */
    override fun requiresBitmap(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.valdero_properties_fragment, container, false)
        view.findViewById<TextView>(R.id.name_label).text = ErrorStrings.get("Name")
        nameEdit = view.findViewById(R.id.name_edit)
        val doneButton = view.findViewById<Button>(R.id.button)
        doneButton.text = ErrorStrings.done()
        doneButton.setOnClickListener { onDoneClick() }
        return view
    }

    override fun onPhotoDataLoaded(photoData: Landscape2) {
        super.onPhotoDataLoaded(photoData)
        // Photo data that arrives before the view exists does not fill the field here.
        val edit = nameEdit ?: return
        // A restored view keeps what the user typed.
        if (edit.text.isEmpty()) edit.setText(photoData.landscapeInfo.getManifest().getName())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.sky_eraser_accept, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.accept) {
            onDoneClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) return true
        // applyName is false for a blank or unchanged name, so back then returns false and nothing
        // is saved.
        if (saveOnExit && applyName()) {
            saveLandscapeOrRequestPermission(true)
            return true
        }
        return false
    }

    override fun onLandscapeReady() {
        super.onLandscapeReady()
        viewModel.finishWithResult()
    }

    override fun onDestroyView() {
        nameEdit = null
        super.onDestroyView()
    }

    private fun onDoneClick() {
        applyName()
        saveLandscapeOrRequestPermission(true)
    }

    /** Writes a changed, non-blank name to the manifest; true when it did. */
    private fun applyName(): Boolean {
        val data = photoData ?: return false
        // The name is trimmed before the comparison below, so "  Hill " over a stored "Hill"
        // counts as unchanged.
        val name = nameEdit?.text?.toString()?.trim() ?: return false
        val info = data.landscapeInfo
        if (name.isEmpty() || name == info.getManifest().getName()) return false
        // The manifest is copied, changed and set back rather than edited in place, so the
        // landscape info holds a new manifest object.
        val manifest = info.getManifest().copy()
        manifest.setName(name)
        info.setManifest(manifest)
        setLandscapeUpdated(true)
        return true
    }
}
