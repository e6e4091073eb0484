package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lib.android.platform.services.StorageIntents
import n.e.host.HostFragment
import rs.lib.mp.display.Point2
import rs.lib.mp.event.EventFlow
import yo.app.PageSwitcher
import yo.app.R
import yo.host.StoragePermissionWizard
import yo.host.ui.landscape.cover.FileInfoReader
import yo.host.ui.landscape.cover.ThumbnailSizer
import yo.host.ui.landscape.loader.bitmap.LandscapeThumbnailLoader
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel
import yo.host.ui.landscape.view.CategoryActionsView
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.CreateLandscapeViewHolder
import yo.host.ui.landscape.view.LandscapeItem
import yo.host.ui.landscape.view.LandscapeItemViewHolder
import yo.host.ui.landscape.view.LandscapeListener
import yo.valdero.activity.ValdeRoActivity

/**
 * The landscape organizer screen: one row per category (title and a horizontal strip of
 * landscapes); tapping a landscape makes it the organizer's result through the
 * [LandscapeOrganizerViewModel], which the host observes. Its arguments are the organizer params
 * ([LandscapeOrganizerParams.fromArgs]).
 */
class LandscapeOrganizerFragment : HostFragment() {
    /** Told when the fragment is attached to its host, with this fragment. */
    @JvmField
    val onAttached = EventFlow<Fragment>()

    /** Told when the fragment leaves its host. */
    @JvmField
    val onDetach = EventFlow<Fragment>()

    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var list: RecyclerView
    private val adapter = CategoryAdapter()
    private lateinit var thumbnailLoader: LandscapeThumbnailLoader
    private val itemSize by lazy { ThumbnailSizer.INSTANCE.getItemSize(requireActivity()) }

    /** The storage wizard's folder pick comes back under request 12, which also resumes a waiting import. */
    private val storageSwitcher = PageSwitcher(REQUEST_STORAGE)

    init {
        logTag = "LandscapeOrganizerFragment"
    }

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        onAttached.dispatch(this)
    }

    override fun onDetach() {
        super.onDetach()
        onDetach.dispatch(this)
    }

    /** Back closes the organizer with a cancelled result (the host then keeps the landscape it has). */
    override fun doBackPressed(): Boolean {
        viewModel.cancel()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[LandscapeOrganizerViewModel::class.java]
        if (viewModel.params == null) {
            viewModel.applyArguments(arguments ?: Bundle())
        }
        viewModel.photoRequests.add { onPhotoRequest(it) }
        viewModel.storageRequests.add { onPurchaseFlow(it) }
        viewModel.restoreRequests.add { startActivityForResult(StorageIntents.createAccessIntent(), REQUEST_RESTORE) }
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
        list = root.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        thumbnailLoader = LandscapeThumbnailLoader(requireActivity())
        thumbnailLoader.setThumbnailSize(Point2(itemSize.toFloat(), itemSize.toFloat()))
        // A thumbnail made from a landscape's archive is ready later: the rows are bound again to load it.
        thumbnailLoader.readyEvents.add { adapter.notifyDataSetChanged() }
        // The categories live data passes on only values set after observing: a view made again
        // (the organizer reopened) starts from the current ones.
        adapter.categories = viewModel.categories.value ?: emptyList()
        viewModel.categories.observe(viewLifecycleOwner) { categories ->
            adapter.categories = categories ?: emptyList()
            adapter.notifyDataSetChanged()
        }
        viewModel.toastState.observe(viewLifecycleOwner) { showErrorToast(it.message) }
        viewModel.importProgress.observe(viewLifecycleOwner) { onLoadingStateChange(it.enabled) }
        // The "+" speed dial (Browse / Photos / Camera) is a child sharing this fragment's view model.
        if (childFragmentManager.findFragmentByTag(SPEED_DIAL_TAG) == null) {
            childFragmentManager.beginTransaction().add(SpeedDialFragment(), SPEED_DIAL_TAG).commit()
        }
        return root
    }

    override fun onDestroyView() {
        thumbnailLoader.dispose(false)
        super.onDestroyView()
    }

    override fun onDestroy() {
        viewModel.photoRequests.removeAll()
        viewModel.storageRequests.removeAll()
        viewModel.restoreRequests.removeAll()
        super.onDestroy()
    }

    fun onLoadingStateChange(loading: Boolean) {
        view?.findViewById<View>(R.id.progress)?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun startActivityAsync(intent: Intent) {
        view?.post { if (isAdded) startActivity(intent) } ?: startActivity(intent)
    }

    /** A storage step needs the user's permission before the photo flow can go on. */
    fun onPurchaseFlow(mode: StoragePermissionWizard.Mode) {
        StoragePermissionWizard(this, storageSwitcher).start(mode)
    }

    fun showErrorToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    fun bindCoverView(view: View, item: LandscapeItem) {
        view.findViewById<TextView>(R.id.text)?.text = item.title
    }

    fun setContentPadding(enabled: Boolean) {
        val padding = if (enabled) resources.getDimensionPixelSize(R.dimen.base_content_margin) else 0
        list.setPadding(0, 0, 0, padding)
    }

    private fun onPhotoRequest(kind: Int) {
        val intent = when (kind) {
            LandscapeOrganizerViewModel.PHOTO_CAMERA -> Intent("android.media.action.IMAGE_CAPTURE")
            LandscapeOrganizerViewModel.PHOTO_GALLERY -> Intent(Intent.ACTION_PICK).setType("image/*")
            else -> Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        }
        startActivityForResult(intent, REQUEST_PHOTO + kind)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A picked .yla file is imported; a photo opens the photo landscape editor.
        if (requestCode == REQUEST_PHOTO + LandscapeOrganizerViewModel.PHOTO_BROWSE && resultCode == Activity.RESULT_OK && uri != null
            && FileInfoReader.getFileInfo(requireContext(), uri)?.isLandscapeFile == true) {
            viewModel.importController.onFileSelected(uri)
            return
        }
        if (requestCode in REQUEST_PHOTO..REQUEST_PHOTO + 2 && resultCode == Activity.RESULT_OK && uri != null) {
            // The main screen takes the saved landscape (its request 22), closing the organizer.
            launchValdeRo(parentFragment ?: this, uri, REQUEST_VALDERO, Bundle.EMPTY)
            return
        }
        storageSwitcher.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_STORAGE || requestCode == REQUEST_RESTORE) {
            viewModel.importController.onActivityResult(requestCode, mapResultCode(resultCode), data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** One category row: its title (with the "new" badge of a new category) and a horizontal strip of its landscapes. */
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.title)
        private val actions: CategoryActionsView = itemView.findViewById(R.id.category_actions)
        private val items: RecyclerView = itemView.findViewById(R.id.images)
        private val itemAdapter = ItemAdapter()

        init {
            items.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            items.adapter = itemAdapter
        }

        fun bind(category: CategoryViewItem) {
            title.text = category.title
            title.setOnClickListener { viewModel.onCategoryClick(category) }
            itemView.findViewById<View>(R.id.iv_new).visibility = if (category.isNew) View.VISIBLE else View.GONE
            actions.bind(bindingAdapterPosition, category, viewModel)
            itemAdapter.category = category
            refresh()
        }

        fun refresh() {
            itemAdapter.notifyDataSetChanged()
        }
    }

    /** Rows by the category's type code; "create_landscape" (1) is the photo row with its Camera and Photos buttons. */
    private inner class CategoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var categories: List<CategoryViewItem> = emptyList()

        override fun getItemCount(): Int = categories.size

        override fun getItemViewType(position: Int): Int = categories[position].typeCode

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            if (viewType == 1) {
                return CreateLandscapeViewHolder(inflater.inflate(R.layout.landscape_organizer_create_landscape, parent, false), viewModel)
            }
            return CategoryViewHolder(inflater.inflate(R.layout.landscape_organizer_category, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CreateLandscapeViewHolder) holder.bindItem(position, categories[position]) else (holder as CategoryViewHolder).bind(categories[position])
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<LandscapeItemViewHolder>() {
        var category: CategoryViewItem? = null

        private val listener = object : LandscapeListener {
            override fun loadThumbnail(index: Int, landscapeItem: LandscapeItem, imageView: ImageView) {
                thumbnailLoader.loadInto(index, landscapeItem, imageView)
            }

            override fun onItemLongClick(index: Int, landscapeItem: LandscapeItem): Boolean = false

            override fun onItemClick(index: Int, landscapeItem: LandscapeItem) {
                viewModel.onItemClick(index, landscapeItem)
            }

            override fun onItemShown(listItem: LandscapeItem) {
            }
        }

        override fun getItemCount(): Int = category?.items?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            // The tile is the square the loader renders at.
            view.findViewById<View>(R.id.thumbnail_section).layoutParams.apply { width = itemSize; height = itemSize }
            return LandscapeItemViewHolder(view, listener)
        }

        override fun onBindViewHolder(holder: LandscapeItemViewHolder, position: Int) {
            val category = checkNotNull(category)
            holder.bindItem(position, category, category.items[position])
        }
    }

    companion object {
        private const val REQUEST_PHOTO = 30
        private const val REQUEST_VALDERO = 22
        private const val REQUEST_STORAGE = 12
        private const val REQUEST_RESTORE = 13
        private const val SPEED_DIAL_TAG = "speed_dial"

        /** Maps an activity result code to the organizer's result index: OK is 10, cancelled 11. */
        @JvmStatic
        fun mapResultCode(resultCode: Int): Int = when (resultCode) {
            Activity.RESULT_OK -> LandscapeOrganizerViewModel.RESULT_SELECTED
            Activity.RESULT_CANCELED -> LandscapeOrganizerViewModel.RESULT_CANCELLED
            else -> resultCode
        }

        /** Opens the photo landscape editor on a new photo, as MainFragment.openValdeRo does. */
        @JvmStatic
        fun launchValdeRo(fragment: Fragment, uri: Uri, requestCode: Int, params: Bundle) {
            val intent = Intent(fragment.requireActivity(), ValdeRoActivity::class.java)
            intent.action = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO"
            intent.data = uri
            intent.putExtra("extra_params", params)
            intent.putExtra("param_remove_source", false)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
