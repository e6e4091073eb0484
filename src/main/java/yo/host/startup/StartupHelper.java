/*
 * Startup preparation hook; prepare accepts a context and does nothing.
 */
package yo.host.startup;

import android.content.Context;

public class StartupHelper {

    public static void prepare(Context context) {
    }
}
