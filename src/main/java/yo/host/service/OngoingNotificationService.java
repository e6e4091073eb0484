/*
 * Runs a foreground service whose ongoing notification shows the home location's city and current
 * temperature. onCreate posts a placeholder at once and asks the host to load. Once the host is
 * ready, onHostReady builds a Location2 on "#home" and a MomentModel for it, and subscribes one
 * listener to the model and to the options. Each event rebuilds the notification under the same
 * ID, replacing the one shown. onDestroy unsubscribes both, disposes the model and then the
 * location, and removes the notification.
 */
package yo.host.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;
import yo.activity.ActivityLauncher;
import yo.app.R;
import yo.host.Host;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.notification.channels.NotificationInit;

/**
 * The permanent status-bar notification with the home location's current temperature. Started
 * and stopped by Host.updateOngoingService; it redraws on every change of the home moment model
 * and of the options (the unit system).
 * A tap opens the app at home.
 */
public class OngoingNotificationService extends Service {
    /**
     * startForeground and notify share this ID, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 34;

    private Location2 location;
    private MomentModel momentModel;
    /**
     * One listener serves both the moment model and the options, since either change only needs a
     * redraw; it has to be removed from both in onDestroy.
     */
    private final LibEventListener<LibEvent> momentListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            updateNotification();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A foreground service must post its notification at once, before the host has loaded.
        startForeground(NOTIFICATION_ID, buildNotification(null, null));
        // The location check in onHostReady stops a repeated callback from creating a second model
        // and subscribing the listener twice.
        Host.getInstance().startLoad(() -> onHostReady());
    }

    private void onHostReady() {
        if (location != null) {
            return;
        }
        location = new Location2(Host.getInstance().getModel().getLocationManager(), "ongoingNotification");
        location.select("#home");
        momentModel = new MomentModel(location, "Ongoing notification moment model");
        momentModel.eventDispatcher.add(momentListener);
        Options.getRead().onChange.add(momentListener);
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and the placeholder again.
        return START_STICKY;
    }

    private void updateNotification() {
        // Events that arrive before the host is ready find no model and leave the placeholder in
        // place.
        if (momentModel == null) {
            return;
        }
        Weather weather = momentModel.weather;
        LocationInfo info = LocationInfoCollection.findInfo(location.getResolvedId());
        String city = info != null ? info.getCityName() : null;
        // When weather is unavailable the temperature is null, so buildNotification uses the
        // "Current weather" title.
        String temperature = weather.available ? PrecipitationAmounts.formatTemperature(weather, false, true) : null;
        Notification notification = buildNotification(city, temperature);
        androidx.core.app.NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }

    private Notification buildNotification(String city, String temperature) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationInit.CHANNEL_ONGOING);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentTitle(temperature != null ? temperature : ErrorStrings.get("Current weather"));
        if (city != null) {
            builder.setContentText(city);
        }
        Intent intent = ActivityLauncher.createIntent(this);
        intent.putExtra("locationId", "#home");
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 31, and Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(this, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    @Override
    public void onDestroy() {
        Logger.info("OngoingNotificationService", "onDestroy");
        // The model is null if the host never became ready, in which case there is nothing to
        // unsubscribe.
        if (momentModel != null) {
            momentModel.eventDispatcher.remove(momentListener);
            Options.getRead().onChange.remove(momentListener);
            momentModel.dispose();
            momentModel = null;
        }
        if (location != null) {
            location.dispose();
            location = null;
        }
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
