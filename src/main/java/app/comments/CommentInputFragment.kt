/*
 * Hosts the reply editor for a comments screen. bindView wires the given views to a
 * CommentsViewModel shared through the parent fragment, showInput opens the editor for a reply
 * target, and the send button passes the trimmed text and that target to the model. The model's
 * status callback swaps the button for a progress view, disables editing while sending, closes the
 * editor on success and shows a toast on error. bindView must run before showInput, hideInput or
 * isInputVisible, since they all read binding.
 */
package app.comments

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments.model.Comment
import app.comments.model.CommentsViewModel
import lib.android.ui.view.util.ViewVisibilityUtils
import rs.lib.mp.locale.ErrorStrings
import yo.host.ui.landscape.menu.action.FooterState
import yo.host.ui.location.organizer.view.EditTextWithBackListener

class CommentInputFragment : Fragment() {
    private lateinit var binding: EditorViews
    private var viewModel: CommentsViewModel? = null
    private var replyTarget: Comment? = null
    private var isOpen = false
    var onVisibilityChanged: ((visible: Boolean) -> Unit)? = null

    companion object

    fun bindView(view: ViewGroup) {
        val activity = checkNotNull(this.activity)
        val parent = checkNotNull(parentFragment)
        // Scoping to parentFragment lets the parent and this editor work through one model
        // instance; checkNotNull throws if there is no parent fragment.
        viewModel = ViewModelProviders.of(parent).get(CommentsViewModel::class.java)
        val model = this.viewModel
        if (model != null) {
            model.setOnStatusListener { status ->
                val progresseing = status == FooterState.PROGRESS
                ViewVisibilityUtils.setVisible(binding.progress, progresseing)
                ViewVisibilityUtils.setVisible(binding.button, !progresseing)
                binding.editText.setEnabled(!progresseing)
                if (status == FooterState.SUCCESS) hideInput()
                if (status == FooterState.ERROR) Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
            }
        }
        binding = EditorViews(view)
        // While the field has focus or a send is in progress, the backdrop is dimmed and touches
        // on it go through handleBack, which swallows them during progress and otherwise closes
        // the editor.
        binding.editText.setOnFocusChangeListener { _, hasFocus ->
            val clear = hasFocus || ViewVisibilityUtils.isVisible(binding.progress)
            binding.editBackground.setBackgroundColor(Color.parseColor(if (clear) "#66000000" else "#00000000"))
            if (clear) binding.editBackground.setOnTouchListener { _, _ -> handleBack() }
        }
        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                // Whitespace-only input keeps send disabled: for "  " trim() is empty, so
                // isEnabled becomes false.
                binding.button.isEnabled = s.trim().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        binding.editText.setOnEditTextImeBackListener(object : EditTextWithBackListener.OnImeBackListener {
            override fun onImeBack(ctrl: EditTextWithBackListener, text: String): Boolean {
                hideInput()
                return false
            }
        })
        binding.button.setOnClickListener {
            val text = binding.editText.text?.trim().toString()
            val model = this.viewModel ?: return@setOnClickListener
            // replyTarget is only set by showInput; if showInput never ran or got a null target,
            // checkNotNull throws IllegalStateException here.
            model.sendReplyOrQueue(text, checkNotNull(replyTarget))
        }
        binding.button.isEnabled = binding.editText.text?.isNotEmpty() == true
    }

    override fun onDestroyView() {
        // Detaching the status listener keeps the shared model from calling into views that are
        // being torn down.
        this.viewModel?.setOnStatusListener(null)
        this.onVisibilityChanged = null
        super.onDestroyView()
    }

    private fun handleBack(): Boolean {
        // During a send the event is consumed without closing, so the editor stays open until the
        // status callback ends it.
        if (ViewVisibilityUtils.isVisible(binding.progress)) {
            return true
        }
        if (binding.editControl.visibility == View.VISIBLE) {
            hideInput()
            return true
        }
        return false
    }

    fun hideInput() {
        // Focus is cleared first so the focus listener runs before the backdrop is set transparent
        // below.
        binding.editText.clearFocus()
        val imm = binding.editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.editText.windowToken, 0)
        binding.editControl.visibility = View.GONE
        binding.editBackground.setBackgroundColor(Color.parseColor("#00000000"))
        isOpen = false
        onVisibilityChanged?.invoke(true)
    }

    fun showInput(target: Comment?, crumbText: String?) {
        val context = checkNotNull(context)
        replyTarget = target
        // The breadcrumb row (divider plus toView) shows only for non-empty crumbText; null or ""
        // hides both even when target is non-null.
        val hasTarget = crumbText.isNullOrEmpty() == false
        ViewVisibilityUtils.setVisible(binding.divider, hasTarget)
        ViewVisibilityUtils.setVisible(binding.toView, hasTarget)
        if (hasTarget) {
            binding.toView.text = crumbText
        }
        binding.editControl.visibility = View.VISIBLE
        // Each opening starts from an empty field, which also disables send through the text
        // watcher.
        binding.editText.setText("")
        binding.editText.requestFocus()

        val s = ErrorStrings.get("Add a comment")
        binding.editText.hint = s
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.editText, InputMethodManager.SHOW_IMPLICIT)
        isOpen = true
        onVisibilityChanged?.invoke(false)
    }

    fun isInputVisible(): Boolean {
        return ViewVisibilityUtils.isVisible(binding.editControl)
    }
}
