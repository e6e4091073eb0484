/*
 * Builds an AlertDialog with one text field for entering a name, and reports the result through
 * three optional callbacks. createDialog wires the view, the buttons and the listeners. The
 * positive button only gets its real click handler in handleShow, because the button exists only
 * once the dialog is shown. Submitting trims whitespace, ignores an empty result, then calls
 * onSubmit and dismisses the dialog, which fires onDismiss. A Cancel button click or a
 * back/outside cancel each call onCancel.
 */
package yo.host.rename

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import rs.lib.mp.locale.ErrorStrings
import yo.app.R

class RenameLocationDialog(private val activity: Activity) {
	@JvmField
	var onCancel:(() -> Unit)? = null
	@JvmField
	var onDismiss:(() -> Unit)? = null
	@JvmField
	var onSubmit:((String) -> Unit)? = null

	fun createDialog(title:String, hint:String, text:String?, flags:Int):AlertDialog {
		val builder = AlertDialog.Builder(activity)
		builder.setTitle(title)
		val inflater = LayoutInflater.from(activity)
		@SuppressLint("InflateParams")
		val view = inflater.inflate(R.layout.rename_location_dialog, null)
		val nameInput = view.findViewById<EditText>(R.id.location_name)
		nameInput.hint = hint
		nameInput.setText(text)
		// Places the cursor after the prefilled name; it is skipped for null or empty text, where
		// there is nothing to select past.
		if (!text.isNullOrEmpty()) {
			nameInput.setSelection(text.length)
		}
		builder.setView(view)

		val dialog = builder.create()

		dialog.setOnDismissListener { di -> handleDismiss(di) }

		// Flag 0x10 shows a single "Next" button instead of "Ok" and "Cancel"
		if ((flags and 0x10) != 0) {
			// The no-op listener only creates the button; handleShow replaces its click handling
			// once the dialog is visible.
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, ErrorStrings.get("Next"), DialogInterface.OnClickListener { _, _ -> })
		} else {
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, ErrorStrings.get("Ok"), DialogInterface.OnClickListener { _, _ -> })
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ErrorStrings.get("Cancel"), DialogInterface.OnClickListener { d, _ ->
				handleCancelButton(d)
			})
		}

		dialog.setOnCancelListener {di -> handleCancel(di)}
		dialog.setOnShowListener {di -> handleShow(dialog, nameInput, di)}

		nameInput.onFocusChangeListener = View.OnFocusChangeListener { view1, isFocused -> handleFocusChange(view1, isFocused) }
		nameInput.requestFocus()

        return dialog
    }

	private fun handleCancelButton(d:DialogInterface) {
		onCancel?.invoke()
	}

	private fun handleShow(dialog: AlertDialog, nameInput: EditText, di: DialogInterface) {
		val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
		// Setting the View listener directly replaces AlertDialog's built-in click handling, so
		// the dialog no longer closes on its own; it closes only when handleSubmit accepts the
		// text.
		positiveButton.setOnClickListener { view -> handleSubmit(nameInput, dialog, view) }
		nameInput.addTextChangedListener(object:TextWatcher{
			override fun beforeTextChanged(charSequence:CharSequence?, i:Int, i1:Int, i2:Int) {
			}
			override fun onTextChanged(charSequence:CharSequence?, i:Int, i1:Int, i2:Int) {
				// Keeps the positive button disabled while the field is empty.
				positiveButton.isEnabled = !(charSequence == null || charSequence.isEmpty())
			}
			override fun afterTextChanged(editable:Editable?) {
			}
		})
		// Asks for the soft keyboard as soon as the dialog is visible, so the user can type
		// without tapping the field.
		val imm = positiveButton.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.showSoftInput(nameInput, 0)
	}

	private fun handleCancel(dialog: DialogInterface) {
		onCancel?.invoke()
	}

	private fun handleDismiss(dialog: DialogInterface) {
		onDismiss?.invoke()
	}

	private fun handleFocusChange(view: View, isFocused: Boolean) {
		// Posting defers the keyboard change until the current focus event has been processed on
		// the UI thread.
		view.post { toggleKeyboard(isFocused, view) }
	}

	private fun handleSubmit(nameInput: EditText, dialog: AlertDialog, view: View?) {
		var newText = nameInput.text.toString()
		if (!TextUtils.isEmpty(newText)) {
			// Trim leading and trailing whitespace
			var start = 0
			var len = newText.length - 1
			var ok = false
			// The loop has two phases: while ok is false it advances start past characters <= ' ',
			// and the first other character sets ok; then it moves len back past trailing ones and
			// stops at the first character > ' '. For "  ab " this gives start=2 and len=3, so the
			// result is "ab". For "   ", start runs to 3 and the result is "".
			while (start <= len) {
				val c = if (ok) newText[len] else newText[start]
				if (if (ok) {
						c > ' '
					} else {
						c <= ' '
					}
				) {
					if (ok) {
						break
					}
					start++
				} else if (ok) {
					len--
				} else {
					ok = true
				}
			}
			newText = newText.subSequence(start, len + 1).toString()
		}
		val ok = newText.isNotEmpty()
		// An empty or all-whitespace name leaves the dialog open and calls no callback.
		if (!ok) {
			return
		}
		onSubmit?.invoke(newText)
		dialog.dismiss()
	}

	private fun toggleKeyboard(isFocused:Boolean, view:View) {
		val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		// Hiding needs the view's window token, while showing needs the view itself.
		if (isFocused) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) else {
			imm.hideSoftInputFromWindow(view.windowToken, 0)
		}
	}

}
