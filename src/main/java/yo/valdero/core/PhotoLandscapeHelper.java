package yo.valdero.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * Local folders of photo landscapes (the user's own, imported ones, the thumbnail cache) and the
 * files inside them.
 */
public final class PhotoLandscapeHelper {
    public static final int STORAGE_AUTHOR_LANDSCAPES = 1;
    public static final int STORAGE_THUMBNAIL_CACHE = 2;
    public static final int STORAGE_IMPORTED_FILES = 4;

    private final Context context;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    /**
     * Absolute path of the folder for the storage code; the folder is not created here.
     */
    public final String getDirPath(int storage) {
        File dir;
        switch (storage) {
            case STORAGE_AUTHOR_LANDSCAPES:
                dir = new File(this.context.getFilesDir(), "landscapes/my");
                break;
            case STORAGE_THUMBNAIL_CACHE:
                dir = new File(this.context.getCacheDir(), "landscape_thumbnails");
                break;
            case STORAGE_IMPORTED_FILES:
                dir = new File(this.context.getFilesDir(), "landscapes/imported");
                break;
            default:
                throw new IllegalArgumentException("Unknown storage " + storage);
        }
        return dir.getAbsolutePath();
    }

    /**
     * "name.yla" in the storage folder, or "name_1.yla", "name_2.yla"... when taken.
     */
    public final File getAvailableLandscapeFile(String baseName, int storage) {
        String dirPath = getDirPath(storage);
        File file = new File(dirPath, baseName + LandscapeInfo.FILE_NAME_SUFFIX);
        int i = 1;
        while (file.exists()) {
            file = new File(dirPath, baseName + "_" + i + LandscapeInfo.FILE_NAME_SUFFIX);
            i++;
        }
        return file;
    }

    /**
     * The cached thumbnail of the landscape: its file name plus ".thumb_new2" in the thumbnail
     * cache folder.
     */
    public final File getThumbnailFile(LandscapeInfo info) {
        String name = Uri.parse(info.getId()).getLastPathSegment();
        return new File(getDirPath(STORAGE_THUMBNAIL_CACHE), name + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
    }

    /**
     * The power of two for BitmapFactory.Options.inSampleSize nearest to scale: at most scale, or
     * at least scale when roundUp.
     */
    public static int calculateSampleSize(int scale, boolean roundUp) {
        int result = 1;
        while (result * 2 <= scale) {
            result *= 2;
        }
        if (roundUp && result < scale) {
            result *= 2;
        }
        return result;
    }
}
