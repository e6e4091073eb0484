package app.eraser.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Cuts the sky out of a photo: where the mask is opaque (sky) the result is transparent, so a sky
 * drawn behind shows through. The mask is stretched to the photo; the result is turned by the
 * view's rotation.
 */
public final class BitmapMasker {
    private BitmapMasker() {
    }

    /**
     * A new bitmap; photo and mask are left as they are.
     */
    public static Bitmap maskBitmap(int rotation, Bitmap photo, Bitmap mask) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(photo, 0, 0, null);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(mask, null, new Rect(0, 0, width, height), paint);
        if (rotation % 360 == 0) {
            return result;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(result, 0, 0, width, height, matrix, true);
        if (rotated != result) {
            result.recycle();
        }
        return rotated;
    }
}
