/*
 * Shows one landscape's card. onCreate reads the LandscapeItem from the arguments. onCreateView
 * binds the cover view model to the picture, then finds or adds three child fragments by tag:
 * server info, comments and reply input. onViewCreated starts the cover load and may scroll the
 * comment list. onDestroyView drops the cover observers, and onDestroy drops the manifest task
 * reference, so both must run only after the steps that set them up.
 */
package yo.host.ui.landscape.card

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentInputFragment
import app.comments.CommentsFragment
import app.comments.CommentsListAdapter
import app.comments.model.CommentsViewModel
import lib.android.ui.view.util.ViewVisibilityUtils
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.ui.landscape.menu.action.FooterState
import yo.host.ui.landscape.view.LandscapeItem
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask

/**
 * The card of one landscape: its cover, its server info (likes, downloads) and its comment thread
 * with the input bar. Arguments come from [createArguments]; the comment fragments are children of
 * this one and share its [commentsViewModel].
 */
class LandscapeCardFragment : Fragment() {
    lateinit var landscapeItem: LandscapeItem
    lateinit var recyclerView: RecyclerView
    lateinit var replyFragment: CommentInputFragment

    /**
     * Both view models are created on first access, which happens in onCreateView. They are held
     * in this fragment's ViewModelStore, so they survive a configuration change together with the
     * fragment.
     */
    val commentsViewModel: CommentsViewModel by lazy { ViewModelProvider(this)[CommentsViewModel::class.java] }
    val coverViewModel: CoverViewModel by lazy { ViewModelProvider(this)[CoverViewModel::class.java] }

    private var manifestTask: LandscapeManifestLoadTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // checkNotNull throws when ARG_ITEM is missing, so the card must be opened with arguments
        // that carry the item, as createArguments builds them.
        landscapeItem = checkNotNull(args.getParcelable(ARG_ITEM))
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.landscape_card_fragment, container, false)
        val args = requireArguments()
        root.findViewById<TextView>(R.id.title).text = landscapeItem.title
        val picture = root.findViewById<ImageView>(R.id.picture)
        // The item is set again on every view creation, before onViewCreated calls loadCover, so
        // the view model loads the cover of this card's landscape.
        coverViewModel.landscapeItem = landscapeItem
        // The low-res cover stands in until the full one (downloaded, or from the disk cache) is shown; a failed
        // full load keeps it.
        coverViewModel.bitmapCallback = { if (coverViewModel.coverResult.value?.bitmap == null) picture.setImageBitmap(it) }
        // This observer holds the picture of the current view; onDestroyView removes it so that a
        // destroyed view is not updated or kept.
        coverViewModel.coverResult.observe { BitmapCallback(picture)(it?.bitmap) }

        recyclerView = root.findViewById(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val adapter = CommentsListAdapter()
        recyclerView.adapter = adapter

        val fm = childFragmentManager
        // The server info fragment has no view of its own: it fills the card's likes/downloads row.
        val details = root.findViewById<ViewGroup>(R.id.details)
        val infoView = inflater.inflate(R.layout.landscape_card_server_info, details, false)
        details.addView(infoView)
        // Looking the child up by tag first reuses a fragment the child manager restored after
        // recreation instead of adding a second one. commitNow attaches it at once, so the
        // onViewCreated(infoView) call just below reaches an added fragment.
        val serverInfo = fm.findFragmentByTag(TAG_SERVER_INFO) as ServerInfoFragment?
            ?: ServerInfoFragment.factory.create(landscapeItem).also {
                fm.beginTransaction().add(it, TAG_SERVER_INFO).commitNow()
            }
        serverInfo.onViewCreated(infoView)
        val comments = fm.findFragmentByTag(TAG_COMMENTS) as CommentsFragment?
            ?: CommentsFragment.factory.create(landscapeItem.shortId ?: landscapeItem.landscapeId, args.getString(ARG_COMMENT_HEX)).also {
                fm.beginTransaction().add(it, TAG_COMMENTS).commitNow()
            }
        // The comments' error state, with a retry of the thread's load.
        val commentsError = root.findViewById<View>(R.id.comments_error)
        commentsError.findViewById<TextView>(R.id.message).text = ErrorStrings.get("Error")
        commentsError.findViewById<Button>(R.id.button).text = ErrorStrings.get("Retry")
        commentsError.findViewById<Button>(R.id.button).setOnClickListener { commentsViewModel.reloadComments() }
        // The error view is visible only while the footer state is ERROR; every other state hides
        // it.
        comments.setItemSelectedCallback { ViewVisibilityUtils.setVisible(commentsError, it == FooterState.ERROR) }
        comments.bindAdapter(adapter)
        comments.bindViews(root.findViewById(R.id.comments_bar))

        // The same find-or-add by tag as the other two children, committed at once so bindView can
        // follow directly.
        replyFragment = fm.findFragmentByTag(TAG_REPLY) as CommentInputFragment?
            ?: CommentInputFragment().also { fm.beginTransaction().add(it, TAG_REPLY).commitNow() }
        replyFragment.bindView(root.findViewById(R.id.footer))
        // Reply: the input bar opens under the comment, addressed to its author.
        commentsViewModel.setOnItemClickListener { position, comment -> LayoutAttachAction(this, comment, comment.author, position).invoke() }
        commentsViewModel.setOnNameRequested { showNameDialog(it) }
        return root
    }

    /** The commenter confirms (or edits) the name the comments show, which finishes sign-in. */
    private fun showNameDialog(name: String) {
        val input = EditText(requireContext())
        input.setText(name)
        AlertDialog.Builder(requireContext())
            .setTitle(ErrorStrings.get("Name"))
            .setView(input)
            .setPositiveButton(ErrorStrings.get("OK")) { _, _ -> CommentSubmitCallback(this).invoke(input.text.toString().trim()) }
            .setNegativeButton(ErrorStrings.get("Cancel")) { _, _ -> CommentsRefreshAction(this).invoke() }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.landscape_card, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the share item is handled here; every other item goes to the default handling.
        if (item.itemId != R.id.share) return super.onOptionsItemSelected(item)
        val controller = LandscapeCoverShareController(requireContext())
        // The intent can arrive after the fragment has left its activity, and
        // Fragment.startActivity throws when the fragment is not attached, hence the isAdded
        // check.
        controller.onIntentReady = { if (isAdded) startActivity(it) }
        controller.shareAsync(landscapeItem)
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view recreated while a cover load is still running does not start a second load.
        if (!coverViewModel.isLoading.value) {
            coverViewModel.loadCover()
        }
        // The position defaults to 0, the first row, and is used only when ARG_OPEN_COMMENTS is
        // true.
        val position = requireArguments().getInt(ARG_SCROLL_POSITION, 0)
        if (requireArguments().getBoolean(ARG_OPEN_COMMENTS, false)) {
            scrollItemToBottomOf(position)
        }
    }

    override fun onDestroyView() {
        // Removes every observer of coverResult, including the one that holds this view's picture,
        // before the view is torn down.
        coverViewModel.coverResult.removeAll()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Only the reference is dropped here; the task itself is not stopped.
        manifestTask = null
        super.onDestroy()
    }

    /** Scrolls the comment list so that the row at [position] is in view. */
    fun scrollItemToBottomOf(position: Int) {
        // Negative positions are ignored. No upper bound is checked here, so a position past the
        // list's end goes straight to scrollToPosition.
        if (position < 0) return
        recyclerView.scrollToPosition(position)
    }

    /** The menu depends on the landscape info; rebuilt when the info arrives. */
    fun invalidateMenuOf() {
        activity?.invalidateOptionsMenu()
    }

    fun setManifestTask(task: LandscapeManifestLoadTask?) {
        manifestTask = task
    }

    companion object {
        const val ARG_LOCATION_NAME = "locationName"
        const val ARG_IS_GEO_LOCATION = "isGeoLocation"
        const val ARG_ITEM = "item"
        const val ARG_OPEN_COMMENTS = "openComments"
        const val ARG_SCROLL_POSITION = "scrollPosition"
        const val ARG_COMMENT_HEX = "commentHex"
        private const val TAG_COMMENTS = "CommentsFragment"
        private const val TAG_SERVER_INFO = "ServerInfoFragment"
        private const val TAG_REPLY = "CommentInputFragment"

        /** The card's arguments, also the extras of the card activities' intents. */
        @JvmStatic
        @JvmOverloads
        fun createArguments(
            locationName: String?,
            isGeoLocation: Boolean,
            item: LandscapeItem,
            openComments: Boolean = false,
            scrollPosition: Int = 0,
            commentHex: String? = null,
        ): Bundle {
            val args = Bundle()
            args.putString(ARG_LOCATION_NAME, locationName)
            args.putBoolean(ARG_IS_GEO_LOCATION, isGeoLocation)
            // The item is stored as a Parcelable, and onCreate reads it back with getParcelable
            // under the same key.
            args.putParcelable(ARG_ITEM, item)
            args.putBoolean(ARG_OPEN_COMMENTS, openComments)
            args.putInt(ARG_SCROLL_POSITION, scrollPosition)
            // A null commentHex is stored as null, and the comments fragment then receives null.
            args.putString(ARG_COMMENT_HEX, commentHex)
            return args
        }
    }
}
