/*
 * Application entry point that supplies the WorkManager configuration, installs MultiDex and
 * creates the Host in each process except one whose name contains a given marker. Configuration
 * changes reach the Host only once it exists.
 */
package yo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import java.util.List;

import yo.host.worker.WorkConfigProvider;

public class YoWindowApplication extends Application implements androidx.work.Configuration.Provider {
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return WorkConfigProvider.createConfiguration();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before any classes are loaded from
        // secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Host.isCreated()) {
            Host.getInstance().onConfigurationChanged(newConfig);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main-thread executor is set up in every process, before the Host.
        yo.host.worker.MainThreadExecutor.Companion.init(new android.os.Handler(android.os.Looper.getMainLooper()));
        String processName = this.getCurrentProcessName();
        boolean isMetricaProcess = processName != null && processName.contains(":Metrica");
        // The host is not created in the Metrica process
        if (!isMetricaProcess) {
            Host.create(this);
        }
    }

    /**
     * Scans the running processes for this pid. It returns null when the list is unavailable or
     * has no match, and onCreate then creates the Host as for any other process.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) this.getSystemService("activity");
        List<ActivityManager.RunningAppProcessInfo> procInfo = manager.getRunningAppProcesses();
        if (procInfo != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfo) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }

        return null;
    }
}
