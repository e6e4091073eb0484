package yo.valdero.horizon;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.valdero.core.Landscape2;

/**
 * Finds the horizon level of the editor's photo from its sky mask, in the background, and writes
 * it into the landscape's manifest in full-size photo pixels (level * scale) when delivered. The
 * level is the lowest row that the sky covers at least half of; failing that, the lowest row with
 * any sky; without a mask or sky, the middle of the photo. The result is the level in photo
 * pixels (an Integer).
 */
public class HorizonLevelLoader extends AsyncTaskLoader<Object> {
    private Landscape2 photoData;
    private Integer level;

    public HorizonLevelLoader(Context context) {
        super(context);
    }

    public void setPhotoData(Landscape2 photoData) {
        this.photoData = photoData;
    }

    @Override
    protected void onStartLoading() {
        if (this.level != null) {
            deliverResult(this.level);
            return;
        }
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        Bitmap photo = this.photoData.photo;
        Bitmap mask = this.photoData.mask;
        int height = photo != null ? photo.getHeight() : 0;
        if (mask == null || mask.isRecycled()) {
            return height / 2;
        }
        int width = mask.getWidth();
        int[] row = new int[width];
        int halfRow = -1;
        int anyRow = -1;
        for (int y = mask.getHeight() - 1; y >= 0 && halfRow < 0; y--) {
            mask.getPixels(row, 0, width, 0, y, width, 1);
            int sky = 0;
            for (int x = 0; x < width; x++) {
                if ((row[x] >>> 24) != 0) {
                    sky++;
                }
            }
            if (sky > 0 && anyRow < 0) {
                anyRow = y;
            }
            if (sky * 2 >= width) {
                halfRow = y;
            }
        }
        int level = halfRow >= 0 ? halfRow : anyRow >= 0 ? anyRow : mask.getHeight() / 2;
        if (height > 0 && mask.getHeight() != height) {
            level = Math.round(level * (height / (float) mask.getHeight()));
        }
        return level;
    }

    @Override
    public void deliverResult(Object data) {
        if (data instanceof Integer && this.level == null) {
            this.level = (Integer) data;
            LandscapeInfo info = this.photoData.landscapeInfo;
            LandscapeManifest manifest = info.getManifest().copy();
            manifest.getDefaultView().setHorizonLevel(this.level * this.photoData.scale);
            info.setManifest(manifest);
        }
        super.deliverResult(data);
    }
}
