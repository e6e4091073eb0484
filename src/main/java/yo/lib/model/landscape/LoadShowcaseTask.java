package yo.lib.model.landscape;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;

import yo.host.prefs.ServerUrlPrefs;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;

/**
 * Downloads the landscape showcase from the landscape server, merges it into the repository's
 * model and stores it. Groups seen for the first time are marked new, except on the very first
 * load, where they are new only for installs older than the showcase itself.
 */
public final class LoadShowcaseTask extends ParentTask {
    public static int ourShowcaseIntroductionVersionCode = -1;
    public static int ourInstallVersionCode = -1;

    private final LandscapeShowcaseRepository repository;
    private JsonDownloadTask downloadTask;

    public LoadShowcaseTask(LandscapeShowcaseRepository repository) {
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.repository = repository;
        setName("LoadShowcaseTask");
    }

    /** The app's server URL setting when set, otherwise the landscape server. */
    static String getShowcaseUrl() {
        String base = ServerUrlPrefs.getServerUrl();
        if (base == null) {
            base = "http://landscape.example";
        }
        return base + "/api/showcase";
    }

    @Override
    protected void doInit() {
        JsonDownloadTask task = new JsonDownloadTask(getShowcaseUrl());
        this.downloadTask = task;
        add(task, false, "successive");
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (!isSuccess() || this.downloadTask.getJson() == null) {
            return;
        }
        String text = this.downloadTask.getJson().toString();
        ShowcaseModel model = this.repository.getShowcaseModel();
        final boolean firstLoad = !model.isLoaded();
        final long now = Clock.now();
        model.readServerJson(text, groupId -> {
            LocalGroupModel local = new LocalGroupModel();
            local.isNew = !firstLoad || (ourInstallVersionCode != -1 && ourInstallVersionCode < ourShowcaseIntroductionVersionCode);
            local.setTimestamp(now);
            return local;
        });
        model.setVersionCheckTimestamp(now);
        Logger.logDebug("LoadShowcaseTask", "showcase loaded, id=" + model.getId() + ", groups=" + model.getGroups().size());
        this.repository.writeAsync();
    }
}
