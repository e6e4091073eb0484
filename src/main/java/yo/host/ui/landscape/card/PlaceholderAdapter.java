/*
 * A RecyclerView adapter that shows a set number of identical rows, one by default, each inflated
 * from placeholder_item. Binding does nothing per position.
 */
package yo.host.ui.landscape.card;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import rs.lib.mp.Logger;
import lib.android.ui.view.util.ViewVisibilityUtils;

import yo.app.R;

public final class PlaceholderAdapter extends RecyclerView.Adapter<PlaceholderViewHolder> {
    private int itemCount = 1;

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    public final void setItemCount(int i) {
        // Any change in count redraws the whole list through notifyDataSetChanged. For example,
        // going from 1 to 3 rebinds the existing row and adds two.
        this.itemCount = i;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PlaceholderViewHolder holder, int i) {
        holder.bind();
    }

    @Override
    public PlaceholderViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        Logger.log("PlaceholderViewAdapter", "onCreateViewHolder");
        View v = ViewVisibilityUtils.getLayoutInflater(parent).inflate(R.layout.placeholder_item, parent, false);
        return new PlaceholderViewHolder(v);
    }
}
