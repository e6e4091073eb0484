/*
 * Item touch callback that turns drags and swipes in the organizer list into listener calls keyed
 * by layout position. getMovementFlags gives drag only to checked holders and swipe only to
 * swipeable ones. onMove refuses unchecked targets and reports the from and to positions, and
 * onSwiped reports the swiped position. clearView resets the dragging state and then signals that
 * the drag has finished. Long-press drag is off, so a drag must be started explicitly.
 */
package yo.host.ui.location.organizer.view;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import rs.lib.mp.Logger;

public final class LocationItemTouchCallback extends ItemTouchHelper.SimpleCallback {
	private Function2<? super Integer, ? super Integer, Unit> moveListener;
	private Function0<Unit> dragFinishedListener;
	private Function1<? super Integer, Unit> swipeListener;

	public LocationItemTouchCallback() {
		// 3 is UP|DOWN for drag and 12 is LEFT|RIGHT for swipe; these defaults do not apply,
		// because getMovementFlags below replaces them.
		super(3, 12);
	}

	@Override 
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		Function1<? super Integer, Unit> listener = this.swipeListener;
		if (listener != null) {
			// getLayoutPosition is the position in the current layout, which can differ from the
			// adapter position while updates are pending.
			listener.invoke(viewHolder.getLayoutPosition());
		}
	}

	public final void setMoveListener(Function2<? super Integer, ? super Integer, Unit> listener) {
		this.moveListener = listener;
	}

	public final void setSwipeListener(Function1<? super Integer, Unit> listener) {
		this.swipeListener = listener;
	}

	@Override 
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		Logger.info("LocationItemTouchHelperImpl", "finished dragging");
		// Holders of other types are skipped.
		if (viewHolder instanceof OrganizerViewHolder) {
			((OrganizerViewHolder) viewHolder).setDragging(false);
		}
		// super resets the view's default drag and swipe decoration, and the finish listener runs
		// only after that.
		super.clearView(recyclerView, viewHolder);
		Function0<Unit> listener = this.dragFinishedListener;
		if (listener != null) {
			listener.invoke();
		}
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Drag flags for checked holders, swipe flags for swipeable ones
		int i = 0;
		// Holders of other types return 0, meaning no movement at all.
		if (viewHolder instanceof OrganizerViewHolder) {
			OrganizerViewHolder organizerViewHolder = (OrganizerViewHolder) viewHolder;
			if (organizerViewHolder.isChecked()) {
				// Action state 2 is drag, with directions 3 being UP|DOWN.
				i = 0 | ItemTouchHelper.Callback.makeMovementFlags(2, 3);
			}
			if (organizerViewHolder.swipeable) {
				// Action state 1 is swipe, with directions 12 being LEFT|RIGHT; a holder that is
				// both checked and swipeable gets both sets OR-ed together.
				i |= ItemTouchHelper.Callback.makeMovementFlags(1, 12);
			}
		}
		return i;
	}

	@Override 
	public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		((OrganizerViewHolder) viewHolder).setDragging(isCurrentlyActive);
		super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		if (target instanceof OrganizerViewHolder) {
			OrganizerViewHolder organizerViewHolder = (OrganizerViewHolder) target;
			// Dropping onto an unchecked row is refused and the item stays in place; targets of
			// other types are accepted.
			if (!organizerViewHolder.isChecked()) {
				return false;
			}
		}
		int fromPosition = viewHolder.getLayoutPosition();
		int toPosition = target.getLayoutPosition();
		Function2<? super Integer, ? super Integer, Unit> listener = this.moveListener;
		if (listener != null) {
			listener.invoke(fromPosition, toPosition);
		}
		// Reports the move as accepted even when no listener is set.
		return true;
	}

	@Override 
	public boolean isLongPressDragEnabled() {
		return false;
	}
}
