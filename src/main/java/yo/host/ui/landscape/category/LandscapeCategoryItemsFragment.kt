/*
 * Shows one landscape category as a grid of thumbnails and turns the user's actions on them into
 * activity launches and dialogs. A CategoryItemsViewModel does the work: onViewCreated hands it
 * the arguments bundle, and it pushes loading state, item lists, per-item changes, click requests
 * and alerts back through the listeners registered in doCreateView. Grid cells report clicks, long
 * presses and shown items back to the view model, and LandscapeThumbnailLoader refreshes a cell
 * when its bitmap is ready. Order matters: onCreate builds actionModelStatUiController before
 * doCreateView binds it, and doCreateView assigns viewModel before onViewCreated uses it.
 */
package yo.host.ui.landscape.category

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import n.e.host.HostFragment
import lib.android.DeviceProfile
import lib.android.ui.view.util.ViewVisibilityUtils
import lib.android.util.PathUtils
import rs.lib.mp.Logger
import rs.lib.mp.display.Point2
import rs.lib.mp.event.CallbackAdapter
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.locale.ErrorStrings
import yo.app.R
import yo.host.ui.landscape.BackPressClickListener
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.host.ui.landscape.cover.LandscapeShareIntents
import yo.host.ui.landscape.cover.ThumbnailLoader
import yo.host.ui.landscape.cover.ThumbnailSizer
import yo.host.ui.landscape.loader.bitmap.LandscapeThumbnailLoader
import yo.host.ui.landscape.menu.action.ActivityRequest
import yo.host.ui.landscape.menu.action.AlertMessage
import yo.host.ui.landscape.organizer.model.LandscapeItemState
import yo.host.ui.landscape.stat.ActionModelStatUiController
import yo.host.ui.landscape.view.LandscapeItem
import yo.host.ui.landscape.view.LandscapeItemViewHolder
import yo.host.ui.landscape.view.LandscapeListener
import yo.valdero.activity.ValdeRoActivity

class LandscapeCategoryItemsFragment: HostFragment() {

    /**
     * Tag used by HostFragment for this fragment's log output.
     */
    init {
        logTag = "LandscapeCategoryItemsFragment"
    }

    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    private lateinit var thumbnailLoader: LandscapeThumbnailLoader
    private lateinit var viewModel: CategoryItemsViewModel
    /**
     * Computed once, on first use, and shared by the loader's thumbnail size and each cell's
     * thumbnail section so bitmaps fit cells exactly; checkNotNull throws if the fragment has no
     * activity at that first access.
     */
    private val itemSize by lazy { ThumbnailSizer.INSTANCE.getItemSize(checkNotNull(activity)) }

    private lateinit var actionModelStatUiController: ActionModelStatUiController

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val result = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)

        val activity = checkNotNull(activity as AppCompatActivity?)
        val toolbar = result.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackPressClickListener(activity))
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(ErrorStrings.translate("Landscapes"))
        progress = result.findViewById(R.id.progress)
        list = result.findViewById<RecyclerView>(R.id.list)
        // A zero change duration stops the item animator from cross-fading a cell each time
        // notifyItemChanged fires for a newly loaded thumbnail.
        list.itemAnimator?.changeDuration = 0
        list.visibility = View.VISIBLE
        // An empty ItemAdapter is installed up front so onItemsUpdated can always cast
        // list.adapter to ItemAdapter and swap in the real items.
        list.adapter = ItemAdapter(listOf())
        val columnCount = ThumbnailSizer.INSTANCE.getColumnCount(activity)
        list.layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)

        viewModel = ViewModelProviders.of(this).get(CategoryItemsViewModel::class.java)
        viewModel.loadingState.add(object: LibEventListener<Boolean> {
            override fun onEvent(data: Boolean?) {
                // A null payload throws here rather than leaving the progress bar in an unknown
                // state.
                ViewVisibilityUtils.setVisible(progress, checkNotNull(data))
            }
        })
        viewModel.itemsLiveData.add(object: LibEventListener<List<LandscapeItem>> {
            override fun onEvent(items: List<LandscapeItem>?) {
                onItemsUpdated(checkNotNull(items))
            }
        })
        viewModel.itemChangeEvents.add(CallbackAdapter.wrap { onItemStateChange(it) })
        // Relies on actionModelStatUiController already being set in onCreate, otherwise the
        // lateinit access throws.
        viewModel.mainStateEvents.add(CallbackAdapter.wrap { actionModelStatUiController.updateState(checkNotNull(it)) })
        viewModel.itemClickEvents.add(CallbackAdapter.wrap { handleActivityRequest(checkNotNull(it)) })
        // Alerts arrive through a different event type, subscribed with += instead of add;
        // showAlert filters them.
        viewModel.displayEvents += { showAlert(it) }

        actionModelStatUiController.bindCategoryController(viewModel.itemsController.getCategoryController())
        thumbnailLoader = LandscapeThumbnailLoader(requireActivity())
        val size = itemSize.toFloat()
        thumbnailLoader.setThumbnailSize(Point2(size, size))
        // The event's index is the position that onBindViewHolder passed to loadInto, so only that
        // one cell is rebound to pick up its bitmap.
        thumbnailLoader.readyEvents.add(CallbackAdapter.wrap { event: ThumbnailLoader.ReadyEvent? ->
            val index = checkNotNull(event).index
            list.adapter?.notifyItemChanged(index)
        })
        return result
    }

    override fun doDestroy() {
        // Releases the controller and the thumbnail loader before HostFragment's own teardown.
        actionModelStatUiController.destroy()
        (thumbnailLoader.dispose(false))
        super.doDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = checkNotNull(activity) as AppCompatActivity
        // Created here, ahead of the view, because doCreateView binds it to the view model's
        // category controller.
        actionModelStatUiController = ActionModelStatUiController(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment was created without the bundle from
        // createArguments.
        viewModel.onViewCreated(requireArguments())
    }

    override fun onDestroyView() {
        // The view model is told first, while the view still exists, then the platform teardown
        // runs.
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun doBackPressed(): Boolean {
        // The view model's display-only flag is returned unchanged to HostFragment's back
        // handling.
        return viewModel.isDisplayOnly
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The raw result code is translated by LandscapeOrganizerFragment.mapResultCode before the
        // view model sees it; requestCode is the actionId used in handleActivityRequest.
        viewModel.onActivityResult(requestCode, LandscapeOrganizerFragment.mapResultCode(resultCode), data)
    }

    private fun showAlert(alert: AlertMessage?) {
        // Null alerts and alerts marked not visible are ignored, so no dialog appears.
        if (alert == null || !alert.visible) return
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(alert.message)
        // Only "Yes" changes state, by clearing the selection; "No" and cancelling leave it as is.
        builder.setPositiveButton(ErrorStrings.translate("Yes")) { dialogInterface, i -> viewModel.resetSelection() }
        builder.setNegativeButton(ErrorStrings.translate("No")) { dialogInterface, i -> }
        val dialog = builder.create()
        dialog.setOnCancelListener(object: DialogInterface.OnCancelListener {
            override fun onCancel(p0: DialogInterface?) {
            }

        })
        dialog.show()
    }

    private fun onItemStateChange(event: LandscapeItemState?) {
        checkNotNull(event)
        Logger.logIfEnabled("LandscapeCategoryItemsFragment", "onItemStateChange: ${event.index}, updated=${event.isUpdated}, removed=${event.isRemoved}")
        // An update takes precedence: if both flags are set only notifyItemChanged runs, and if
        // neither is set nothing happens.
        if (event.isUpdated) {
            list.adapter?.notifyItemChanged(event.index)
        } else
        if (event.isRemoved) {
            list.adapter?.notifyItemRemoved(event.index)
        }
    }

    private fun onItemsUpdated(items: List<LandscapeItem>) {
        // The title is replaced by the category name on every list update, overriding "Landscapes"
        // set at view creation.
        setTitle(viewModel.categoryName)
        val adapter = list.adapter as ItemAdapter
        adapter.items = items
        // The whole list is rebound, since a new list gives no per-item diff.
        adapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }

    // Request codes: 1 opens the landscape card, 6 the share intent, 7 the sky eraser
    private fun handleActivityRequest(request: ActivityRequest) {
        val intent: Intent
        when (request.actionId) {
            1 -> {
                // Tablets get the dialog-styled card activity, phones the full-screen one, both
                // fed the same extras.
                intent = if (DeviceProfile.isTablet) {
                    Intent(activity, LandscapeCardDialogActivity::class.java)
                } else {
                    Intent(activity, LandscapeCardActivity::class.java)
                }
                intent.putExtras(checkNotNull(request.extras))
                // The actionId doubles as the request code so onActivityResult can tell which
                // action returned.
                startActivityForResult(intent, request.actionId)
            }
            // Like code 1, sharing needs extras and throws if they are null; code 7 treats extras
            // as optional.
            6 -> startActivityForResult(LandscapeShareIntents.createShareIntent(checkNotNull(request.extras)), request.actionId)
            7 -> {
                intent = Intent(activity, ValdeRoActivity::class.java)
                intent.action = "yo.valdero.activity.ACTION_OPEN_LANDSCAPE"
                // The request's uri is passed as the intent data, with the fixed action string
                // telling ValdeRoActivity what to open.
                intent.data = request.uri
                request.extras?.let { intent.putExtras(it) }
                startActivityForResult(intent, request.actionId)
            }
            else -> PathUtils.logErrorAndShow(java.lang.Exception("Unknown request code"))
        }
    }

    /**
     * Inner class so cells can reach viewModel, thumbnailLoader and itemSize; items is replaced
     * wholesale by onItemsUpdated.
     */
    private inner class ItemAdapter(var items: List<LandscapeItem>): RecyclerView.Adapter<LandscapeItemViewHolder>() {

        /**
         * One listener object, built when the first cell is created, is shared by every view
         * holder and forwards all callbacks to the view model or the loader.
         */
        private val listener by lazy {
            object : LandscapeListener {
                override fun onItemShown(item: LandscapeItem) {
                    viewModel.removeCategoryItem(item)
                }

                override fun loadThumbnail(position: Int, item: LandscapeItem, imageView: ImageView) {
                    thumbnailLoader.loadInto(position, item, imageView)
                }

                override fun onItemClick(position: Int, item: LandscapeItem) {
                    viewModel.onItemClick(position, item)
                }

                override fun onItemLongClick(position: Int, item: LandscapeItem): Boolean {
                    return viewModel.onItemLongPress(position, item)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: LandscapeItemViewHolder, position: Int) {
            // Each cell also receives the view model's categoryViewItem along with its own item
            // and position.
            holder.bindItem(position, viewModel.categoryViewItem, items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeItemViewHolder {
            val inflater = parent.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(
                R.layout.landscape_organizer_landscape_item,
                parent,
                false /* attachToRoot */
            )
            // Forcing the thumbnail section to itemSize by itemSize makes each cell a square
            // matching the size given to the thumbnail loader.
            val layoutParams = view.findViewById<View>(R.id.thumbnail_section).layoutParams
            layoutParams.width = itemSize
            layoutParams.height = itemSize
            return LandscapeItemViewHolder(view, listener)
        }

    }

    companion object {

        /**
         * Builds the bundle this fragment expects as its arguments; onViewCreated hands it
         * unchanged to the view model through requireArguments.
         */
        public fun createArguments(locationName: String, isGeoLocation: Boolean, categoryItem: Parcelable
        ): Bundle {
            val result = Bundle()
            result.putString("locationName", locationName)
            result.putBoolean("isGeoLocation", isGeoLocation)

            result.putParcelable("categoryItem", categoryItem)

            return result
        }

    }
}
