/*
 * Builds a location search bar out of an inflated layout: a text editor, back, voice and clear
 * buttons, and an area below that switches among progress, error, no-results and suggestion-list
 * sections. The host calls setup once, then drives the view through setState, showItems,
 * showError, showNoResults and the item notify methods. User actions go out through the public
 * EventDispatchers, and each text edit goes through the text watcher into queryChanges. The
 * observable keyboardShown is shared by editor clicks, the IME back listener, the list scroll
 * listener, showKeyboard and hideKeyboard. release disposes the dispatchers and the banner
 * controller and then resets the view.
 */
package yo.host.ui.location.organizer.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.util.ArrayList
import rs.lib.mp.Logger
import lib.android.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import lib.core.util.Assertions
import rs.lib.mp.Flags
import rs.lib.mp.event.LibEvent
import rs.lib.mp.text.em
import rs.lib.mp.thread.ThreadUtil as ThreadChecker
import yo.app.R
import yo.app.view.ads.NativeBannerViewController

class LocationSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs,
        defStyleAttr
    ) {
    private lateinit var layoutInflater: LayoutInflater
    /**
     * Created at the end of setup. showItems, including the call it gets from STATE_EXPANDED,
     * checks that this is non-null, so that state needs setup to have run.
     */
    private var bannerController: NativeBannerViewController? = null
    private var initialized = false
    private var keyboardShown = ObservableValue(false)
    /**
     * Read only in setup when the banner controller is built, so it must be set before setup for
     * it to take effect.
     */
    private var personalizedAdsEnabled = false
    /**
     * True only while requestEditorFocus is calling requestFocus.
     */
    private var requestingFocus = false
    /**
     * Starts at -1, the same value as STATE_UNKNOWN, so the first setState call from setup never
     * returns early on the equality check.
     */
    private var state = -1
    /**
     * Stays null until attachHelper is called; while it is null, the bind callback in showItems
     * starts no drag.
     */
    private var touchHelper: ItemTouchHelper? = null
    private var voiceEnabled = false
    @JvmField
    val backClicks = EventDispatcher<Any?>()
    @JvmField
    val clearEvents: EventDispatcher<Any?> = EventDispatcher<Any?>()
    @JvmField
    val currentLocationClicks: EventDispatcher<Any?> = EventDispatcher<Any?>()
    private val itemCallback = LocationItemChannels()
    @JvmField
    val queryChanges: EventDispatcher<String?> = EventDispatcher<String?>()
    @JvmField
    val retryClicks: EventDispatcher<LibEvent?> = EventDispatcher<LibEvent?>()
    @JvmField
    val voiceClicks: EventDispatcher<Any?> = EventDispatcher<Any?>()

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) = Unit
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

        // A non-empty query swaps the voice button for the clear button, and an empty one swaps it
        // back. Any edit hides the hint section and sends the full current text, not only the
        // change.
        override fun onTextChanged(value: CharSequence, start: Int, before: Int, count: Int) {
            if (value.length > 0) {
                showClearButton()
            } else {
                showVoiceButton()
            }
            hintSection.visibility = View.GONE
            queryChanges.dispatch(value.toString())
        }
    }

    private val imeBackListener = object : EditTextWithBackListener.OnImeBackListener {
        // Only records that the keyboard is gone and returns false.
        override fun onImeBack(editText: EditTextWithBackListener?, text: String?): Boolean {
            keyboardShown.set(false)
            return false
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    // Only a drag gesture hides the keyboard, and only when it is marked as shown,
                    // so flings and settling do nothing.
                    if (!keyboardShown.get()) return
                    hideKeyboard(true)
                }
            }
        }
    }

    private fun clearEditor() {
        // The text is cleared before the buttons are reset: setting the empty text fires the text
        // watcher, which shows the voice button, and updateVoiceButton then hides it again when
        // voiceEnabled is false.
        editor.setText("")
        updateVoiceButton()
    }

    private fun showClearButton() {
        voiceButton.visibility = View.GONE
        clearButton.visibility = View.VISIBLE
    }

    /**
     * These getters call findViewById on every access and cache nothing, so they only work once
     * the layout children exist. setup copies editor into a local to avoid repeated lookups.
     */
    private val backButton: ImageButton get() = findViewById(R.id.back_button)

    private val clearButton: View get() = findViewById(R.id.clear_button)

    private val editor: EditTextWithBackListener get() = findViewById(R.id.editor)

    private val errorMessage: TextView get() = findViewById(R.id.erro_message)

    private val errorSection: View get() = findViewById(R.id.error_section)

    private val hintSection: View get() = findViewById(R.id.hint_section)

    private val noResultsMessage: TextView get() = noResultsSection.findViewById(R.id.message)

    private val noResultsSection: View get() = findViewById(R.id.no_results_section)

    private val progressSection: View get() = findViewById(R.id.progress_section)

    private val separator: View get() = findViewById(R.id.separator)

    private val suggestionList: RecyclerView get() = findViewById(R.id.suggestion_list)

    private val suggestionsSection: View get() = findViewById(R.id.suggestions_section)

    private val useCurrentLocationButton: Button get() = suggestionsSection.findViewById(R.id.button)

    private val voiceButton: View get() = findViewById(R.id.voice_button)

    /**
     * The adapter's holders are cleared and the dispatchers disposed before reset, which then
     * collapses the view and empties the editor.
     */
    fun release() {
        val adapter = suggestionList.adapter
        if (adapter is SuggestionAdapter) {
            adapter.clearHolders()
        }
        currentLocationClicks.dispose()
        backClicks.dispose()
        clearEvents.dispose()
        queryChanges.dispose()
        voiceClicks.dispose()
        retryClicks.dispose()
        itemCallback.clearAll()
        keyboardShown.dispose()
        bannerController?.dispose()

        reset()
    }

    fun attachHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(suggestionList)
        touchHelper = helper
    }

    /**
     * Emptying the editor fires the text watcher, so queryChanges receives an empty string before
     * clearEvents is dispatched.
     */
    fun clearQuery() {
        setState(STATE_COLLAPSED)
        clearEditor()
        setDefaultHint()
        clearEvents.dispatch(null)
    }

    fun getItemCount(): Int {
        // Returns -1 rather than 0 when no adapter has been set yet, meaning before the first
        // showItems.
        return suggestionList.adapter?.itemCount ?: -1
    }

    fun getSearchViewItemCallback(): LocationItemChannels {
        return itemCallback
    }

    fun getState() = state

    /**
     * A call with immediate false only logs. With true, it clears focus, asks the input method to
     * hide, and marks the keyboard hidden, but only if it is currently marked shown.
     */
    fun hideKeyboard(immediate: Boolean) {
        Logger.logFormat("LocationSearchView", "hideKeyboard: force=%b", immediate)
        if (!immediate) return
        if (!keyboardShown.get()) return
        editor.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
        keyboardShown.set(false)
    }

    fun insertItem(index: Int) {
        // Any negative index is treated as a request to refresh everything. For example,
        // insertItem(-1) rebinds the whole list instead of animating one row.
        if (index < 0) {
            suggestionList.adapter?.notifyDataSetChanged()
        } else {
            suggestionList.adapter?.notifyItemInserted(index)
        }
    }

    fun isInitialized(): Boolean = initialized

    fun moveItem(from: Int, to: Int) {
        // moveItem and swapItems send the same notifyItemMoved; only this one checks the thread.
        ThreadChecker.check()
        suggestionList.adapter?.notifyItemMoved(from, to)
    }

    fun removeItem(index: Int) {
        Logger.logFormat("LocationSearchView", "removeItem: %d", index)
        suggestionList.adapter?.notifyItemRemoved(index)
    }

    fun reset() {
        ThreadChecker.check()
        // The keyboard is hidden first, then the text is emptied (which fires the text watcher),
        // and then the state is collapsed. The suggestion section and separator are hidden
        // explicitly because setState returns early when the view is already collapsed.
        hideKeyboard(true)
        editor.setText("")
        setState(STATE_COLLAPSED)
        suggestionsSection.visibility = View.GONE
        separator.visibility = View.GONE
        updateVoiceButton()
    }

    fun setDefaultHint() {
        editor.hint = "Location Search".em()
    }

    fun setEditorHint(hint: String?) {
        editor.hint = hint
    }

    fun setPersonalizedAdsEnabled(value: Boolean) {
        personalizedAdsEnabled = value
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setup() {
        initialized = true
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Consuming every touch keeps taps on empty parts of this view from reaching views
        // underneath it.
        setOnTouchListener { _, _ ->
            // prevent touch events propagation through the search view
            true
        }

        val editor = editor
        setDefaultHint()

        editor.setOnEditTextImeBackListener(imeBackListener)
        editor.setOnClickListener { keyboardShown.set(true) }

        editor.addTextChangedListener(textWatcher)
        editor.onFocusChangeListener = editor.onFocusChangeListener

        backButton.setOnClickListener { backClicks.dispatch(null) }

        // In right-to-left layouts, the back arrow is mirrored by rotating it 180 degrees around
        // the vertical axis.
        val isRtL = context.resources.getBoolean(R.bool.is_rtl)
        if (isRtL) {
            backButton.rotationY = 180f
        }

        voiceButton.setOnClickListener { voiceClicks.dispatch(null) }
        clearButton.setOnClickListener { clearQuery() }

        useCurrentLocationButton.text = "Use current location".em()
        useCurrentLocationButton.setOnClickListener {
            currentLocationClicks.dispatch()
        }

        // The cast throws if the layout's current-location button is not a MaterialButton.
        val fab = useCurrentLocationButton as MaterialButton
        fab.setIconPadding(context.resources.getDimensionPixelSize(R.dimen.base_content_margin))

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        suggestionList.layoutManager = layoutManager
        suggestionList.addOnScrollListener(scrollListener)

        val button = findViewById<Button>(R.id.retry_button)
        button.text = "Retry".em()
        button.setOnClickListener { retryClicks.dispatch(null) }

        errorMessage.text = "Error".em()

        // This runs before the banner controller exists, which is fine for the collapsed state
        // because it does not call showItems.
        setState(STATE_COLLAPSED)

        val bannerController = NativeBannerViewController(personalizedAdsEnabled)
        bannerController.tag = "locations"
        bannerController.loggingEnabled = Flags.debug
        this.bannerController = bannerController
    }

    fun setState(value: Int) {
        ThreadChecker.check()
        // STATE_UNKNOWN is rejected by assertion. Other unknown values reach the else branch and
        // throw, and repeating the current state changes nothing.
        Assertions.failIf(value == STATE_UNKNOWN, "Invalid state")
        if (state == value) return
        // Every branch except the last two sets all seven visibilities. STATE_EXPANDED and
        // STATE_SEARCH_RESULTS_SHOWN only turn on the current-location button, and EXPANDED also
        // installs an empty suggestion list. Sections left visible by an earlier state keep their
        // visibility.
        when (value) {
            STATE_COLLAPSED -> {
                errorSection.visibility = View.GONE
                progressSection.visibility = View.GONE
                noResultsSection.visibility = View.GONE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.GONE
                useCurrentLocationButton.visibility = View.GONE
            }

            STATE_SEARCHING -> {
                errorSection.visibility = View.GONE
                progressSection.visibility = View.VISIBLE
                noResultsSection.visibility = View.GONE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.VISIBLE
                useCurrentLocationButton.visibility = View.GONE
            }
            STATE_ERROR -> {
                errorSection.visibility = View.VISIBLE
                progressSection.visibility = View.GONE
                noResultsSection.visibility = View.GONE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.VISIBLE
                useCurrentLocationButton.visibility = View.GONE
            }
            STATE_NO_RESULTS -> {
                errorSection.visibility = View.GONE
                progressSection.visibility = View.GONE
                noResultsSection.visibility = View.VISIBLE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.VISIBLE
                useCurrentLocationButton.visibility = View.GONE
            }
            STATE_EXPANDED -> {
                setEditorHint("Home".em())
                showItems(ArrayList())
                useCurrentLocationButton.visibility = View.VISIBLE

            }
            STATE_SEARCH_RESULTS_SHOWN -> {
                useCurrentLocationButton.visibility = View.VISIBLE
            }
            else -> throw IllegalArgumentException("Unknown state $value")
        }

        // The state is stored only after the branch succeeds, so a throw from showItems or the
        // else branch leaves the old value.
        state = value
    }

    fun setText(text: String) {
        ThreadChecker.check()
        editor.setText(text)

        val length = text.length
        // The cursor moves to the end of the new text. For "Paris", the selection goes to 5, so
        // typing continues after the last letter.
        if (length > 0) {
            editor.setSelection((editor.text?.length ?: 0))
        }
    }

    fun setVoiceEnabled(value: Boolean) {
        ThreadChecker.check()
        voiceEnabled = value
        // Sets the visibility directly, even if the clear button is currently showing for
        // non-empty text.
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
    }

    fun showError(error: String?) {
        ThreadChecker.check()
        errorMessage.text = error
        setState(STATE_ERROR)
    }

    fun showHint(hint: String?) {
        // Any later text change hides this section again through the text watcher.
        hintSection.visibility = View.VISIBLE
        hintSection.findViewById<TextView>(R.id.hint).text = hint
    }

    fun showItems(aItems: List<ListItem>) {
        Logger.logFormat("LocationSearchView", "showItems: count=%d", aItems.size)
        ThreadChecker.check()
        // Each call builds a new adapter over the given list. Later insert, move and remove
        // notifications refer to positions in that same list object.
        val source = object : ItemListSource {
            override fun getItems(): List<ListItem> {
                return aItems
            }
        }
        suggestionList.adapter = SuggestionAdapter(itemCallback, checkNotNull(bannerController), source).apply {
            // On bind, a drag starts through the touch helper, if one is attached, and the holder
            // is marked as dragging 100 ms later.
            this.bindCallback = { holder ->
                touchHelper?.startDrag(holder)

                handler.postDelayed({
                    holder.setDragging(true)
                }, 100)
            }
        }

        // Only showItems makes the suggestion section visible, so STATE_EXPANDED depends on it.
        suggestionsSection.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE
    }

    fun showKeyboard() {
        ThreadChecker.check()
        Logger.log("LocationSearchView", "showKeyboard:")
        // The keyboard is requested 100 ms later, and keyboardShown turns true only when the
        // runnable runs.
        editor.postDelayed(showKeyboardRunnable, 100)
    }

    fun showNoResults(message: String?) {
        ThreadChecker.check()
        noResultsMessage.text = message
        setState(STATE_NO_RESULTS)
    }

    private val showKeyboardRunnable = Runnable {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        // SHOW_IMPLICIT marks the request as not explicit, but the flag is set without checking
        // whether the keyboard actually appeared.
        keyboardShown.set(true)
    }

    private fun showVoiceButton() {
        voiceButton.visibility = View.VISIBLE
        clearButton.visibility = View.GONE
    }

    fun swapItems(from: Int, to: Int) {
        Logger.logFormat("LocationSearchView", "swapItems: %d -> %d", from, to)
        // No thread check here, unlike moveItem.
        suggestionList.adapter?.notifyItemMoved(from, to)
    }

    fun scrollToItem(index: Int) {
        // Only brings the position into view, with no smooth scrolling or alignment.
        suggestionList.scrollToPosition(index)
    }

    fun updateItemView(index: Int) {
        Logger.logFormat("LocationSearchView", "updateItemView: %d", index)
        ThreadChecker.check()
        suggestionList.adapter?.notifyItemChanged(index)
    }

    private fun updateVoiceButton() {
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
        // Always hides the clear button. The voice button's visibility follows voiceEnabled alone,
        // so callers use this after the text is emptied.
        clearButton.visibility = View.GONE
    }

    fun requestEditorFocus(value: Boolean) {
        // The flag is set before the thread check, so a failing check can leave it true.
        requestingFocus = value
        ThreadChecker.check()
        editor.requestFocus()
        requestingFocus = false
    }

    /**
     * Returns the live observable itself, so callers can observe keyboard visibility changes.
     */
    fun getKeyboardShown() = keyboardShown

    /**
     * The state values are private, so outside callers of setState or getState rely on these raw
     * numbers.
     */
    companion object {
        private const val STATE_COLLAPSED = 0
        private const val STATE_SEARCHING = 1
        private const val STATE_ERROR = 2
        private const val STATE_NO_RESULTS = 3
        private const val STATE_EXPANDED = 4
        private const val STATE_SEARCH_RESULTS_SHOWN = 5
        private const val STATE_UNKNOWN = -1
    }
}
