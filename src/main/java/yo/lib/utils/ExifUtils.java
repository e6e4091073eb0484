package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a JPEG's EXIF orientation.
 */
public final class ExifUtils {
    private ExifUtils() {
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that turns the picture upright. The
     * stream is read but not closed; a picture without EXIF or unreadable EXIF gives 0.
     */
    public static int getRotation(InputStream inputStream) {
        int orientation;
        try {
            orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 270;
            default:
                return 0;
        }
    }
}
