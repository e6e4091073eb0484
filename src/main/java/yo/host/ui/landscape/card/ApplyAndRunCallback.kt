/*
 * Scrolls the item at the stored position to the list bottom, then runs the wrapped callback.
 */
package yo.host.ui.landscape.card

class ApplyAndRunCallback(private val fragment: LandscapeCardFragment, private val position: Int, private val callback: () -> Unit) : () -> Unit {

    override fun invoke() {
        fragment.scrollItemToBottomOf(position)
        callback()
    }
}
