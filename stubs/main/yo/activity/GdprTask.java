package yo.activity;

import android.content.Context;

import rs.lib.mp.task.Task2;

/**
 * Stand-in for the GDPR consent request of the ads consent SDK (ads are not rebuilt): there is no
 * consent service to ask, so the task finishes as soon as it starts, with no consent given.
 */
public class GdprTask extends Task2 {
    public GdprTask(Context context) {
    }

    @Override
    protected void doStart() {
        done();
    }
}
