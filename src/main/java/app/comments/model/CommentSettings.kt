package app.comments.model

/**
 * What the server said about the whole thread: [total] top-level comments, of which only some
 * pages may be loaded, and whether the signed-in commenter moderates it.
 */
class CommentSettings {
    var total = 0
    var isModerator = false
}
