/*
 * Posts a system notification when new landscapes appear for the home location. start subscribes
 * to home-location changes and to the change signal of the current home LocationInfo, and
 * homeChangeListener moves that subscription whenever the home id changes. On each location
 * update, if notifications are enabled and landscapes are pending, the first landscape's thumbnail
 * is loaded with Picasso and all pending landscapes are marked as notified. When the bitmap
 * arrives, postNotification builds a big-picture notification with the rendered app icon, logs an
 * analytics event and posts it under a fixed id.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Logger;
import lib.android.AndroidApp;
import lib.android.util.PathUtils;

import rs.lib.mp.Analytics;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import app.landscape.region.LandscapeUrls;

import yo.activity.ActivityLauncher;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.ForecastSupport;
import yo.lib.model.LocationLandscapeUtil;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class LandscapeNotificationController {
  private final Context context;
  /**
   * Id of the landscape whose thumbnail is loading; postNotification reports it to analytics and
   * then clears it. A second update before the bitmap arrives overwrites it.
   */
  private String landscapeId;
  /**
   * Created on the first post on API 26 and later, then reused for every later post.
   */
  private android.app.NotificationChannel channel;
  /**
   * The home location currently observed; start sets it and homeChangeListener replaces it.
   */
  private LocationInfo location;
  /**
   * Handles changes in the Home Place preferences
   */
  private LibEventListener<LibEvent> homeChangeListener = new LibEventListener<LibEvent>() {
    @Override
    public void onEvent(LibEvent event) {
      String homeId = Host.geti().getModel().getLocationManager().getHomeLocationId();
      // The subscription moves only when the home id actually changes, so repeated change events
      // never register the update listener twice.
      if (!PathUtils.equal(location.getId(), homeId)) {
        location.onChanged.remove(locationUpdateListener);

        location = LocationInfoCollection.requireInfo(homeId);
        location.onChanged.add(locationUpdateListener);
      }
    }
  };
  private LibEventListener<LibEvent> locationUpdateListener = event -> handleLocationUpdate(event);

  /**
   * Receives the loaded landscape thumbnail
   */
  private Target bitmapTarget = new Target() {
    // Kept in a field because Picasso holds only a weak reference to a Target; a local instance
    // could be garbage-collected before the load finishes.
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      postNotification(bitmap);
    }

    // A failed load posts nothing, and the landscapes stay marked as notified.
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
  };

  public LandscapeNotificationController(Context context) {
    this.context = context;
  }

  private void handleLocationUpdate(LibEvent event) {
    if (!ForecastSupport.isNotificationEnabled()) {
      return;
    }
    String homeId = Host.geti().getModel().getLocationManager().getHomeLocationId();
    String[] landscapeIds = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId);
    boolean needNotify = landscapeIds.length != 0;
    Logger.log("handleServerLocationInfoUpdate: notify=" + needNotify);
    if (needNotify) {
      loadLandscapeImage(landscapeIds);
      // Marking happens as soon as the load is requested, not after posting, so a failed image
      // load still counts these landscapes as notified.
      LocationLandscapeUtil.markAllLandscapesNotified(homeId);
    }
  }

  private void loadLandscapeImage(String[] landscapeIds) {
    // Only the first pending landscape is shown; for ids [a, b] the notification uses the
    // thumbnail of a.
    String landscapeId = landscapeIds[0];
    String url = LandscapeUrls.getThumbnailUrl(landscapeId);
    this.landscapeId = landscapeId;
    Picasso.get().load(url).into(bitmapTarget);
  }

  private void postNotification(Bitmap bitmap) {
    Context context = AndroidApp.getInstance().getContext();
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

    // If the home location has no info by the time the bitmap arrives, nothing is posted.
    LocationInfo info = LocationInfoCollection.findInfo(Host.geti().getModel().getLocationManager().getHomeLocationId());
    if (info == null) {
      return;
    }
    String summary = info.getCityName() + ". " + ErrorStrings.get("New landscapes added");
    style.setSummaryText(summary);

    // Render the app icon into a bitmap
    Drawable drawable = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
    // The bitmap matches the drawable's intrinsic size, so setBounds makes the icon fill the whole
    // canvas.
    Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    bmp.eraseColor(Color.TRANSPARENT);
    Canvas canvas = new Canvas(bmp);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    style.bigLargeIcon(bmp);
    style.bigPicture(bitmap);
    style.setSummaryText(summary);

    // Use our style
    builder.setStyle(style);

    builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
    builder.setContentTitle(summary);

    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.setAutoCancel(true);

    // From API 26 a notification must name a channel, and the channel's importance takes the place
    // of the builder priority.
    if (Build.VERSION.SDK_INT >= 26) {
      String channelName = ErrorStrings.get("New landscapes added");
      if (this.channel == null) {
        this.channel = new NotificationChannel("landscapes", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(this.channel);
      }
      builder.setChannelId("landscapes");
    }

    Intent noop = ActivityLauncher.createIntent(context);
    noop.setAction("yo.activity.ACTION_NEW_LANDSCAPES");

    // Request code 33 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras on
    // each post.
    builder.setContentIntent(PendingIntent.getActivity(context, 33, noop, PendingIntent.FLAG_UPDATE_CURRENT));
    // This title replaces the summary set as the title earlier.
    builder.setContentTitle(ErrorStrings.get("New landscapes added"));
    Notification notification = builder.build();

    Map<String, String> params = new HashMap<String, String>();
    params.put("landscapeId", this.landscapeId);
    Analytics.logEvent("new_landscape_notification", params);

    Logger.log("new_landscape_notification, id=" + this.landscapeId);
    this.landscapeId = null;
    // The fixed id 31 makes each new post replace any earlier landscape notification that is still
    // shown.
    nm.notify(31, notification);
  }

  public void start() {
    LocationManager locationInfo = Host.geti().getModel().getLocationManager();
    // The home-change listener is registered before the lookup, so it stays registered even when
    // this method throws below.
    locationInfo.onChange.add(homeChangeListener);
    String homeLocationId = locationInfo.getHomeLocationId();
    LocationInfo location = LocationInfoCollection.findInfo(homeLocationId);
    this.location = location;
    if (location != null) {
      this.location.onChanged.add(locationUpdateListener);
      return;
    }
    // With no info for the home id, location state is attached to crash reports and start throws
    // instead of running without a location.
    CrashReporter.setBoolKey("isGeoLocationEnabled", locationInfo.isGeoLocationEnabled());
    CrashReporter.setStringKey("geoLocationInfo.locationId", locationInfo.getGeoLocationInfo().getLocationId());
    CrashReporter.setStringKey("fixedHomeId", locationInfo.getFixedHomeId());
    CrashReporter.setStringKey("homeLocationId", homeLocationId);
    throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
  }
}
