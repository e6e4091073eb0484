package yo.host.controller;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.thread.ThreadController;

import yo.host.DataStore;
import yo.host.Host;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.mp.model.location.Location2;

/**
 * Switches the landscape host to another location: a missing location info is downloaded, then
 * the location of the host's moment model is selected (on the thread the location lives on), then the landscape chosen for that
 * location is opened in the host.
 */
public final class SelectLocationTask extends ParentTask {
    private final LandscapeHost landscapeHost;
    private final String locationId;

    public SelectLocationTask(LandscapeHost landscapeHost, String locationId) {
        this.landscapeHost = landscapeHost;
        this.locationId = locationId;
        setName("SelectLocationTask, locationId=" + locationId);
    }

    public String getLocationId() {
        return this.locationId;
    }

    @Override
    protected void doInit() {
        Location2 location = landscapeHost.getContext().momentModel.location;
        ThreadController taskThread = getThreadController();
        // A location whose info is not known yet (a search suggestion on TV) has it downloaded
        // first: the moments of its weather read it (sunrise, time zone).
        add(new ListenerTask(task -> PlatformKt.getMainThreadController().post(() -> {
            Task2 infoTask = Host.getInstance().getModel().getLocationManager().prepareLocation(locationId, null);
            // A switch cancelled meanwhile (a newer location chosen) has finished its children.
            Runnable done = () -> { if (!task.isCancelled()) task.done(); };
            if (infoTask == null) {
                taskThread.post(done);
            } else {
                infoTask.onFinishSignal.addOnce(e -> taskThread.post(done));
            }
        })), false, SUCCESSIVE);
        // The location is selected on its own thread; the landscape chosen for it is read on the
        // main thread (where the location infos live), then opened from the task's thread.
        add(new ListenerTask(task -> location.getThreadController().post(() -> {
            location.select(locationId);
            PlatformKt.getMainThreadController().post(() -> {
                DataStore store = Host.getInstance().getDataStore();
                String landscapeId = store.resolveLandscapeId(store.getLandscapeSelection(locationId));
                taskThread.post(() -> {
                    if (task.isCancelled()) return;
                    add(new OpenLandscapeTask(landscapeHost, landscapeId), false, SUCCESSIVE);
                    task.done();
                });
            });
        })), false, SUCCESSIVE);
    }
}
