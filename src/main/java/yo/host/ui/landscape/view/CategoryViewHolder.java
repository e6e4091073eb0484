/*
 * Base for category rows: subclasses bind a CategoryViewItem at an index and return an int type
 * code that tells them apart.
 */
package yo.host.ui.landscape.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CategoryViewHolder extends RecyclerView.ViewHolder {

    public CategoryViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void bindItem(int index, @NonNull CategoryViewItem categoryViewItem);

    public abstract int getViewType();
}
