/*
 * Holder whose row always shows the localized "Recently" text, whatever item it is given.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;
import android.widget.TextView;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;

public final class RecentViewHolder extends OrganizerViewHolder<ListItem> {
	/**
	 * Starts checked, so the touch callback gives this row drag flags and lets other rows be
	 * dropped onto it.
	 */
	private boolean checked = true;
	private boolean dragging;

	public RecentViewHolder(View view) {
		super(view);
	}

	@Override 
	public void bind(int position, ListItem item) {
		((TextView) this.itemView.findViewById(R.id.text)).setText(ErrorStrings.get("Recently"));
	}

	@Override 
	public boolean isChecked() {
		return this.checked;
	}

	@Override 
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override 
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
}
