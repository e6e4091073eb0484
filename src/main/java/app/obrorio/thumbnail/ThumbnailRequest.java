package app.obrorio.thumbnail;

import android.net.Uri;

import java.io.File;

import rs.lib.mp.task.ThreadTask;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * Makes (or finds) the cached thumbnail of a landscape archive off the main thread; the file is
 * null after finish when no photo could be decoded.
 */
public final class ThumbnailRequest extends ThreadTask {
    private final Uri uri;
    private final int width;
    private final int height;
    private final LandscapeInfo info;
    private File thumbnailFile;

    public ThumbnailRequest(Uri uri, int width, int height, LandscapeInfo info) {
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.info = info;
    }

    public final File getThumbnailFile() {
        return this.thumbnailFile;
    }

    @Override
    public void doRun() {
        this.thumbnailFile = new LandscapeThumbnailHelper().getThumbnailFile(this.uri, this.info, this.width, this.height);
    }
}
