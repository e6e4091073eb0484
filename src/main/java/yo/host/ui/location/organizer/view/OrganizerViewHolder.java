/*
 * Base holder for organizer rows. bind fills a row from its item, and the checked, swipeable and
 * dragging state is what the touch callback reads and writes.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class OrganizerViewHolder<T extends ListItem> extends RecyclerView.ViewHolder {
	public boolean swipeable;
	public boolean enabled;

	public OrganizerViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void bind(int position, T item);

	public abstract boolean isChecked();

	public abstract void setChecked(boolean checked);

	public abstract void setDragging(boolean dragging);
}
