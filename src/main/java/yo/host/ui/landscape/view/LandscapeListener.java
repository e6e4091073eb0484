/*
 * Callbacks from LandscapeItemViewHolder to its owner: thumbnail loading, clicks with the layout
 * position, and a notice on every bind. The long-click result is returned to Android, and true
 * consumes the press.
 */
package yo.host.ui.landscape.view;

import android.widget.ImageView;

import androidx.annotation.NonNull;

public interface LandscapeListener {

    void loadThumbnail(int index, @NonNull LandscapeItem landscapeItem, @NonNull ImageView imageView);

    boolean onItemLongClick(int index, @NonNull LandscapeItem landscapeItem);

    void onItemClick(int index, @NonNull LandscapeItem landscapeItem);

    void onItemShown(@NonNull LandscapeItem listItem);
}
