package yo.valdero.callback;

import yo.valdero.core.Landscape2;

/**
 * Activity that holds the photo data the editor's screens work on and loads its bitmaps on
 * request.
 */
public interface EraseHost {

    /**
     * Receives the photo data once a request has finished.
     */
    interface PhotoDataCallback {
        void onPhotoData(Landscape2 photoData);
    }

    Landscape2 getPhotoData();

    /**
     * Loads the photo data at index (0 is the first photo); the bitmaps are decoded only when
     * requiresBitmap. The callback runs on the main thread.
     */
    void requestPhotoData(int index, boolean requiresBitmap, PhotoDataCallback callback);
}
