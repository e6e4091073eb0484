/*
 * Logs the list view and its height, then scrolls the item at the stored position to the list
 * bottom.
 */
package yo.host.ui.landscape.card

import rs.lib.mp.Logger

class LayoutHeightLogAction(private val fragment: LandscapeCardFragment, private val position: Int) : () -> Unit {

    override fun invoke() {
        Logger.d("LandscapeCardFragment", "onGlobalLayout: ${fragment.recyclerView} ${fragment.recyclerView.height}")
        fragment.scrollItemToBottomOf(position)
    }
}
