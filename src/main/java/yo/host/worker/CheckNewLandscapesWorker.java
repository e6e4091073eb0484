/*
 * Decides, after the landscape showcase database has been read, whether there are new landscapes
 * to tell the user about, and records the answer in preferences and analytics. enqueue adds a
 * one-time unique work named "show_whats_new" with KEEP, so a pending or running check is not
 * duplicated. startWork builds a callback future from NewLandscapesResolver. startWorkAsync asks
 * the host to load and then calls startReading, which stores the completer, reads the showcase
 * database and waits for one finish event before checkNewLandscapes completes the work. The stored
 * check time is what CheckShowcaseVersionWorker compares against before enqueuing this work again.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import yo.host.worker.MainThreadExecutor;
import lib.android.AndroidLogger;
import rs.lib.mp.Analytics;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Clock;

import app.landscape.region.LandscapeUrls;
import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set in startReading before the read starts and used by checkNewLandscapes to finish the
     * work; it is null until then.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    public CheckNewLandscapesWorker(Context activity, WorkerParameters params) {
        super(activity, params);
    }

    public static void enqueue(Context context) {
        AndroidLogger.debug("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, work).enqueue();
    }

    /**
     * The task passed with the finish event is not examined; reaching this point is enough to run
     * the check.
     */
    private void onShowcaseRead(Task2 task) {
        checkNewLandscapes();
    }

    /**
     * Walks the groups in order and stops at the first sign of something new. A group marked new
     * and not yet notified counts at once. Otherwise each of its landscapes is looked up by web
     * URL: those without info are skipped, and one that is new and not notified counts. Example:
     * group A is not new and all its landscapes are notified, while group B is new and not
     * notified; this gives hasNew=true at B without scanning B's landscapes.
     */
    private void checkNewLandscapes() {
        ThreadAssert.check();
        LandscapeShowcaseRepository repository = YoRepository.INSTANCE.getShowcaseRepository();
        ShowcaseModel showcaseModel = repository.getShowcaseModel();
        long t = System.currentTimeMillis();
        // Without a loaded showcase, nothing is logged or stored.
        if (!showcaseModel.isLoaded()) return;
        boolean hasNew = false;
        for(int i = 0; i < showcaseModel.getGroups().size(); ++i) {
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localModel = groupModel.getLocalModel();
            if (!localModel.isNew || localModel.isNotified) {
                for (int j = 0; j < groupModel.serverModel.landscapes.size(); ++j) {
                    String id = Integer.toString(groupModel.serverModel.landscapes.get(j).id);
                    LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(LandscapeUrls.getLandscapeWebUrl(id));
                    if (landscapeInfo == null) {
                        continue;
                    }
                    if (landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                        hasNew = true;
                    }
                    if (hasNew) break;
                }
                if (hasNew) break;
                continue;
            } else {
                hasNew = true;
            }
            break;
        }
        AndroidLogger.infof("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - t);

        Map<String, String> data = new HashMap<>();
        data.put("have_new", Boolean.toString(hasNew));
        Analytics.logEvent("new_landscapes_check", data);

        if (hasNew) {
            HostPrefs.putBool("new_landscapes_notification_pending", true);
            Analytics.logEvent("new_landscapes_notif_pending", null);
        }
        // Written whether or not something new was found. CheckShowcaseVersionWorker enqueues this
        // check again only once the clock passes this value, outside its debug and old-version
        // cases.
        HostPrefs.putLong("new_landscapes_check_gmt", Clock.getGmt() + HostPrefs.checkPeriodMs);

        // Every run that gets past the loaded check ends with success.
        completer.set(ListenableWorker.Result.success());
        AndroidLogger.debug("CheckNewLandscapesWorker", "finished");
    }

    /**
     * Host.startLoad receives startReading as its callback; the worker itself is returned.
     */
    private Object postStartWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        Host.getInstance().startLoad(() -> startReading(completer));
        return this;
    }

    public Object startWorkAsync(CallbackToFutureAdapter.Completer<Result> completer) {
        postStartWork(completer);
        return this;
    }

    private void onFutureDone(ListenableFuture<Result> future) {
        if (future.isCancelled()) {
            onWorkerCancelled(future);
        }
    }

    private void onWorkerCancelled(ListenableFuture<Result> future) {
        AndroidLogger.debug("CheckNewLandscapesWorker", "onWorkerCancel");
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        AndroidLogger.debug("CheckNewLandscapesWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> result = CallbackToFutureAdapter.getFuture(new NewLandscapesResolver(this));
        // The listener runs on the main-thread executor and only logs, and only when the future
        // ended cancelled.
        result.addListener(() -> onFutureDone(result), MainThreadExecutor.Companion.getInstance());
        return result;
    }

    private void startReading(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        readShowcase();
    }

    public void readShowcase() {
        ThreadAssert.check();
        LandscapeShowcaseRepository repository = YoRepository.INSTANCE.getShowcaseRepository();
        repository.readShowcaseDatabase();
        // once registers a one-shot listener, so this worker reacts to a single finish event of
        // the read.
        repository.onReadShowcaseFinished.once((e) -> {
            onShowcaseRead((Task2) e);
            return null;
        });
    }
}
