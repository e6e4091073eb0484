/*
 * Row holder for a native banner slot. It reports type code 6, unlike 7 for the create-landscape
 * row, so rows can be told apart.
 */
package yo.host.ui.landscape.view;

import android.view.View;

import androidx.annotation.NonNull;

import yo.app.view.ads.NativeBannerViewController;

public final class NativeBannerViewHolder extends CategoryViewHolder {
    public NativeBannerViewHolder(@NonNull View itemView, @NonNull NativeBannerViewController bannerController) {
        super(itemView);
    }

    @Override
    public int getViewType() {
        return 6;
    }

    public final void clear() {
    }

    @Override
    public void bindItem(int index, @NonNull CategoryViewItem categoryViewItem) {
    }
}
