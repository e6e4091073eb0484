package yo.host.settings;

import app.session.AppGlobals;
import app.weather.cache.UserWeatherFile;

import lib.android.AndroidApp;
import lib.android.system.settings.LocationSettingsNavigator;

import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.time.Clock;

import yo.host.ClientIdLoader;
import yo.host.Host;
import yo.host.migration.LocationsMigrationTask;
import yo.host.migration.LocationsSaveTask;
import yo.host.migration.MigrationRunner;
import yo.host.prefs.HostPrefs;
import yo.host.remoteconfig.RemoteConfigInitTask;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

/**
 * The host's startup load, one step after another: the options are read from the database, the
 * strings are loaded, the weather the user reported is read back, the client id is made sure of, the remote config gets its defaults, the host model is created, legacy
 * locations move into the location table, its locations and landscapes are loaded, the stored options sections are applied
 * and listened to, then the data migrations run.
 */
public final class LoadTask extends ParentTask {
    private DebugConfig model;

    public LoadTask() {
        setName("Host.LoadTask");
        setCancellable(false);
    }

    @Override
    protected void doInit() {
        add(new OptionsLoadTask(), false, SUCCESSIVE);
        add(new LocaleLoadTask(), false, SUCCESSIVE);
        // The weather the user reported, kept for its chosen time across a restart.
        add(new UserWeatherFile(), false, SUCCESSIVE);
        // The client id the server requests and the reports carry.
        add(new ClientIdLoader(), false, SUCCESSIVE);
        // The remote config defaults (res/xml/remote_config_defaults), then a fetch when one is due.
        add(new RemoteConfigInitTask(Host.getInstance().getRemoteConfig()), false, SUCCESSIVE);
        this.model = new DebugConfig();
        Host.getInstance().setModel(this.model);
        // Legacy locations go into the location table before the table is read.
        add(new LocationsMigrationTask(this.model.getLocationManager()), false, SUCCESSIVE);
        // The legacy favorite and recent locations kept in the options go to the "location" entry, read with the table.
        add(new LocationsSaveTask(), false, SUCCESSIVE);
        add(new AppGlobals.SessionInitTask(), false, SUCCESSIVE);
        add(new MigrationTask(this.model), false, SUCCESSIVE);
        YoRepository.INSTANCE.getShowcaseRepository().readShowcaseDatabase();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (!isSuccess()) {
            return;
        }
        HostPrefs.onLaunch(Clock.now());
        int versionCode = LocationSettingsNavigator.getVersionCode(AndroidApp.getInstance().getContext());
        if (versionCode != -1) {
            HostPrefs.setDataVersion(versionCode);
        }
    }

    /** Reads the options JSON off the main thread. */
    private static final class OptionsLoadTask extends ThreadTask {
        @Override
        public void doRun() {
            Options.getRead().load();
        }
    }

    /** Queues the migrations the stored data needs when it starts, after the data is loaded. */
    private static final class MigrationTask extends ParentTask {
        private final DebugConfig model;

        MigrationTask(DebugConfig model) {
            this.model = model;
        }

        @Override
        protected void doInit() {
            // The stored options sections are applied and listened to first, so what a migration
            // sets in them (the weather providers) is kept and saved.
            OptionsStorage storage = new OptionsStorage(this.model);
            storage.load();
            storage.startListening();
            new MigrationRunner().addMigrations(this);
        }
    }
}
