package lib.base.intent;

import android.content.Intent;

/**
 * Receives the result intent of a screen opened for a result; the intent may be null.
 */
public interface IntentCallback {
	void onResult(Intent intent);
}
