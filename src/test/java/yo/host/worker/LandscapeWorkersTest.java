package yo.host.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.landscape.region.LandscapeUrls;
import appserver.AppServerRule;
import yo.host.DownloadRandomLandscapeWorker;
import yo.host.Host;
import yo.host.RandomLandscapeScheduler;
import yo.host.prefs.HostPrefs;
import yo.lib.model.landscape.LoadShowcaseTask;
import yo.lib.model.repository.YoRepository;
import yo.host.TestYoWindowApplication;

/**
 * The landscape workers, built as WorkManager builds them: the showcase worker stores the
 * server's showcase groups; the new-landscapes check marks the new-landscapes notification
 * pending when a group is new; the random landscape worker gets a random landscape from the
 * server, downloads its manifest and makes it the scheduler's next landscape, which becomes
 * current only once the current one was seen and its period is over.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeWorkersTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        TestYoWindowApplication.loadHost();
    }

    private static ListenableFuture<ListenableWorker.Result> run(Class<?> cls) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, direct,
                new WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                context, cls.getName(), params);
        ListenableFuture<ListenableWorker.Result> future = worker.startWork();
        for (int i = 0; i < 500 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("work did not finish", future.isDone());
        return future;
    }

    @Test
    public void showcaseIsStoredAndNewGroupsMakeTheNotificationPending() throws Exception {
        // An install from before the showcase existed sees its groups as new.
        LoadShowcaseTask.ourInstallVersionCode = 600;
        assertEquals(ListenableWorker.Result.success(), run(CheckShowcaseVersionWorker.class).get());
        assertEquals(6, YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel().getGroups().size());

        assertFalse(HostPrefs.getBool("new_landscapes_notification_pending", false));
        assertEquals(ListenableWorker.Result.success(), run(CheckNewLandscapesWorker.class).get());
        assertTrue(HostPrefs.getBool("new_landscapes_notification_pending", false));
    }

    @Test
    public void randomLandscapeIsDownloadedAsTheNextOne() throws Exception {
        RandomLandscapeScheduler scheduler = Host.getInstance().getDataStore().getRandomScheduler();
        assertEquals(null, scheduler.getNextId());
        assertEquals(ListenableWorker.Result.success(), run(DownloadRandomLandscapeWorker.class).get());

        String nextId = scheduler.getNextId();
        assertNotNull(nextId);
        String shortId = LandscapeUrls.extractShortId(nextId);
        assertEquals(LandscapeUrls.getLandscapeWebUrl(shortId), nextId);
        assertTrue(new File(LandscapeUrls.getLocalPath(shortId), "landscape.ywlj").isFile());
    }

    @Test
    public void rotationSwitchesOnlyAfterTheCurrentLandscapeWasSeen() {
        RandomLandscapeScheduler scheduler = Host.getInstance().getDataStore().getRandomScheduler();
        String first = scheduler.getCurrentId();
        // The default current landscape is a landscape server id, like the downloaded ones.
        assertEquals(LandscapeUrls.getLandscapeWebUrl(LandscapeUrls.extractShortId(first)), first);
        String next = LandscapeUrls.getLandscapeWebUrl("1203");
        scheduler.onLandscapeDownloaded(next);
        // Not seen yet: the downloaded landscape waits.
        assertEquals(first, scheduler.getCurrentId());
        assertEquals(next, scheduler.getNextId());

        // Shown: it is seen and keeps its place until the period ends.
        assertEquals(first, scheduler.prepareCurrent());
        assertTrue(scheduler.isSeen());
        assertEquals(first, scheduler.getCurrentId());

        // The period's end: the next one becomes current, unseen, and the old one goes to history.
        long counter = scheduler.getCounter();
        scheduler.advanceToNext();
        assertEquals(next, scheduler.getCurrentId());
        assertFalse(scheduler.isSeen());
        assertEquals(null, scheduler.getNextId());
        assertEquals(counter + 1, scheduler.getCounter());
        assertTrue(scheduler.getHistory().contains(first));
    }
}
