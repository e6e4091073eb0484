/*
 * Function object whose single call logs BitmapManager.describe() at info level;
 * TextureManager.restore posts the shared instance to the main thread every 200 frames while debug
 * and bitmap logging are on.
 */
package rs.lib.mp.device;

import kotlin.Unit;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.android.bitmap.BitmapManager;
import rs.lib.mp.Logger;

final class BitmapInfoLogger extends Lambda implements Function0 {
	public final void invokeLog () {
		Logger.logInfo(StringsKt.trimIndent("\n" +
			"    BitmapManager...\n" +
			"    " + BitmapManager.describe() + "\n" +
			"    "));
	}

	@Override public Object invoke () {
		invokeLog();
		return Unit.INSTANCE;
	}

	public static final BitmapInfoLogger instance = new BitmapInfoLogger();

	BitmapInfoLogger() {
		super(0);
	}

}
