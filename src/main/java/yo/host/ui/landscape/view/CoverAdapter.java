/*
 * Shows at most one cover row in a RecyclerView. setItem stores the current LandscapeItem and
 * refreshes the list, getItemCount reports 0 or 1, and onBindViewHolder hands the holder's view
 * and the item to the onBind callback. One inflated view is cached and reused, and a bound flag
 * limits the callback to once per distinct item.
 */
package yo.host.ui.landscape.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import rs.lib.mp.Logger;
import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.app.R;

public final class CoverAdapter extends RecyclerView.Adapter<CoverViewHolder> {
    /**
     * Inflated on the first onCreateViewHolder; every later holder wraps this same view.
     */
    private View coverView;

    private LandscapeItem item;

    private boolean bound;

    public Function2<? super View, ? super LandscapeItem, Unit> onBind;

    @NonNull
    @Override
    public CoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (coverView == null) {
            LayoutInflater inflater = ViewVisibilityUtils.getLayoutInflater(parent);
            coverView = inflater.inflate(R.layout.landscape_organizer_cover_view, parent, false);
        }
        if (coverView == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return new CoverViewHolder(coverView);
    }

    @Override
    public void onBindViewHolder(@NonNull CoverViewHolder holder, int index) {
        if (bound) {
            return;
        }
        LandscapeItem item = this.item;
        if (item == null) {
            return;
        }
        // Set before the onBind null check, so an onBind assigned after this bind is not called
        // for the current item; only setItem with a different item clears it.
        bound = true;
        if (onBind == null) {
            return;
        }
        onBind.invoke(holder.itemView, item);
    }

    @Override
    public int getItemCount() {
        return (item == null) ? 0 : 1;
    }

    public final boolean setItem(LandscapeItem landscapeItem) {
        // Objects.equals treats null and null as equal. For example, setItem(a) twice returns true
        // and then false, with no second refresh.
        if (Objects.equals(item, landscapeItem)) {
            return false;
        }
        Logger.logTagged("LandscapeOrganizer::CoverViewAdapter", "update: current=$" + this.item + ", item=" + landscapeItem);
        bound = false;
        this.item = landscapeItem;
        notifyDataSetChanged();
        return true;
    }

    @Override
    public long getItemId(int position) {
        // With at most one row, the position and therefore the id are always 0.
        return position;
    }
}
