/*
 * Decides at startup which one-time upgrades apply and queues them on a parent task. Most steps
 * are gated by the stored data version and a preference flag, so each one runs once. A few steps
 * are applied directly inside addMigrations instead of being queued.
 */
package yo.host.migration;

import android.content.Context;
import android.os.Build;

import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.ThreadTask;

import lib.android.AndroidApp;

import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.OfferPrefs;

public class MigrationRunner {
    private Context context = AndroidApp.getInstance().getContext();

    public void addMigrations(ParentTask tasks) {
        // Fills in a missing first-run time from the last run time; for example, data version 800,
        // a first-run time of 0 and a last-run time of 5000 give a first-run time of 5000.
        if (HostPrefs.getDataVersion() < 844 && HostPrefs.getFirstRunTime() == 0 && HostPrefs.getLastRunTime() > 0) {
            HostPrefs.setFirstRunTime(HostPrefs.getLastRunTime());
        }
        // Holds only in unlimited reference mode on an SDK level below 29.
        boolean ShimPreTenNeededForPermission = DebugConfig.referenceMode == DebugConfig.ReferenceMode.UNLIMITED && Build.VERSION.SDK_INT < 29;
        if (ShimPreTenNeededForPermission && HostPrefs.getDataVersion() < 694 && !HostPrefs.getBoolean("unlimited_landscape_references_migrated", false)) {
            tasks.add(new UnlimitedLandscapeReferencesRenameTask());
        }
        if (HostPrefs.getDataVersion() < 655 && !HostPrefs.getBoolean("weather_database_droped", false)) {
            tasks.add(new ThreadTask() {
                @Override
                public void doRun() {
                    Context context = MigrationRunner.this.context;
                    // The database file and its WAL and shared-memory side files are deleted
                    // together, before the flag is set.
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    HostPrefs.putBoolean("weather_database_droped", true);
                }
            });
        }
        if (HostPrefs.getDataVersion() < 1006 && !HostPrefs.getBoolean("upgraded_to_2_27_7", false)) {
            // Runs inline rather than being queued, and the flag stops it from running again.
            HostPrefs.clearLegacyState();
            OfferPrefs.setOfferLaunchCount("photoLandscape", 0);
            HostPrefs.putBoolean("upgraded_to_2_27_7", true);
        }
        // Legacy locations kept in the options go to the location table (skipped when there are none).
        tasks.add(new LocationsMigrationTask(Host.getInstance().getModel().getLocationManager()));
        // Queued unconditionally; it changes only the provider ids that are still set.
        tasks.add(new LocationInfoMigrationTask());
        if (HostPrefs.getDataVersion() < 904 && !HostPrefs.getBoolean("fix_aeris_station_prefixes_migrated_2", false)) {
            tasks.add(new AerisStationPrefixMigrationTask());
        }
        // needsMigration already checks storage access, the done flag and the read permission.
        boolean needs = LandscapeMoveTask.needsMigration(this.context) && Host.getInstance().getModel().getLandscapeStorage().isStorageAccessible();
        if (needs) {
            tasks.add(new LandscapeMoveTask());
        }
    }
}
