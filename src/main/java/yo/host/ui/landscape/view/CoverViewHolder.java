/*
 * Bare holder for the cover row; CoverAdapter fills its view through onBind, not here.
 */
package yo.host.ui.landscape.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class CoverViewHolder extends RecyclerView.ViewHolder {
    public CoverViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
