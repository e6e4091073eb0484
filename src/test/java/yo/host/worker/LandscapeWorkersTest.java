package yo.host.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landscape.region.LandscapeUrls;
import appserver.AppServerRule;
import yo.host.DownloadRandomLandscapeWorker;
import yo.host.Host;
import yo.host.RandomLandscapeScheduler;
import yo.host.prefs.HostPrefs;
import yo.host.ui.location.LocationScreens;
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

    @Test
    public void showcaseIsStoredAndNewGroupsMakeTheNotificationPending() throws Exception {
        // An install from before the showcase existed sees its groups as new.
        LoadShowcaseTask.ourInstallVersionCode = 600;
        assertEquals(ListenableWorker.Result.success(), LocationScreens.runWorker(CheckShowcaseVersionWorker.class.getName(), Data.EMPTY));
        assertEquals(6, YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel().getGroups().size());

        assertFalse(HostPrefs.getBool("new_landscapes_notification_pending", false));
        assertEquals(ListenableWorker.Result.success(), LocationScreens.runWorker(CheckNewLandscapesWorker.class.getName(), Data.EMPTY));
        assertTrue(HostPrefs.getBool("new_landscapes_notification_pending", false));
    }

    @Test
    public void randomLandscapeIsDownloadedAsTheNextOne() throws Exception {
        RandomLandscapeScheduler scheduler = Host.getInstance().getDataStore().getRandomScheduler();
        assertEquals(null, scheduler.getNextId());
        assertEquals(ListenableWorker.Result.success(), LocationScreens.runWorker(DownloadRandomLandscapeWorker.class.getName(), Data.EMPTY));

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
