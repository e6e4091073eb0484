/*
 * Checks that a Location2 made on its own HandlerThread, driven through a ThreadController, gets a
 * separate LocationInfo object for the home and later sees a landscape change applied on the main
 * thread. The test thread hands each step to that thread with onThread or gl.post and blocks on a
 * latch in await. While it waits it idles Robolectric's main looper, so work posted back to the
 * main thread still runs. A step that never finishes fails with "timed out".
 */
package yo.host;

import yo.host.TestYoWindowApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.thread.ThreadController;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * A location of another thread than the main one (the app's GL thread) reads its info from a copy
 * made for that thread: the copy is there once the selection's callback runs, and a later change of
 * the main thread's info reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadLocationTest {
    @Test
    public void otherThreadReadsACopyKeptInSync() throws Exception {
        // The host must finish loading before its location manager is read on the other thread.
        TestYoWindowApplication.loadHost();
        HandlerThread thread = new HandlerThread("gl");
        thread.start();
        ThreadController gl = new ThreadController(thread.getLooper(), "gl");
        Location2[] location = new Location2[1];
        // The Location2 is built on the gl thread so that it belongs to that thread; one-element
        // arrays let the lambdas hand results back to the test thread.
        onThread(gl, () -> location[0] = new Location2(Host.getInstance().getModel().getLocationManager(), "test"));

        LocationInfo[] copy = new LocationInfo[1];
        String[] id = new String[1];
        CountDownLatch selected = new CountDownLatch(1);
        // select runs on the gl thread; its callback records the info and its id, then releases
        // the latch the test waits on.
        gl.post(() -> location[0].select("#home", () -> {
            copy[0] = location[0].getInfo();
            id[0] = copy[0].getId();
            selected.countDown();
        }));
        await(selected);
        String homeId = Host.getInstance().getModel().getLocationManager().getHomeId();
        assertEquals(homeId, id[0]);
        LocationInfo mainInfo = LocationInfoCollection.findInfo(homeId);
        assertNotNull(mainInfo);
        // A different object than the main collection's entry for the same id shows that the gl
        // location reads its own copy.
        assertNotSame(mainInfo, copy[0]);

        // The change is made and applied on the main thread's info, so the gl copy can see it only
        // once the change has travelled across.
        mainInfo.setLandscape("com.yowindow.village");
        mainInfo.apply();
        String[] seen = new String[1];
        // Each pass idles the main looper so that pending work can run, then reads the landscape
        // on the gl thread; at most 200 passes are made before the assertion decides.
        for (int i = 0; i < 200 && !"com.yowindow.village".equals(seen[0]); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            onThread(gl, () -> seen[0] = location[0].getInfo().getLandscapeId());
        }
        assertEquals("com.yowindow.village", seen[0]);
        thread.quitSafely();
    }

    private static void onThread(ThreadController controller, Runnable call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        controller.post(() -> {
            call.run();
            done.countDown();
        });
        await(done);
    }

    /**
     * Waits in slices of 5 ms, idling the main looper between slices, for up to 1000 slices (about
     * five seconds); a latch still above zero then fails the assertion.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 1000 && !latch.await(5, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("timed out", 0, latch.getCount());
    }
}
