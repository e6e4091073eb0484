/*
 * Obtains one device location fix for its LocationMonitor host. The fix comes either from the
 * host's cached fix or from asking the host and waiting for onLocationReceived under a timeout.
 * When isAutoDetect is set, a LocationInfoDownloadTask turns the fix into an app location before
 * the task finishes. doFinish undoes whatever was started: the resolve task, the timer and the
 * pending host request.
 */
package yo.lib.mp.model.location;


import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.RsError;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.location.LocationInfo;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;

public final class LocationRequestTask extends Task2 {
    private final LocationMonitor host;
    /**
     * When true and the host already has a fix, that fix is used at once, with no timer and no
     * host request.
     */
    public boolean useCachedLocation;
    /**
     * Milliseconds before an uncached request fails with a 'timeout' error; 5000 by default.
     */
    public long timeoutMs;
    public LocationInfo location;
    /**
     * When true, the fix is resolved to a location of the app (a location_info request for its
     * coordinates) before the task finishes; the location is then in result.
     */
    public boolean isAutoDetect;
    public yo.lib.mp.model.location.LocationInfo result;
    private LocationInfoDownloadTask resolveTask;
    private Timer timer;
    /**
     * Marks the cached path, on which doFinish has no timer or host request to release.
     */
    private boolean cached;
    private final LibEventListener<LibEvent> timeoutListener;

    public LocationRequestTask(LocationMonitor host) {
        this.host = host;
        this.timeoutMs = 5000L;
        String name = "GeoLocationRequestTask()";
        this.setName(name);
        // The timer's tick ends the task with a timeout error; once the task has finished,
        // doFinish has already removed this listener.
        this.timeoutListener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent e) {
                if (LocationMonitor.debug) {
                    Logger.logInfo("GeoLocationMonitor.onTimeOut()");
                }
                RsError err = new RsError("Error", "timeout");
                LocationRequestTask.this.errorFinish(err);
            }
        };
    }

    private final void requestLocation() {
        if (this.useCachedLocation && this.host.getCachedLocation() != null) {
            this.location = this.host.getCachedLocation();
            this.cached = true;
            if (this.isAutoDetect) {
                this.resolve(this.location);
                return;
            }
            this.done();
        } else {
            // The timer keeps running until doFinish, so for auto-detect the timeout covers both
            // getting the fix and resolving it.
            Timer timeoutTimer = new Timer(this.timeoutMs, 1);
            timeoutTimer.tickEvent.addListener(this.timeoutListener);
            timeoutTimer.start();
            this.timer = timeoutTimer;
            // The host answers through onLocationReceived.
            this.host.requestLocation(this);
        }
    }

    @Override
    protected void doStart() {
        // The start must happen on the platform's expected thread.
        PlatformKt.getPlatformFactoryAlt().assertCurrentThread();
        if (LocationMonitor.debug) {
            Logger.logInfo("LocationRequestTask.doStart()");
        }
        this.requestLocation();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        LocationInfoDownloadTask resolve = this.resolveTask;
        // Stops a resolution still in progress, as when the timeout fires first; its finish
        // listener then sees the cancel and does nothing.
        if (resolve != null && resolve.isRunning()) {
            resolve.cancel();
        }
        this.resolveTask = null;
        // The cached path started no timer and made no host request, so cleanup stops here.
        if (this.cached) return;
        Timer aTimer = this.timer;
        if (aTimer != null) {
            aTimer.tickEvent.removeListener(this.timeoutListener);
            aTimer.stop();
            this.timer = null;
        }
        this.host.cancelRequest(this);
    }

    public final void onLocationReceived(LocationInfo options, RsError err) {
        // A host error ends the task without touching location.
        if (err != null) {
            this.errorFinish(err);
        } else {
            this.location = options;
            if (this.isAutoDetect) {
                this.resolve(options);
                return;
            }
            this.done();
        }
    }

    private void resolve(LocationInfo fix) {
        // The fix's coordinates are narrowed to float for GeoLocation, and the request is labelled
        // 'auto'.
        GeoLocation request = new GeoLocation((float) fix.getLatitude(), (float) fix.getLongitude());
        request.label = "auto";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request);
        task.onFinishSignal.add(new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent e) {
                // Ignores a cancelled resolve, and also a finish that arrives after this task has
                // already ended, such as after a timeout, so the task is not finished twice.
                if (task.isCancelled() || LocationRequestTask.this.isFinished()) {
                    return;
                }
                if (task.getError() != null || task.getLocationInfo() == null) {
                    // A missing result with no error is reported as 'location not found'.
                    LocationRequestTask.this.errorFinish(task.getError() != null ? task.getError() : new RsError("Error", "location not found"));
                    return;
                }
                LocationRequestTask.this.result = task.getLocationInfo();
                LocationRequestTask.this.done();
            }
        });
        this.resolveTask = task;
        task.start();
    }
}
