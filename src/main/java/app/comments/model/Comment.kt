package app.comments.model

import yo.comments.api.commento.model.Commenter

/**
 * One comment of a landscape thread as the screen shows it: [parentHex] is null for a top-level
 * comment, [depth] is 1 at the top and grows by one per reply level. [hasMoreReplies] means the
 * server holds replies that are not loaded into [replies] yet.
 */
class Comment(
    val id: String,
    var text: String,
    val commenter: Commenter,
    val parentHex: String?,
    val depth: Int,
    var state: Int = STATE_APPROVED,
) {
    val replies: MutableList<Comment> = mutableListOf()
    var hasMoreReplies = false

    /** Comments of the app's moderators are shown under the app's name. */
    val isHighlighted: Boolean get() = commenter.isModerator
    var info: String = ""
    val author: String get() = commenter.name

    override fun toString(): String = "Comment(id=$id, depth=$depth, replies=${replies.size}, more=$hasMoreReplies)"

    companion object {
        const val STATE_UNAPPROVED = 1
        const val STATE_FLAGGED = 2
        const val STATE_APPROVED = 3

        /** Maps Commento's moderation state of a new comment. */
        fun stateOf(state: String?): Int = when (state) {
            "unapproved" -> STATE_UNAPPROVED
            "flagged" -> STATE_FLAGGED
            else -> STATE_APPROVED
        }
    }
}
