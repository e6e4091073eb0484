/*
 * Relative layout that holds the location menu buttons and links them to the navigation fragment
 * of its parent NavigationView.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {
	/**
	 * The four button fields stay null until onFinishInflate runs, and a field stays null if the
	 * layout lacks that id.
	 */
	public LocationMenuButton downButton;
	public LocationMenuButton upButton;
	public LocationMenuButton deleteButton;
    public LocationMenuButton deleteBetaButton;
	
	public LocationMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Requires the direct parent to be a NavigationView; the cast fails otherwise.
	 */
	public NavigationFragment getNavigationFragment() {
		NavigationView navView = (NavigationView)getParent();
		return navView.navigationFragment;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		deleteBetaButton = (LocationMenuButton)findViewById(R.id.delete_beta_button);
        upButton = (LocationMenuButton)findViewById(R.id.up_button);
		downButton = (LocationMenuButton)findViewById(R.id.down_button);
		deleteButton = (LocationMenuButton)findViewById(R.id.delete_button);
	}
}
