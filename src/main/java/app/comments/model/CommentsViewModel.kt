/*
 * Drives a comment screen. It fetches top-level comments, pages and replies through a
 * CommentRepository, and it signs the user in, posts, replies and deletes. Results go out through
 * ObservableValue and LiveData fields and through optional callbacks that the screen registers.
 * Each network action launches a coroutine on Dispatchers.Main, makes the repository call on
 * Dispatchers.Default, then writes state back on main; an uncaught exception goes to a matching
 * private handler that resets the flags and reports an error. Comments form a tree shown
 * flattened, so a pre-order walk over replies maps view positions to comments. Sends and replies
 * made while signed out wait in pendingAction until sign-in completes.
 */
package app.comments.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.text.TextUtil
import rs.lib.mp.Logger
import rs.lib.mp.thread.ThreadUtil
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.event.ObservableValue
import yo.comments.api.commento.model.Commenter
import yo.host.settings.DebugConfig
import yo.host.settings.PurchaseConfig
import yo.host.ui.landscape.category2.Resource
import yo.host.ui.landscape.organizer.CommenterLiveData
import yo.host.ui.landscape.menu.action.ErrorMessage
import yo.host.ui.landscape.menu.action.FooterState

/**
 * ViewModel for the comment screen.
 */
class CommentsViewModel(app: Application) : AndroidViewModel(app) {
    private var onRetry: (() -> Unit)? = null
    private var onSignInDismissed: (() -> Unit)? = null
    private var onDone: (() -> Unit)? = null
    private var onNameRequested: ((String) -> Unit)? = null
    private var onItemClickListener: ((Int, Comment) -> Unit)? = null
    private var onShareListener: ((String, CharSequence) -> Unit)? = null
    private var onErrorListener: ((ErrorMessage) -> Unit)? = null
    private var onSignInRequired: (() -> Unit)? = null
    private var onStatusListener: ((FooterState) -> Unit)? = null
    private var onLoadStatusListener:((FooterState) -> Unit)? = null
    private var onReplyListener:((Int, Comment) -> Unit)? = null
    private var onPageChangedListener: ((Int)-> Unit)? = null
    private var onCommentPostedListener: ((viewPosition: Int, comment: Comment)-> Unit)? = null
    private var onCommentsLoaded: ((List<Comment>) -> Unit)? = null

    /**
     * Holds one send or reply queued while the user is not signed in. The Google sign-in path runs
     * it right after saving the session, and the Huawei path runs it only once
     * updateNameAndFinishSignIn succeeds. A second queued action replaces the first.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * When non-null, the screen is in reply mode: requestComments fetches this comment's replies
     * instead of top-level comments, and onCommentItemShown does no paging.
     */
    var replyToCommentId: String? = null
    /**
     * The setter removes every occurrence of the fixed text shown, so an id carrying it as a
     * prefix is stored without it. Every request checks that the stored id is non-empty before it
     * launches.
     */
    var landscapeId: String = ""
        set(value) { field = value.replace("com.sample.", "") }


    /**
     * Source of all comment data, the cached list and the session; cachedComments() is what
     * paging, posting, deleting and refresh republish.
     */
    private val repository: CommentRepository = CommentRepository()
    /**
     * Kept so onCleared can cancel a running delete; no other launched job is stored, since each
     * action builds its own scope.
     */
    private var deleteJob: Job? = null

    private val _signedIn = MutableLiveData<Boolean>()
    private val _signInSuccess = MutableLiveData<Boolean>()
    /**
     * Goes false while a fetch or send runs and true once a list has been applied or a send has
     * finished, so here true means the list is ready.
     */
    private val _loading = ObservableValue(false)
    /**
     * DEFAULT is the only state in which paging may start; PROGRESS is set while a request runs
     * and ERROR after a failed fetch.
     */
    private val _status = ObservableValue<FooterState>(FooterState.DEFAULT)
    private val _posting = ObservableValue(false) // true while signing in or sending a comment
    /**
     * Null until the first successful fetch; refresh, onItemClick and shareComment treat null as
     * nothing loaded yet.
     */
    private val _comments = ObservableValue<List<Comment>?>(null)
    private val _commenter: MutableLiveData<Commenter> = CommenterLiveData()

    val loading: ObservableValue<Boolean> get() = _loading
    val status: ObservableValue<FooterState> get() = _status
    val signInSuccess: LiveData<Boolean> get() = _signInSuccess
    val signedIn: LiveData<Boolean> get() = _signedIn
    val posting: ObservableValue<Boolean> get() = _posting
    val comments: ObservableValue<List<Comment>?> get() = _comments
    /**
     * Read from the repository on every access; its total limits paging in onCommentItemShown.
     */
    val commentSettings: CommentSettings get() = repository.getSettings()
    val commenter: LiveData<Commenter> get() = _commenter


    fun onPageChanged(page: Int) {
        onPageChangedListener?.invoke(page)
    }

    /**
     * Starts the next page when the last top-level item of the shown list comes on screen. Nothing
     * happens in reply mode or for items with depth above 1.
     */
    fun onCommentItemShown(item: Comment) {
        if (replyToCommentId != null) return // replies are not paged
        if (item.depth > 1) {
            return
        }

        // Any state other than DEFAULT skips paging, so a running request is not started twice and
        // an error stops paging until status returns to DEFAULT.
        val status = status.get()
        if (status != FooterState.DEFAULT) return

        val settings = repository.getSettings()
        if (settings.total == 0) return

        // Example: total 50 with 20 cached and the shown item equal to the list's last element, so
        // requestCommentsWithPaging runs; with 50 cached nothing happens.
        val cachCount = repository.cachedComments().size
        if (cachCount < settings.total) {
            val list = comments.get() ?: return
            val last = list[list.size - 1]
            if (item == last) {
                Logger.logDebug("CommentsViewModel", "onCommentItemShown: last item shown $item")
                requestCommentsWithPaging()
            }
        }
    }



    /**
     * Maps a view position to its comment through getCommentAt, which throws if the position is
     * past the end of the flattened tree.
     */
    fun onItemClick(viewPosition: Int) {
        val comments = comments.get() ?: return // list not found
        val comment = getCommentAt(viewPosition, comments)
        onItemClickListener?.invoke(viewPosition, comment)
    }

    /**
     * Builds a share text with the quoted body, a link to the comment's anchor on the landscape
     * page and the author, separated by blank lines. It passes this text with a fixed title to the
     * share listener.
     */
    fun shareComment(viewPosition: Int) {
        val comments = comments.get() ?: return // list not found
        val comment = getCommentAt(viewPosition, comments)
        val b = StringBuilder()
        b.append("\"" + comment.text + "\"")
        b.append("\n").append("\n")
        b.append("http://sample.example/l/$landscapeId#commento-" + comment.id)
        b.append("\n").append("\n")
        b.append("Author: " + comment.author)
        b.append("\n").append("\n")
        b.append("\n")
        onShareListener?.invoke("Bad comment", b.toString())
    }


    /**
     * Refetches the list from scratch; if replyToCommentId is set, the replies are fetched
     * instead.
     */
    fun reloadComments() {
        requestComments()
    }

    /**
     * Tells the screen the sign-in was dismissed, then clears the repository session.
     */
    fun onCancelSignIn() {
        Logger.logDebug("CommentsViewModel", "onCancelSignIn")
        onSignInDismissed?.invoke()
        repository.signOut()
    }

    fun onDeleteConfirmed(commentItem: Comment) {
        // The repository call runs directly on Dispatchers.Main here. On success the cached list
        // is republished. A false result and an exception both reach the error listener with the
        // same generic message.
        deleteJob = CoroutineScope(DeleteCommentErrorHandler(this) + Dispatchers.Main).launch {
            val success =  repository.deleteComment(commentItem.id)
            if (success) {
                _comments.set(repository.cachedComments())
            } else {
                val message = ErrorMessage(ErrorStrings.get("Error"), false)
                onErrorListener?.invoke(message)
            }
        }
    }

    fun dismissSignIn() {
        onSignInDismissed?.invoke()
    }

    /**
     * Used by refresh when signed in but no commenter is cached: it fetches commenter info first,
     * then comments. If the info is null, the footer goes to ERROR and no comments are fetched.
     */
    private fun loadCommenterInfoAndComments() {
        CoroutineScope(InfoLoadErrorHandler(this) + Dispatchers.Main).launch {
            loading.set(false)
            status.set(FooterState.PROGRESS)
            val commenterInfo = withContext(Dispatchers.Default) {
                repository.getCommenterInfo()
            }
            if (commenterInfo != null) {
                _commenter.postValue(commenterInfo)
                requestComments()
            } else {
                applyComments(null)
            }
        }
    }



    /**
     * Fetches top-level comments, or the replies of replyToCommentId, and applies them. The thread
     * controller's check runs first, and an empty landscapeId fails check, so both throw before
     * anything launches.
     */
    private fun requestComments() {
        val threadController = ThreadUtil.getThreadController()
        threadController.checkThread()

        check(landscapeId.length > 0)
        CoroutineScope(RequestCommentsErrorHandler(this) + Dispatchers.Main).launch {
            loading.set(false)
            status.set(FooterState.PROGRESS)
            // Copied before switching threads, so the fetch and the choice of apply method use the
            // same value even if replyToCommentId changes meanwhile.
            val replyId = replyToCommentId
            val response = withContext(Dispatchers.Default) {
                if (replyId == null) repository.fetchComments(landscapeId) else
                    repository.fetchReplies(landscapeId, replyId)
            }
            if (replyId != null) {
                applyReplyComments(response)
            } else {
                applyComments(response)
            }
        }
    }

    /**
     * Fetches the next page. Unlike requestComments, it publishes the repository's whole cached
     * list rather than the response, and hands the response itself to onCommentsLoaded.
     */
    private fun requestCommentsWithPaging() {
        val threadController = ThreadUtil.getThreadController()
        threadController.checkThread()

        check(landscapeId.length > 0)
        CoroutineScope(PagedCommentsErrorHandler(this) + Dispatchers.Main).launch {
            loading.set(false)
            status.set(FooterState.PROGRESS)
            val response = withContext(Dispatchers.Default) {
                repository.fetchPagedComments(landscapeId)
            }
            applyCommentsAndNotify(response)
        }
    }

    /**
     * A null list means failure: only status changes, to ERROR, and the shown list stays as it
     * was. On success it sets loading true and status DEFAULT, publishes the list and posts the
     * sign-in state.
     */
    private fun applyComments(comments: List<Comment>?) {
        if (comments == null) {
            status.set(FooterState.ERROR)
        } else {
            loading.set(true)
            status.set(FooterState.DEFAULT)
            _comments.set(comments)
            _signedIn.postValue(repository.isSignedIn())
        }
    }

    private fun applyCommentsAndNotify(comments: List<Comment>?) {
        if (comments == null) {
            status.set(FooterState.ERROR)
        } else {
            loading.set(true)
            status.set(FooterState.DEFAULT)
            _comments.set(repository.cachedComments())
            onCommentsLoaded?.invoke(comments)
        }
    }

    /**
     * Returns with no change if reply mode was left before the response arrived.
     */
    private fun applyReplyComments(comments: List<Comment>?) {
        val replyId = replyToCommentId ?: return
        if (comments == null) {
            status.set(FooterState.ERROR)
        } else {
            loading.set(true)
            status.set(FooterState.DEFAULT)
            _comments.set(comments)
            // Finds the replied-to comment in the new list and reports it to the item click
            // listener with its flattened position, for example 0 if it heads the list; if it is
            // absent, nothing is reported.
            val position = findCommentPosition(replyId)
            if (position != null) {
                getOnItemClickListener()?.invoke(position.index, position.item)
            }

            _signedIn.postValue(repository.isSignedIn())
        }
    }

    /**
     * Turns a fetch result into a Resource for loadMore's callback: null becomes error with no
     * data, anything else becomes success with the list.
     */
    private fun postResult(comments: List<Comment>?, onResult: (result: Resource<List<Comment>>)-> Unit) {
        if (comments == null) {
            onResult.invoke(Resource.error(null))
        } else {
            onResult.invoke(Resource.success(comments))
        }
    }

    /**
     * Walks the shown list in the same pre-order as getCommentAt and returns the comment with the
     * given id together with its flattened index. Returns null if the list is unset or lacks the
     * id.
     */
    private fun findCommentPosition(hex: String):CommentPosition? {
        val list = comments.get() ?: return null // list not found
        val mutable = list.toMutableList()
        var index = 0

        while (mutable.isNotEmpty()) {
            val comment = mutable.removeAt(0)
            if (comment.id == hex) return CommentPosition(comment, index)
            // Inserting replies at the head makes the walk depth-first: for [A with replies B, C;
            // D] the order is A, B, C, D with indexes 0 to 3.
            if (comment.replies.isNotEmpty()) mutable.addAll(0, comment.replies)
            index++ // next position
        }
        return null
    }

    /**
     * Returns the comment at a flattened view position: with [A with replies B, C; D], position 2
     * is C, and position 4 throws with the top-level count in the message.
     */
    private fun getCommentAt(viewPosition: Int, list: List<Comment>): Comment {
        val mutable = list.toMutableList()
        var position = 0

        while (mutable.isNotEmpty()) {
            val comment = mutable.removeAt(0)
            if (position == viewPosition) return comment // found it!
            if (comment.replies.isNotEmpty()) mutable.addAll(0, comment.replies)
            position++ // next position
        }
        throw RuntimeException("Item NOT found for index=$viewPosition, count=${list.size}")
    }

    /**
     * Same walk, matched by id. It throws if the id is absent; inside sendReply that ends in
     * SendReplyErrorHandler.
     */
    private fun findCommentIndex(comment: Comment, list: List<Comment>):Int {
        val mutable = list.toMutableList()
        var index = 0

        while (mutable.isNotEmpty()) {
            val item = mutable.removeAt(0)
            if (comment.id == item.id) return index
            if (item.replies.isNotEmpty()) mutable.addAll(0, item.replies)
            index++ // next position
        }
        throw RuntimeException("Item NOT found hex=${comment.id}, count=${list.size}")
    }

    /**
     * On a commenter response it publishes the commenter, saves the session for the landscape,
     * runs and clears any queued action, then posts true to both sign-in fields. A null response
     * posts false to both.
     */
    fun signInWithGoogleToken(token: String) {
        Logger.logDebug("CommentsViewModel", "signInWithGoogleToken")
        CoroutineScope(SignInGoogleErrorHandler(this) + Dispatchers.Main).launch {
            _posting.set(true)
            val response = withContext(Dispatchers.Default) {
                repository.signInWithGoogle(token)
            }
            if (response != null) {
                _commenter.postValue(response)
                // The session is saved before the queued action runs.
                withContext(Dispatchers.Default) {
                    repository.saveSession(landscapeId)
                }

                pendingAction?.invoke()
                pendingAction = null

                _signedIn.postValue(true)
                _signInSuccess.postValue(true)
                _posting.set(false)
            } else {
                _signedIn.postValue(false)
                _signInSuccess.postValue(false)
                _posting.set(false)
            }
        }
    }

    /**
     * Huawei sign-in ends in a name prompt rather than a finished sign-in. On success it picks a
     * default name, clears posting and calls onNameRequested; the sign-in is completed by
     * updateNameAndFinishSignIn.
     */
    fun signInWithHuaweiToken(token: String) {
        Logger.logDebug("CommentsViewModel", "signInWithGoogleToken")

        CoroutineScope(SignInHuaweiErrorHandler(this) + Dispatchers.Main).launch {
            _posting.set(true)
            val response = withContext(Dispatchers.Default) {
                repository.signInWithHuawei(token)
            }
            if (response != null) {
                // The repository's current name, or "" if it has none, is the default. It is
                // replaced by the commenter's name when that name is non-empty and not
                // "anonymous"; a commenter named "anonymous" keeps the repository's name.
                var huaweiName = repository.currentName() ?: ""
                val currentCommenter = repository.currentCommenter()
                if (currentCommenter != null && currentCommenter.name.length > 0 && currentCommenter.name != "anonymous") {
                    huaweiName = currentCommenter.name
                }

                _posting.set(false)
                // With no name listener registered this throws, and SignInHuaweiErrorHandler then
                // signs out and reports an error.
                checkNotNull(onNameRequested)
                onNameRequested?.invoke(huaweiName)
            } // commenter is not null
        }
    }

    /**
     * Updates the profile name. On success it publishes the commenter, saves the session and runs
     * any queued action; signedIn and signInSuccess get the same outcome either way.
     */
    fun updateNameAndFinishSignIn(name: String) {

        Logger.logDebug("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        // An empty name throws here, on the caller's thread, before any coroutine exists, so no
        // error handler sees it.
        check(name.length > 0)
        CoroutineScope(UpdateNameErrorHandler(this) + Dispatchers.Main).launch {
            _posting.set(true)

            val profileUpdated = withContext(Dispatchers.Default) {
                repository.updateProfile(name)
            }
            var success = false
            // Success needs both the profile update and a non-null current commenter afterwards.
            if (profileUpdated) {
                val commenter = repository.currentCommenter()
                if (commenter != null) {
                    _commenter.postValue(commenter)
                    success = true
                }
            }
            if (success) {
                withContext(Dispatchers.Default) {
                    repository.saveSession(landscapeId)
                }

                if (pendingAction != null) {
                    pendingAction?.invoke()
                    pendingAction = null
                }
            }
            _signedIn.postValue(success)
            _signInSuccess.postValue(success)
            _posting.set(false)

            Logger.logDebug("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$success")
        }
    }

    /**
     * With no list yet, it loads one, first fetching commenter info if signed in but no commenter
     * is cached. With a list, it republishes the cached list through the thread controller and
     * posts the sign-in state.
     */
    fun refresh() {
        // Same meaning as in applyComments: true only when a list exists.
        _loading.set(comments.get() != null)
        if (comments.get() == null) {
            // When a request is already shown as running, PROGRESS is set again through the thread
            // controller's post.
            if (_status.get() == FooterState.PROGRESS) {
                val threadController = ThreadUtil.getThreadController()
                threadController.post {
                    _status.set(FooterState.PROGRESS)
                }
            }

            if (repository.isSignedIn() && repository.currentCommenter() == null) {
                loadCommenterInfoAndComments()
            } else {
                requestComments()
            }
        } else {
            val threadController = ThreadUtil.getThreadController()
            threadController.post {
                _comments.set(repository.cachedComments())
            }
            _signedIn.postValue(repository.isSignedIn())
        }
    }


    fun setOnErrorListener(value: ((ErrorMessage) -> Unit)?) {
        onErrorListener = value
    }
    fun getOnErrorListener(): ((ErrorMessage) -> Unit)? {
        return onErrorListener
    }

    fun getOnLoadStatusListener(): ((FooterState) -> Unit)? {
        return onLoadStatusListener
    }

    fun setOnLoadStatusListener(value: ((FooterState) -> Unit)?) {
        onLoadStatusListener = value
    }


    fun getOnStatusListener(): ((FooterState) -> Unit)? {
        return onStatusListener
    }

    fun setOnStatusListener(value: ((FooterState) -> Unit)?) {
        onStatusListener = value
    }

    fun setOnCommentPostedListener(value: ((Int, Comment) -> Unit)?) {
        onCommentPostedListener = value
    }
    fun getOnCommentPostedListener(): ((Int, Comment) -> Unit)? {
        return onCommentPostedListener
    }


    fun setOnSignInDismissed(value: (() -> Unit)?) {
        onSignInDismissed = value
    }

    fun setOnSignInRequired(value: (() -> Unit)?) {
        onSignInRequired = value
    }

    fun setOnItemClickListener(value: ((Int, Comment) -> Unit)?) {
        onItemClickListener = value
    }

    fun setOnNameRequested(value: ((String) -> Unit)?) {
        onNameRequested = value
    }

    fun setOnShareListener(value: ((String, CharSequence) -> Unit)?) {
        onShareListener = value
    }

    fun setOnPageChangedListener(value: ((Int)-> Unit)?) {
        onPageChangedListener = value
    }

    fun setOnReplyListener(value: ((Int, Comment) -> Unit)?) {
        onReplyListener = value
    }

    fun setOnCommentsLoaded(value: ((List<Comment>)-> Unit)?) {
        onCommentsLoaded = value
    }


    fun getOnNameRequested(): ((String)-> Unit)? {
        return onNameRequested
    }

    fun getOnItemClickListener():((Int, Comment) -> Unit)? {
        return onItemClickListener
    }

    /**
     * Sends right away when signed in; otherwise it queues the send and asks the screen to start
     * sign-in.
     */
    fun sendMessage(message: String) {
        if (repository.isSignedIn()) {
            sendComment(message)
        } else {
            pendingAction = {
                sendComment(message)
            }
            onSignInRequired?.invoke()
        }
    }

    /**
     * Progress goes out through onLoadStatusListener and the posting and loading flags, and both
     * flags are reset when the response arrives.
     */
    private fun sendComment(message: String) {
        CoroutineScope(SendCommentErrorHandler(this) + Dispatchers.Main).launch {
            onLoadStatusListener?.invoke(FooterState.PROGRESS)
            _posting.set(true)
            _loading.set(false)
            val response = withContext(Dispatchers.Default) {
                repository.sendComment(landscapeId, message)
            }
            _posting.set(false)
            _loading.set(true)
            // A null response is thrown, so this failure takes the same path as any other, in
            // SendCommentErrorHandler.
            if (response == null) {
                throw Exception("Error sending comment")
            } else {
                 onLoadStatusListener?.invoke(FooterState.SUCCESS)
                 // Passes -1 as the position, where sendReply passes the flattened index of the
                 // parent comment.
                 onCommentPostedListener?.invoke(-1, response)
                 // The shown list heads with the new comment, so view positions find it.
                 _comments.set(repository.cachedComments())
            }
        }
    }

    /**
     * Unlike sendMessage's, the queued lambda also clears pendingAction itself.
     */
    fun sendReplyOrQueue(message: String, replyCommentItem: Comment) {
        if (repository.isSignedIn()) {
            sendReply(message, replyCommentItem)
        } else {
            pendingAction = {
                sendReply(message, replyCommentItem)
                pendingAction = null
            }
            onSignInRequired?.invoke()
        }
    }

    /**
     * Reports through onStatusListener, where sendComment uses onLoadStatusListener. On success
     * the posted listener gets the parent's flattened index.
     */
    private fun sendReply(message: String, replyComment: Comment) {
        CoroutineScope(SendReplyErrorHandler(this) + Dispatchers.Main).launch {
            onStatusListener?.invoke(FooterState.PROGRESS)
            val response = withContext(Dispatchers.Default) {
                repository.sendReply(landscapeId, message, replyComment.id)
            }
            if (response != null) {
                onStatusListener?.invoke(FooterState.SUCCESS)
                // The list must already be loaded; a null list, like a parent missing from
                // findCommentIndex, throws into SendReplyErrorHandler.
                val list = checkNotNull(comments.get())
                val position = findCommentIndex(replyComment, list)
                onCommentPostedListener?.invoke(position, response)
            } else {
                onStatusListener?.invoke(FooterState.ERROR)
            }
        }
    }

    /**
     * Clears the repository session and posts false to both sign-in LiveData fields.
     */
    fun signOut() {
        repository.signOut()
        _signedIn.postValue(false)
        _signInSuccess.postValue(false)
    }

    /**
     * Disposes the loading value, nulls the callbacks listed here and cancels a running delete;
     * coroutines launched by the other actions run in their own scopes.
     */
    override fun onCleared() {
        _loading.dispose()
        onRetry = null
        onSignInDismissed = null
        onDone = null
        onNameRequested = null
        onShareListener = null
        onErrorListener = null
        onSignInRequired = null
        onItemClickListener = null

        deleteJob?.cancel()
        deleteJob = null

        onLoadStatusListener = null
    }

    /**
     * Loads more comments under the given item and reports only through the callback, not the
     * shared fields: first loading, then success or error. An exception also reaches the callback
     * as an error, through LoadMoreErrorHandler.
     */
    fun loadMore(item: Comment, callback: (result: Resource<List<Comment>>)->Unit) {
        val threadController = ThreadUtil.getThreadController()
        threadController.checkThread()

        check(landscapeId.length > 0)
        CoroutineScope(LoadMoreErrorHandler(this, callback) + Dispatchers.Main).launch {
            callback.invoke(Resource.loading())
            val response = withContext(Dispatchers.Default) {
                repository.loadMoreComments(landscapeId, item)
            }

            postResult(response, callback)
        }

    }

    /**
     * Chooses the sign-in path by the configured store vendor; the token passes through
     * TextUtil.formatForLog before it is logged.
     */
    fun onSignInSuccess(token: String) {
        Logger.logIfEnabled("CommentsViewModel", "onSignInSuccess: token=${TextUtil.formatForLog(token)}")
        if (PurchaseConfig.store == DebugConfig.StoreVendor.HUAWEI) {
            signInWithHuaweiToken(token)
        } else {
            signInWithGoogleToken(token)
        }
    }

    /**
     * Pairs a comment with its flattened index for applyReplyComments.
     */
    private inner class CommentPosition(val item: Comment, val index: Int)

// ------------- Exception Handlers -----------------

    private class SignInGoogleErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {

        /**
         * Each handler is a context element under the CoroutineExceptionHandler key, so an
         * uncaught exception in the coroutine it was launched with ends there. This one clears
         * posting and posts signedIn false; it sends nothing to the error listener and leaves
         * signInSuccess unchanged.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.posting.set(false)
            vm._signedIn.postValue(false)
        }
    }

    private class SignInHuaweiErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {

        /**
         * Huawei sign-in failures also clear the repository session and show the generic error.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.posting.set(false)
            vm._signedIn.postValue(false)
            vm.repository.signOut()
            val listener = vm.getOnErrorListener()
            val message = ErrorMessage(ErrorStrings.get("Error"), false)
            listener?.invoke(message)

        }
    }

    private class InfoLoadErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Handled the same as null commenter info: the footer goes to ERROR.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.applyComments(null)
        }
    }

    private class RequestCommentsErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * A fetch exception is shown the same way as a null response.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.applyComments(null)
        }
    }

    private class PagedCommentsErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Sets ERROR, which also stops paging in onCommentItemShown until status is DEFAULT again.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.applyCommentsAndNotify(null)
        }
    }

    private class LoadMoreErrorHandler(val vm: CommentsViewModel, val onResult: (result: Resource<List<Comment>>)->Unit) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * The loadMore caller gets an error Resource without data.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.postResult(null, onResult)
        }
    }

    private class SendCommentErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Resets posting and loading as a finished send would, marks the footer ERROR and shows
         * the generic error; this also covers the exception sendComment throws on a null response.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()

            vm.posting.set(false)
            vm.loading.set(true);

            vm.onLoadStatusListener?.invoke(FooterState.ERROR)

            val listener = vm.getOnErrorListener()
            val message = ErrorMessage(ErrorStrings.get("Error"), false)
            listener?.invoke(message)
        }
    }

    private class SendReplyErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Exceptions set ERROR and show the error message, whereas a null reply response in
         * sendReply only sets ERROR.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.onStatusListener?.invoke(FooterState.ERROR)

            val listener = vm.getOnErrorListener()
            val message = ErrorMessage(ErrorStrings.get("Error"), false)
            listener?.invoke(message)
        }
    }

    private class UpdateNameErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * As with a Huawei failure, the session is cleared and the generic error is shown.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.posting.set(false)
            vm._signedIn.postValue(false)
            vm.repository.signOut()
            val listener = vm.getOnErrorListener()
            val message = ErrorMessage(ErrorStrings.get("Error"), false)
            listener?.invoke(message)
        }
    }

    private class DeleteCommentErrorHandler(val vm: CommentsViewModel) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Delete failures only report the error; the shown list is unchanged.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            val listener = vm.getOnErrorListener()
            val message = ErrorMessage(ErrorStrings.get("Error"), false)
            listener?.invoke(message)
        }
    }

    // ------------- end Exception Handlers -----------------

}
