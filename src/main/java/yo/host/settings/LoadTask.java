package yo.host.settings;

import app.session.AppGlobals;

import lib.android.AndroidApp;
import lib.android.system.settings.LocationSettingsNavigator;

import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.time.Clock;

import yo.host.Host;
import yo.host.migration.MigrationRunner;
import yo.host.prefs.HostPrefs;
import yo.host.remoteconfig.RemoteConfigInitTask;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

/**
 * The host's startup load, one step after another: the options are read from the database, the
 * strings are loaded, the remote config gets its defaults, the host model is created and its locations and landscapes are loaded, then
 * the data migrations run. On success the stored options sections are applied and listened to.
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
        // The remote config defaults (res/xml/remote_config_defaults), then a fetch when one is due.
        add(new RemoteConfigInitTask(Host.getInstance().getRemoteConfig()), false, SUCCESSIVE);
        this.model = new DebugConfig();
        Host.getInstance().setModel(this.model);
        add(new AppGlobals.SessionInitTask(), false, SUCCESSIVE);
        add(new MigrationTask(), false, SUCCESSIVE);
        YoRepository.INSTANCE.getShowcaseRepository().readShowcaseDatabase();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (!isSuccess()) {
            return;
        }
        OptionsStorage storage = new OptionsStorage(this.model);
        storage.load();
        storage.startListening();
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
        @Override
        protected void doInit() {
            new MigrationRunner().addMigrations(this);
        }
    }
}
