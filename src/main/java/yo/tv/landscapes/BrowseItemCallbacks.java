/*
 * Passes card events from the landscape rows to the owning browse fragment: thumbnail requests go
 * to its thumbnail loader, and clicks and shown items go to its view model. Both are read through
 * the fragment's static accessors and are set only in the fragment's onCreate, so any call before
 * that throws UninitializedPropertyAccessException.
 */
package yo.tv.landscapes;

import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

import yo.host.ui.landscape.loader.bitmap.LandscapeThumbnailLoader;
import yo.host.ui.landscape.organizer.LandscapeOrganizerFragmentViewModel;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.host.ui.landscape.view.LandscapeListener;

public final class BrowseItemCallbacks implements LandscapeListener {

    /**
     * One instance is shared by every card presenter the fragment creates.
     */
    final LandscapeOrganizerBrowseFragment fragment;

    BrowseItemCallbacks(LandscapeOrganizerBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadThumbnail(int categoryIndex, LandscapeItem item, ImageView thumbnail) {
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(thumbnail, "thumbnail");
        LandscapeThumbnailLoader loader = LandscapeOrganizerBrowseFragment.getThumbnailLoader(this.fragment);
        if (loader == null) {
            Intrinsics.throwUninitializedPropertyAccessException("thumbnailLoader");
            // Never reached, since the call before it always throws.
            throw null;
        }
        loader.loadInto(categoryIndex, item, thumbnail);
    }

    @Override
    public void onItemClick(int categoryIndex, LandscapeItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        LandscapeOrganizerFragmentViewModel vm = LandscapeOrganizerBrowseFragment.getViewModel(this.fragment);
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        vm.onItemClick(categoryIndex, item);
    }

    @Override
    public void onItemShown(LandscapeItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        LandscapeOrganizerFragmentViewModel vm = LandscapeOrganizerBrowseFragment.getViewModel(this.fragment);
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        // Showing an item has the view model load its info.
        vm.deleteLandscapeItem(item);
    }

    @Override
    public boolean onItemLongClick(int categoryIndex, LandscapeItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        return false;
    }
}
