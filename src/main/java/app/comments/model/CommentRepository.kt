package app.comments.model

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lib.android.AndroidApp
import yo.comments.api.commento.CommentoWebClient
import yo.comments.api.commento.IdTokenParser
import yo.comments.api.commento.model.Comment as ApiComment
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommonResponse
import yo.comments.api.commento.model.Commenter

/**
 * The comments of one landscape page ("/l/<landscape id>") on the Commento server, kept in a
 * cache of loaded pages, and the commenter session. Top-level comments come a page of [PAGE_SIZE]
 * at a time; replies are loaded per thread. Network calls block: call them off the main thread
 * (the delete switches to IO itself). The commenter token outlives the screen in shared
 * preferences once [saveSession] ran.
 */
class CommentRepository {
    private val client: CommentoWebClient by lazy { CommentoWebClient() }
    private val settings = CommentSettings()
    private val cache = mutableListOf<Comment>()
    private var nextPage = 0
    private var token: String? = prefs().getString(KEY_TOKEN, null)
    private var commenter: Commenter? = null
    private var idTokenName: String? = null

    fun getSettings(): CommentSettings = settings

    fun cachedComments(): List<Comment> = cache.toList()

    fun isSignedIn(): Boolean = token != null

    fun currentCommenter(): Commenter? = commenter

    /** The name from the last Huawei id token, offered when the commenter picks a name. */
    fun currentName(): String? = idTokenName

    /** Asks the server who the stored token belongs to; null when signed out or unknown. */
    fun getCommenterInfo(): Commenter? {
        val token = token ?: return null
        val response = client.self(token) ?: return null
        if (!response.success) return null
        commenter = response.commenter
        return commenter
    }

    /** First page of the thread; the cache starts over. Null when the request failed. */
    fun fetchComments(landscapeId: String): List<Comment>? {
        val page = requestPage(landscapeId, 0) ?: return null
        cache.clear()
        cache.addAll(page)
        nextPage = 1
        return cachedComments()
    }

    /** The next page, appended to the cache; returns just that page. */
    fun fetchPagedComments(landscapeId: String): List<Comment>? {
        val page = requestPage(landscapeId, nextPage) ?: return null
        cache.addAll(page)
        nextPage++
        return page
    }

    /**
     * The one thread that holds comment [replyId]: its top-level comment (found through the
     * comment's context) with every reply loaded.
     */
    fun fetchReplies(landscapeId: String, replyId: String): List<Comment>? {
        val context = client.requestContext(replyId) ?: return null
        if (!context.success) return null
        val rootHex = context.rootParentHex ?: replyId
        val page = requestPage(landscapeId, context.rootParentPosition / PAGE_SIZE) ?: return null
        val root = page.firstOrNull { it.id == rootHex } ?: return null
        if (loadReplies(landscapeId, root) == null) return null
        cache.clear()
        cache.add(root)
        return cachedComments()
    }

    /** Loads all replies under [item] into it; returns them. */
    fun loadMoreComments(landscapeId: String, item: Comment): List<Comment>? = loadReplies(landscapeId, item)

    fun signInWithGoogle(googleToken: String): Commenter? {
        val newToken = client.newToken()?.commenterToken ?: return null
        if (!client.callback(newToken, googleToken)) return null
        token = newToken
        return getCommenterInfo() ?: run {
            token = null
            null
        }
    }

    /** The name stays to be confirmed with [updateProfile]. */
    fun signInWithHuawei(idToken: String): CommonResponse? {
        val newToken = client.newToken()?.commenterToken ?: return null
        val response = client.huaweiCallback(newToken, idToken) ?: return null
        if (!response.success) return null
        token = newToken
        idTokenName = IdTokenParser().parse(idToken)?.displayName
        getCommenterInfo()
        return response
    }

    fun updateProfile(name: String): Boolean {
        val token = token ?: return false
        val response = client.updateName(token, name) ?: return false
        if (!response.success) return false
        return getCommenterInfo() != null
    }

    fun saveSession(landscapeId: String) {
        prefs().edit().putString(KEY_TOKEN, token).apply()
    }

    fun signOut() {
        token = null
        commenter = null
        idTokenName = null
        prefs().edit().remove(KEY_TOKEN).apply()
    }

    fun sendComment(landscapeId: String, message: String): Comment? {
        val token = token ?: return null
        val response = client.postComment(token, pathOf(landscapeId), message, ApiComment.ROOT_PARENT_HEX) ?: return null
        if (!response.success) return null
        val comment = Comment(response.commentHex ?: return null, message, commenter ?: Commenter(""), null, 1,
            Comment.stateOf(response.state))
        cache.add(0, comment)
        settings.total++
        return comment
    }

    fun sendReply(landscapeId: String, message: String, parentId: String): Comment? {
        val token = token ?: return null
        val parent = find(cache, parentId)
        val response = client.postComment(token, pathOf(landscapeId), message, parentId) ?: return null
        if (!response.success) return null
        val comment = Comment(response.commentHex ?: return null, message, commenter ?: Commenter(""), parentId,
            (parent?.depth ?: 1) + 1, Comment.stateOf(response.state))
        parent?.replies?.add(comment)
        return comment
    }

    suspend fun deleteComment(id: String): Boolean = withContext(Dispatchers.IO) {
        val token = token ?: return@withContext false
        val response = client.deleteComment(token, id)
        if (response == null || !response.success) return@withContext false
        if (cache.removeAll { it.id == id }) {
            settings.total--
        } else {
            cache.forEach { removeReply(it, id) }
        }
        true
    }

    private fun requestPage(landscapeId: String, page: Int): List<Comment>? {
        val response = client.rootCommentList(token ?: "anonymous", pathOf(landscapeId), page, PAGE_SIZE) ?: return null
        settings.total = response.totalCount
        settings.isModerator = response.isModerator
        return response.comments.filter { !it.deleted }.map { toComment(it, response, null, 1) }
    }

    private fun loadReplies(landscapeId: String, item: Comment): List<Comment>? {
        val response = client.subTreeCommentList(token ?: "anonymous", pathOf(landscapeId), item.id) ?: return null
        val byParent = response.comments.filter { !it.deleted }.groupBy { it.parentHex }
        fun attach(parent: Comment) {
            parent.replies.clear()
            for (child in byParent[parent.id].orEmpty()) {
                val reply = toComment(child, response, parent.id, parent.depth + 1)
                parent.replies.add(reply)
                attach(reply)
            }
            parent.hasMoreReplies = false
        }
        attach(item)
        return item.replies
    }

    private fun toComment(api: ApiComment, response: CommentListResponse, parentHex: String?, depth: Int): Comment {
        val commenter = response.commenters[api.commenterHex] ?: Commenter("anonymous")
        val comment = Comment(api.commentHex, api.markdown, commenter, parentHex, depth)
        comment.hasMoreReplies = api.repliesCount > 0
        comment.info = "hex=${api.commentHex}, score=${api.score}, date=${api.creationDate}"
        return comment
    }

    private fun find(list: List<Comment>, id: String): Comment? {
        for (comment in list) {
            if (comment.id == id) return comment
            find(comment.replies, id)?.let { return it }
        }
        return null
    }

    private fun removeReply(parent: Comment, id: String) {
        if (!parent.replies.removeAll { it.id == id }) parent.replies.forEach { removeReply(it, id) }
    }

    private fun prefs() = AndroidApp.getInstance().context.getSharedPreferences("comments", Context.MODE_PRIVATE)

    companion object {
        const val PAGE_SIZE = 20
        private const val KEY_TOKEN = "commenterToken"

        /** The Commento page of a landscape, as in the landscape's web link. */
        fun pathOf(landscapeId: String): String = "/l/$landscapeId"
    }
}
