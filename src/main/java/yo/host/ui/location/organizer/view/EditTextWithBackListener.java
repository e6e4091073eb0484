/*
 * Edit text that offers a release of the Back key, caught before the input method handles it, to a
 * listener along with the current text, and lets that listener consume the key.
 */
package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public final class EditTextWithBackListener extends AppCompatEditText {
	private OnImeBackListener imeBackListener;

	public EditTextWithBackListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override 
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back released while the keyboard is shown: the listener may consume it
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			OnImeBackListener listener = this.imeBackListener;
			boolean tmp = false;
			if (listener != null) {
				tmp = listener.onImeBack(this, String.valueOf(getText()));
			}
			// With no listener, or one that returns false, the event falls through to normal
			// dispatch.
			if (tmp) {
				return true;
			}
		}
		
		// Back key-down and every other key reach ordinary dispatchKeyEvent handling.
		return super.dispatchKeyEvent(event);
	}

	public final void setOnEditTextImeBackListener(OnImeBackListener listener) {
		this.imeBackListener = listener;
	}

	public interface OnImeBackListener {
		boolean onImeBack(EditTextWithBackListener ctrl, String text);
	}
}
