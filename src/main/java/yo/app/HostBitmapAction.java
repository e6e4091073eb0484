/*
 * Captures a screenshot controller and a bitmap; invoking the function hands the bitmap to that
 * controller's saveScreenshotFile and returns null.
 */
package yo.app;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function0;

public final class HostBitmapAction implements Function0 {
	public final ScreenshotController host;
	public final Bitmap bitmap;

	public HostBitmapAction(ScreenshotController host, Bitmap bitmap) {
		this.host = host;
		this.bitmap = bitmap;
	}

	@Override
	public final Object invoke() {
		host.saveScreenshotFile(bitmap);
		return null;
	}
}
