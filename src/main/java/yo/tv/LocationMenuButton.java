/*
 * Image button for the location menu whose look follows focus and a hidden flag. Each focus change
 * or setHidden call reruns updateAppearance, which animates alpha and drives the fader. Leftward
 * focus search leaves the menu for the navigation fragment, except on the delete button.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
	private final Fader fader;
    private boolean hidden = false;
	public LocationMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		fader = new Fader(this, 1.2f, 120);
		fader.fade(false, true);
		updateAppearance();
	}
	
	/**
	 * Hidden wins over focus and gives alpha 0. Otherwise an unfocused button gets alpha 0.3 and a
	 * focused one gets 1, with the fader switched to match.
	 */
	private void updateAppearance() {
        if(hidden) {
            animate().alpha(0);
            return;
        }
		if(!isFocused()) {
			animate().alpha(0.3f);
			fader.fade(false, false);
			return;
		}
		animate().alpha(1);
		fader.fade(true, false);
	}
	
	/**
	 * Requires the direct parent to be a LocationMenuView, otherwise the cast throws.
	 */
	private LocationMenuView getMenuView() {
		ViewParent parent = getParent();
		return (LocationMenuView)parent;
	}

	@Override
	public View focusSearch(int direction) {
		// Only the delete button keeps the default leftward search.
		if(direction == View.FOCUS_LEFT) {
            int id = getId();
            if(id != R.id.delete_button) {
                LocationMenuView menuView = getMenuView();
                NavigationFragment navigationFragment = menuView.getNavigationFragment();
                return navigationFragment.findLeftFocus();
            }
		}
		return super.focusSearch(direction);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		updateAppearance();
	}

    public void setHidden(boolean hidden) {
        if(this.hidden == hidden) return;
        this.hidden = hidden;
        updateAppearance();
    }
}
