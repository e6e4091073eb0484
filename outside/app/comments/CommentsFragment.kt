/*
 * A comment input bar whose send button, editor and sign-in flow are wired up by bindViews, which
 * must be given the inflated view before any of its input methods run. It links the
 * CommentsViewModel, scoped to the parent fragment, with the activity-scoped SignInViewModel
 * through callbacks. When commenting needs sign-in, the sign-in model launches an activity, the
 * result comes back through onActivityResult, and a token is handed to the comments model. Loading
 * and status changes from both models switch the editor and send button on and off. A comment is
 * sent on a button click or on the keyboard's send action.
 */
package app.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.comments.model.CommentsViewModel
import app.comments.model.SignInViewModel
import app.obrorio.ui.animation.SplashHelper
import lib.android.ui.toast.DurationMapper
import rs.lib.mp.i18n.ErrorStrings
import rs.lib.mp.event.CallbackAdapter
import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.menu.action.FooterState

class CommentsFragment : Fragment() {
    private lateinit var rootView: View

    private lateinit var avatarImage: ImageView
    private lateinit var send: View
    private lateinit var editor: EditText
    private var editorEnabled = true

    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel

    /**
     * Null values from the loading observable are ignored, and a non-null value is passed
     * unchanged to setInputEnabled.
     */
    private val enabledObserver: (Boolean?) -> Unit = {
        if (it != null) {
            setInputEnabled(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val act = checkNotNull(activity)
        // checkNotNull throws if this fragment is not nested in another fragment, because the
        // comments model lives in the parent's scope, while the sign-in model lives in the
        // activity's scope.
        viewModel = ViewModelProviders.of(checkNotNull(parentFragment)).get(CommentsViewModel::class.java)
        signInViewModel = ViewModelProviders.of(act).get(SignInViewModel::class.java)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in model sees every result first, and the default handling runs only when it
        // reports the result as not its own.
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        // Cancels a pending sign-in and detaches the observer so that neither one reaches views
        // being torn down.
        signInViewModel.cancelRequest()
        viewModel.loading.removeObserver(enabledObserver)
        super.onDestroyView()
    }

    fun bindViews(view: View) {
        this.rootView = view
        avatarImage = rootView.findViewById(R.id.image) as ImageView
        // With no attached activity, only the avatar is bound, and no callbacks, editor or button
        // are set up.
        val activity = activity ?: return
        signInViewModel.setAuthService(
            Host.getInstance().weatherCalculator.createAuthService(activity)
        )
        signInViewModel.setErrorCallback { message, duration ->
            Toast.makeText(activity, message, duration).show()
        }
        signInViewModel.setLoadingCallback { loading ->
            setInputEnabled(!loading)
        }
        signInViewModel.setTokenCallback {
            if (it != null) {
                viewModel.onSignInSuccess(it)
            }
        }
        signInViewModel.setSignOutCallback {
            viewModel.signOut()
        }
        signInViewModel.setSignInLauncher { intent, requestCode ->
            startActivityForResult(intent, requestCode)
        }
        viewModel.setOnSignInRequired {
            signInViewModel.startSignIn()
        }
        viewModel.setOnSignInDismissed {
            signInViewModel.signOut()
        }
        // PROGRESS locks the editor during a load, ERROR unlocks it and keeps the text for a
        // retry, and any other state counts as done, so the text is cleared and focus dropped.
        viewModel.setOnLoadStatusListener { status ->
            when (status) {
                FooterState.PROGRESS -> {
                    editor.isEnabled = false
                }
                FooterState.ERROR -> {
                    editor.isEnabled = true
                }
                else -> {
                    editor.isEnabled = true
                    editor.text.clear()
                    editor.clearFocus()
                }
            }
        }
        viewModel.setOnErrorListener { state ->
            Toast.makeText(activity, state.message, DurationMapper.toToastDuration(state.duration)).show()
        }
        viewModel.loading.observe(enabledObserver)

        send = rootView.findViewById(R.id.button)
        send.setOnClickListener {
            handleSend()
        }
        // The button starts off because the editor is empty; the watcher below turns it on for
        // text with non-whitespace content, so "  " keeps it off while " a" turns it on.
        send.isEnabled = false
        editor = rootView.findViewById(R.id.editor)
        editor.hint = ErrorStrings.get("Add a comment")
        editor.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (text == null) return
                send.isEnabled = text.trim().isNotEmpty()
            }
        })
    }

    private fun showKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 0)
    }

    private fun hideKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    private fun handleSend() {
        // A hidden editor is revealed first; the comment is sent on a later click
        if (editor.visibility == View.GONE) {
            val helper = SplashHelper(editor)
            // The button stays off while the editor is revealed, so a second click cannot restart
            // the reveal, and it comes back on when the reveal ends, together with focus and the
            // keyboard.
            helper.startEvent.add(CallbackAdapter.create { send.isEnabled = false })
            helper.endEvent.add(CallbackAdapter.create {
                send.isEnabled = true
                focusEditor()
            })
            helper.start()
        } else {
                submitComment()
        }
    }

    private fun submitComment() {
        // Trimming before the check means whitespace-only text is never sent; the editor is
        // cleared later, when the status listener reports completion.
        val comment = editor.text.trim().toString()
        if (comment.isNotEmpty()) {
            hideKeyboard()
            viewModel.sendComment(comment)
        }
    }

    private fun focusEditor() {
        editor.requestFocus()
        showKeyboard()
        // Returning false leaves the action unconsumed, so the keyboard's own handling of the
        // action still runs.
        editor.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitComment()
            }
            false
        }
    }

    fun setInputEnabled(enabled: Boolean) {
        // Enabling input over an empty editor still leaves send off, for example enabled = true
        // with text "   " gives a disabled button.
        send.isEnabled = enabled && editor.text.trim().isNotEmpty()
        editor.isEnabled = enabled
        editorEnabled = enabled
    }

    companion object
}
