/*
 * Base for item cells: bindItem gets the cell's index, a CategoryViewItem whose state, such as
 * enabled, can affect the cell, and the LandscapeItem to show.
 */
package yo.host.ui.landscape.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void bindItem(int index, @NonNull CategoryViewItem categoryViewItem, @NonNull LandscapeItem landscapeItem);
}
