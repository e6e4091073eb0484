/*
 * Builds the remote-config startup sequence as child tasks. It initializes RemoteConfig and queues
 * loading of the XML defaults. Only when the controller says a download is due does it also queue
 * the download, wrapped in a TimeoutTask.
 */
package yo.host.remoteconfig;

import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.RemoteConfig;
import lib.android.task.TimeoutTask;
import yo.app.R;

public class RemoteConfigInitTask extends ParentTask {

    private RemoteConfigController config;

    public RemoteConfigInitTask(RemoteConfigController config) {
        super();
        this.config = config;
    }

    @Override
    protected void doInit() {

		RemoteConfig remoteConfig = config.remoteConfig;
		remoteConfig.init(false);
		// Added before the download, so the defaults are queued first.
		add(remoteConfig.createSetDefaultsTask(AndroidApp.getInstance().getContext(), R.xml.remote_config_defaults), true, "successive");
		if (!config.isDownloadDue()) return;
		Task2 download = config.createDownloadTask();
        // A 3000 ms limit applies unless canDownloadToday is true; that case sets 0 and attaches
        // no timeout logging callback.
        long timeoutMs = 3000;
		if (RemoteConfigController.canDownloadToday()) {
			timeoutMs = 0;
		}
		TimeoutTask timeout = new TimeoutTask(timeoutMs, download);
        if (timeoutMs != 0) {
            timeout.onFinishCallback = (event) -> {
                if (timeout.timedOut) {
                    Logger.log("RemoteConfigDownloadTask timeout");
                }
            };
        }
		add(timeout, true, "successive");

    }

}
