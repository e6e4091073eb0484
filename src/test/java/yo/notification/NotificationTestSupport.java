package yo.notification;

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

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;

import appserver.AppServerStub;
import rs.lib.mp.time.Clock;
import yo.host.Host;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.host.TestYoWindowApplication;

/**
 * What the notification tests share: the host loaded with the server stand-in, the clock set to
 * a local hour at home, and workers run as WorkManager runs them.
 */
final class NotificationTestSupport {
    private NotificationTestSupport() {
    }


    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fixes the app's and the server's clock at the hour of today, local time at home; GMT ms. */
    static long setHomeTime(AppServerStub server, float hour) {
        String homeId = Host.getInstance().getModel().getLocationManager().resolveId("#home");
        float offset = LocationInfoCollection.requireInfo(homeId).getTimeOffset();
        long gmt = Clock.localToGmt(Clock.atHour(Clock.localNow(offset), hour), offset);
        Clock.setTime(gmt);
        server.setFixedTime(gmt);
        return gmt;
    }

    static ListenableFuture<ListenableWorker.Result> runWorker(Class<?> cls, Data input) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, direct,
                new WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                context, cls.getName(), params);
        ListenableFuture<ListenableWorker.Result> future = worker.startWork();
        for (int i = 0; i < 500 && !future.isDone(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("work did not finish", future.isDone());
        return future;
    }
}
