/*
 * Holds one placeholder row view. bind has nothing to update because every placeholder looks the
 * same.
 */
package yo.host.ui.landscape.card;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class PlaceholderViewHolder extends RecyclerView.ViewHolder {
    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }

    public final void bind() {
    }
}
