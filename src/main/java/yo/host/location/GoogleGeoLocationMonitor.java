/*
 * Supplies device positions to the monitor base class through the fused location provider. It
 * streams updates and also answers one-off last-known-location queries. The lifecycle hooks drive
 * a single subscription: onStart builds a request and subscribes, onPause unsubscribes, and
 * onResume rebuilds and resubscribes while updates are running. The running flag, the pending
 * request task and the one callback instance are shared by start, stop and restart, and start and
 * stop each throw if called in the wrong state. Each batch of fixes reaches onLocation as its last
 * location, and a failed subscription ends the monitor with an error.
 */
package yo.host.location;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

import rs.lib.mp.Logger;

import rs.lib.mp.RsError;
import rs.lib.mp.geo.GeoLocation;
import rs.lib.mp.geo.GeoLocationMonitor;
import rs.lib.mp.geo.GeoLocationTask;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Clock;

@TargetApi(11)
public final class GoogleGeoLocationMonitor extends GeoLocationMonitor {
    private final Context context;
    private final FusedLocationProviderClient client;
    private boolean running;
    private Task<Void> task;
    /**
     * The same callback instance is registered in startLocationUpdates and passed to
     * removeLocationUpdates, so it must stay one object for the life of the monitor.
     */
    private final LocationCallback locationCallback;
    private final OnFailureListener failureListener;

    public GoogleGeoLocationMonitor(Context myContext) {
        super();
        this.context = myContext;
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);
        this.client = fusedLocationProviderClient;
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();
                if (DEBUG) {
                    Logger.info("Locations fix available, size=" + locations.size());
                }
                int size = locations.size();
                for (int i = 0; i < size; i++) {
                    Location location = locations.get(i);
                    if (DEBUG) {
                        Logger.info("location, " + location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy() + ", provider=" + location.getProvider() + ", time=" + Clock.formatTime(location.getTime()));
                    }
                }
                // Only the newest fix of the batch is reported; earlier ones are just logged in
                // debug builds.
                Location lastLocation = locationResult.getLastLocation();
                if (DEBUG) {
                    Logger.info("GeoLocationManager.onLocationChanged()");
                    String tmp = "null";
                    if (lastLocation != null) {
                        double latitude = lastLocation.getLatitude();
                        double longitude = lastLocation.getLongitude();
                        float accuracy = lastLocation.getAccuracy();
                        long time = lastLocation.getTime();
                        tmp = latitude + ", " + longitude + ", accuracy=" + accuracy + ", time=" + new Date(time);
                    }
                    Logger.info("bestLocation: " + tmp);
                }
                // Wrapped and forwarded even when the batch has no last location; the debug branch
                // above prints "null" for that case.
                onLocation(new GeoLocation(lastLocation));
            }
        };
        // Attached to each subscription task in startLocationUpdates, so a rejected request is
        // routed here.
        this.failureListener = e -> onLocationUpdatesFailure(e);
    }

    @Override
    protected void onStart() {
        startLocationUpdates(createLocationRequest());
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onResume() {
        // Resubscribes only while a subscription is active; restartLocationUpdates on its own
        // would subscribe even from a stopped state.
        if (this.running) {
            restartLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        // Guarded because stopLocationUpdates throws when nothing is running.
        if (this.running) {
            stopLocationUpdates();
        }
    }

    @Override
    protected GeoLocationTask createLastLocationTask() {
        return new GeoLocationTask() {
            @SuppressLint("MissingPermission")
            @Override
            protected void doStart() {
                // A cancelled task issues no query.
                if (!isCancelled()) {
                    GoogleGeoLocationMonitor.this.client.getLastLocation().addOnCompleteListener(task -> onLastLocationComplete(task));
                }
            }

            private void onLastLocationComplete(Task<Location> task) {
                GeoLocation location = null;
                // A failed query ends the task with a generic localized error and skips done().
                if (!task.isSuccessful()) {
                    String message = ErrorStrings.get("Error");
                    errorFinish(new RsError("error", message));
                    return;
                }
                // A successful query can still yield no known location, in which case the task
                // finishes with null.
                if (task.getResult() != null) {
                    location = new GeoLocation(task.getResult());
                }
                finishWith(location);
                done();
            }
        };
    }

    private void onLocationUpdatesFailure(Exception e) {
        if (e instanceof ApiException) {
            Logger.error("onFailureLocationUpdates, ApiException", ((ApiException) e).getStatusMessage());
        } else {
            Logger.error("onFailureLocationUpdates", e.getMessage());
        }
        // Every failure, whatever its exception type, is reported as a permission error.
        finishWithError(new RsError("error", ErrorStrings.get("Permission required")));
    }

    private LocationRequest createLocationRequest() {
        long minTime;
        float minDistanceMeters;
        long interval;
        // 100 is high accuracy priority, 102 is balanced power priority
        int priority;
        // Test mode asks for the fastest stream, with zero intervals and no minimum movement. High
        // accuracy asks for a fix about every 60 s, at most every 30 s, after 100 m of movement.
        // Otherwise the request is every 5 min, at most every 2 min, after 500 m.
        if (TEST_MODE) {
            minTime = 0;
            minDistanceMeters = 0.0f;
            interval = 0;
            priority = 100;
        } else if (isHighAccuracy()) {
            minTime = 60000;
            minDistanceMeters = 100.0f;
            interval = 30000;
            priority = 100;
        } else {
            minTime = 300000;
            minDistanceMeters = 500.0f;
            interval = 120000;
            priority = 102;
        }
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(priority);
        if (DEBUG) {
            Logger.info("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority);
        }
        // minTime becomes the regular interval and interval becomes the fastest one; in high
        // accuracy that is 60000 ms and 30000 ms.
        locationRequest.setInterval(minTime);
        locationRequest.setFastestInterval(interval);
        locationRequest.setSmallestDisplacement(minDistanceMeters);
        return locationRequest;
    }

    private final void restartLocationUpdates() {
        if (this.running) {
            stopLocationUpdates();
        }
        // The request is rebuilt here, so a change in isHighAccuracy takes effect on the next
        // restart.
        startLocationUpdates(createLocationRequest());
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates(LocationRequest request) {
        if (!this.running) {
            // Only stopLocationUpdates clears this flag.
            this.running = true;
            this.task = this.client.requestLocationUpdates(request, this.locationCallback, null);
            Task<Void> task = this.task;
            if (task != null) {
                task.addOnFailureListener(this.failureListener);
                return;
            }
            return;
        }
        // Starting twice without a stop in between is treated as a programming error.
        throw new IllegalStateException("location updates already running");
    }

    private void stopLocationUpdates() {
        if (this.running) {
            this.running = false;
            // The callback is removed only if a subscription task was recorded; the running flag
            // is cleared either way.
            if (this.task != null) {
                this.client.removeLocationUpdates(this.locationCallback);
                this.task = null;
                return;
            }
            return;
        }
        throw new IllegalStateException("location updates are not running");
    }
}
