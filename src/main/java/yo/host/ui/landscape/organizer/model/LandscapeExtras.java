/*
 * Carries the selected landscape id, its name and several flags to another screen. writeExtras
 * puts the id, the name and four booleans (modified, unlocked, gallery-and-camera discovery,
 * select-to-geo-location) into an Intent under fixed string keys. A receiver must read them back
 * with exactly these keys and types.
 */
package yo.host.ui.landscape.organizer.model;

import android.content.Intent;

import androidx.annotation.NonNull;

public final class LandscapeExtras {
    public String selectedLandscapeId;

    public String landscapeName;

    public boolean modified;

    public boolean unlocked;

    public boolean galleryAndCameraDiscovery;

    public boolean selectToGeoLocation;

    public boolean flagPending;

    public int index;

    public final void writeExtras(@NonNull Intent intent) {
        intent.putExtra("selectedLandscapeId", selectedLandscapeId);
        intent.putExtra("extra_landscape_modified", modified);
        intent.putExtra("extra_landscape_name", landscapeName);
        intent.putExtra("extra_landscape_unlocked", unlocked);
        intent.putExtra("extra_gallery_and_camera_buttons_discovery", galleryAndCameraDiscovery);
        intent.putExtra("extra_select_to_geo_location", this.selectToGeoLocation);
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}
