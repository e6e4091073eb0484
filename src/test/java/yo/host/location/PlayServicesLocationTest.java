package yo.host.location;

import static org.robolectric.Shadows.shadowOf;
import static yo.host.ui.location.LocationScreens.idleUntil;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServerRule;
import lib.android.AndroidApp;
import yo.host.Host;
import yo.host.TestYoWindowApplication;

/**
 * Device location where Google Play services are installed: the host picks their fused location
 * provider (GoogleGeoLocationMonitor), and a fix from it resolves the home location through the
 * location-info worker as DeviceLocationTest's does. Play services themselves are not on this
 * device: the fused client only hands the monitor's callback the fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesLocationTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Test
    public void fusedFixBecomesTheHomeLocation() throws Exception {
        Context context = AndroidApp.getInstance().getContext();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
        TestYoWindowApplication.loadHost();

        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) Host.getInstance().getModel().getLocationManager().getMonitor();
        LocationCallback[] updates = new LocationCallback[1];
        ReflectionHelpers.setField(monitor, "client", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates")) updates[0] = (LocationCallback) args[1];
                    return Tasks.forResult(null);
                }));
        DeviceLocationTest.fixBecomesTheHomeLocation((Application) context.getApplicationContext(), () -> updates[0]
                .onLocationResult(LocationResult.create(Collections.singletonList(DeviceLocationTest.fix(48.85, 40f, System.currentTimeMillis())))));
    }
}
