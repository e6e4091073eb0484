/*
 * Holds the process-wide Android Context in a static field, which Companion reads and writes.
 */
package rs.lib.mp;

import android.content.Context;

public final class AppContext {


    public static Context context;
    public static final Companion Companion = new Companion();

    public static final class Companion {

		public final Context getContext() {
			return AppContext.context;
		}

		public final void setContext(Context context) {
			AppContext.context = context;
		}

		private Companion() {
		}
	}
}
