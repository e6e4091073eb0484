/*
 * Shows the reply input for the comment, prefilled with the text, after queuing a scroll of the
 * item at the position for once the list is laid out.
 */
package yo.host.ui.landscape.card

import app.comments.model.Comment
import lib.android.ui.view.util.ViewVisibilityUtils

class LayoutAttachAction(private val fragment: LandscapeCardFragment,
                         private val comment: Comment,
                         private val text: String,
                         private val position: Int) : () -> Unit {
    override fun invoke() {
        ViewVisibilityUtils.runWhenLaidOut(fragment.recyclerView, LayoutHeightLogAction(fragment, position))
        fragment.replyFragment.showInput(comment, text)
    }
}
