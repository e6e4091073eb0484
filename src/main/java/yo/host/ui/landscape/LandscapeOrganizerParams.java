/*
 * Holds the options the landscape organizer opens with, read from a Bundle by COMPANION.fromArgs.
 * fromArgs copies the scroll, selection and button flags, then resolves the location whose
 * landscapes are shown. For the home location outside selection mode, it also checks whether the
 * geo location differs from the last one saved in HudPrefs. isDifferentFrom tells callers whether
 * new params point to another location or home state.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;

import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.host.prefs.HudPrefs;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public final class LandscapeOrganizerParams {
  public static final Companion COMPANION = new Companion();
  public String resolvedLocationId;
  public String scrollToLandscape;
  public boolean scrollToMiddle;
  public boolean openEnabled;
  public boolean openCameraEnabled;
  public ParcelableLandscapeItem replyToComment;
  public String locationId;
  public boolean homeSelected;
  public boolean showDefaultLandscape;
  public boolean isNewGeoLocation;
  public boolean selectionMode;
  public boolean discoveryEnabled;
  public LocationInfo locationInfo;
  @Nullable
  private String selectedLandscapeId;

  /**
   * Differs when the location ids differ or home selection differs; scroll and button options are
   * ignored. Both objects need a location set, as fromArgs does.
   */
  public final boolean isDifferentFrom(@NotNull LandscapeOrganizerParams params) {
    return !Intrinsics.areEqual(this.getLocationInfo().getId(), params.getLocationInfo().getId()) || this.homeSelected != params.homeSelected;
  }

  public final void setLocationInfo(@NotNull LocationInfo locationInfo) {
    this.locationInfo = locationInfo;
  }

  @NotNull
  public final LocationInfo getLocationInfo() {
    return this.locationInfo;
  }

  @Nullable
  public final String getSelectedLandscapeId() {
    return this.selectedLandscapeId;
  }

  public final void setSelectedLandscapeId(@Nullable String selectedLandscapeId) {
    this.selectedLandscapeId = selectedLandscapeId;
  }

  public static final class Companion {

    @NotNull
    public final LandscapeOrganizerParams fromArgs(@NotNull Bundle args) {
      LandscapeOrganizerParams result = new LandscapeOrganizerParams();
      // Missing keys default as follows: openEnabled and the camera flag to true, every other flag
      // to false, strings to null.
      result.scrollToLandscape = args.getString("extra_scroll_to_landscape", null);
      result.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false);
      result.locationId = args.getString("locationId");
      result.resolvedLocationId = args.getString("resolvedLocationId");
      result.showDefaultLandscape = args.getBoolean("extra_show_default_landscape", false);
      result.setSelectedLandscapeId(args.getString("selectedLandscapeId"));
      result.openEnabled = args.getBoolean("openEnabled", true);
      result.openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true);
      result.discoveryEnabled = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
      // Resolves the location before the home check; throws IllegalStateException when no
      // LocationInfo is found.
      LandscapeOrganizerParams.init(result);
      LocationManager infoManager = Host.getInstance().getModel().getLocationManager();
      result.selectionMode = args.getBoolean("extra_landscape_selection_mode", false);
      // In selection mode homeSelected stays false, which also skips the geo check below.
      if (!result.selectionMode) {
        // Home counts only when the selected id is the literal "#home" and the manager reports it
        // as the current location.
        result.homeSelected = "#home".equals(infoManager.getSelectedId()) && infoManager.isCurrentLocation(infoManager.getSelectedId());
      }
      if (result.homeSelected) {
        String geoLocationId = infoManager.getGeoInfo().getLocationId();
        String resolvedGeoId = geoLocationId != null ? infoManager.resolveId(geoLocationId) : null;
        String cityId = HudPrefs.getLastGeoLocationId();
        // Needs a saved last id that differs from the resolved geo id; with no saved id the result
        // is false. Example: saved a, resolved b gives true, while saved a, resolved a gives
        // false.
        boolean newGeoLocation = cityId != null && !Intrinsics.areEqual(cityId, resolvedGeoId);
        result.isNewGeoLocation = newGeoLocation;
        Logger.logInfo("LandscapeOrganizerParams.init(), lastCityId=" + cityId + ", geoLocationId=" + geoLocationId + ", myIsNewGeoLocation=" + result.isNewGeoLocation);
      }
      result.replyToComment = args.getParcelable("reply_to_comment_params");
      StringBuilder message = (new StringBuilder()).append("fromArgs: selectedId=").append(result.getSelectedLandscapeId()).append(", scrollToLandscape=").append(result.scrollToLandscape).append(", discovery=").append(result.discoveryEnabled);
      Logger.logDebug("LandscapeOrganizerParams", message.toString());
      return result;
    }

    private Companion() {
      super();
    }
  }

  private final void resolveLocation() {
    CrashReporter.Companion.setStringKey("this.resolvedLocationId", this.resolvedLocationId);
    String resolvedLocationId = this.resolvedLocationId;
    LocationInfo locationInfo;
    // With no explicit resolved id, the manager's selected id is resolved and looked up; both ids
    // become crash report keys for diagnosing a failed lookup.
    if (resolvedLocationId == null) {
      DebugConfig config = Host.getInstance().getModel();
      LocationManager locationManager = config.getLocationManager();
      resolvedLocationId = locationManager.getSelectedId();
      String overrideLocationId = locationManager.resolveLocationId(resolvedLocationId);
      CrashReporter.Companion.setStringKey("selectedLocationId", resolvedLocationId);
      CrashReporter.Companion.setStringKey("resolvedLocationId", overrideLocationId);
      locationInfo = LocationInfoCollection.findInfo(overrideLocationId);
    } else {
      locationInfo = LocationInfoCollection.findInfo(resolvedLocationId);
    }

    if (locationInfo == null) {
      throw  new IllegalStateException("LocationInfo is null");
    } else {
      // If the found info has a server id, the info registered under that id is used instead.
      String locationId = locationInfo.getServerInfo().getId();
      this.setLocationInfo(locationId != null ? LocationInfoCollection.requireInfo(locationId) : locationInfo);
    }
  }

  private static final void init(LandscapeOrganizerParams params) {
    params.resolveLocation();
  }
}
