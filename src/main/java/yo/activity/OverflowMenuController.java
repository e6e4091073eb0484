/*
 * Builds and shows the home screen's overflow popup menu, the surprises dialog it leads to, and
 * the actions behind every entry. The constructor subscribes to orientation changes, setup() takes
 * the activity's thread controller and later subscribes to weather changes, and dispose() undoes
 * both, so calls must run in that order. Each open() rebuilds the shared item list from
 * subscription state, remote config, flags and device checks, then shows it in a PopupWindow whose
 * row clicks go through one listener keyed by item id. Weather changes recompute cloudiness and
 * post it as an event on the app-wide bus.
 */
package yo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import lib.android.AnalyticsKeys;
import lib.android.AndroidApp;
import lib.android.AndroidConfig;
import rs.lib.mp.Logger;
import lib.android.system.util.SystemUtils;
import lib.android.text.StringUtils;
import rs.lib.mp.thread.ThreadController;
import lib.android.widget.PopupUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.Analytics;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.app.R;
import yo.app.App;
import yo.app.guide.GuideController;
import yo.app.football.FootballScene;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.OfferPrefs;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.nav.StreetMenController;
import yo.host.nav.UnlockNavigator;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.mp.model.location.LocationIdUtils;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationUtils;

@SuppressLint("RtlHardcoded")
public class OverflowMenuController implements View.OnClickListener {
    /**
     * Set in setup() and cleared in dispose(); posted callbacks test it for null or disposal
     * before touching the landscape or game.
     */
    private ThreadController uiThread;
    /**
     * Created on the first surprises request and reused afterwards, together with surpriseAdapter
     * and surpriseView.
     */
    private Dialog surpriseDialog;
    /**
     * Owning fragment; set to null by dispose(), so nothing here may run after disposal.
     */
    private MainFragment homeScreen;
    /**
     * Dispatches overflow rows by the clicked item's id; the ids are distinct, so at most one
     * action runs per click.
     */
    private AdapterView.OnItemClickListener overflowItemClickListener = new AdapterView.OnItemClickListener() {

        // Records the launch time that the next radar click uses for its day countdown and its
        // 30-minute ad window, then opens the radar.
        private void launchRadar(long lastRunTimestamp) {
            HostPrefs.setRadarLastRunTime(lastRunTimestamp);
            homeScreen.openRadar();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            RemoteConfigController config = Host.getInstance().getRemoteConfig();
            // The position indexes the items list directly, which is also the list backing the
            // adapter built in open().
            MenuItem2 item = items.get(position);
            Logger.d("OverflowMenuController.onItemClick() " + item);
            // Rows of kind 1 do nothing and return before dismissPopup(), so the popup stays open.
            if (item.kind == 1) {
                return;
            }
            UnlimitedAccessManager unlimitedAccessManager = Host.getInstance().getModel().getUnlimitedAccessManager();
            int id2 = item.id;
            AppActivity parent = homeScreen.getApp();
            if (id2 == 12) {
                // Subscribed or unlimited users open the radar at once; everyone else goes through
                // the StreetMenController set up below.
                boolean autoBuy = unlimitedAccessManager.isSubscribed() || unlimitedAccessManager.isUnlimited();
                if (autoBuy) {
                    homeScreen.openRadar();
                }
                else {
                    long now = Clock.now();
                    long lastRun = HostPrefs.getRadarLastRunTime();
                    if (Flags.devMode) {
                        HostPrefs.setRadarDaysLeft(0);
                    }
                    int radarDaysLeft = HostPrefs.getRadarDaysLeft();
                    // Decrements the remaining days at most once per click, and only when a
                    // previous run exists and the calendar day has changed since it; with lastRun
                    // 0 the count is never reduced.
                    if (radarDaysLeft != 0 && Clock.daysBetween(lastRun, now) != 0 && lastRun != 0) {
                        radarDaysLeft -= 1;
                        HostPrefs.setRadarDaysLeft(radarDaysLeft);
                    }
                    final StreetMenController c = new StreetMenController(homeScreen.getActivity(), ErrorStrings.get("Radar") + "/" + ErrorStrings.get("Map"), ErrorStrings.get("See where rain and clouds are moving."), 3);
                    c.setPreviewImage(R.drawable.radar_preview);
                    c.setUrl("http://app.example/img/forever/radar_preview", "ru");
                    c.visible = false;
                    c.setDaysLeft(radarDaysLeft);
                    // A negative count is reported to the crash reporter but is still passed on
                    // unchanged.
                    if (radarDaysLeft < 0) {
                        CrashReporter.setIntKey("daysLeft", radarDaysLeft);
                        CrashReporter.logException(new Exception("daysLeft < 0"));
                    }
                    boolean devMode = Flags.devMode;
                    // Zeroing lastRun in dev mode makes the lastRun == 0 test below true, so ads
                    // are never attached there.
                    if (devMode) {
                        lastRun = 0;
                    }
                    // ads are offered only when no radar days are left and more than 30 minutes passed since the last launch
                    boolean timeIsElapsed = !(radarDaysLeft > 0 && !devMode || lastRun == 0 || !(now - lastRun > 30 * 60 * 1000));
                    if (timeIsElapsed) {
                        c.setAdOwners(parent.getRewardedVideoOwner(), parent.getInterstitialOwner());
                    }
                    // now is captured at click time, so the stored launch time is the moment of
                    // the click, not of the later launch.
                    c.setAction(() -> launchRadar(now));
                }
            }
            if (id2 == 14) {
                parent.getStoreShotsController().showCommandList();
            }
            if (id2 == 15) {
                // Posted rather than run inline, so the capture task starts after this click
                // handler and the popup dismissal finish.
                uiThread.post(() -> parent.getVideoCaptureController().runNextTask());
            } else if (id2 == 21) {
                homeScreen.openLocationSearch();
            } else if (id2 == 17) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", "menu_open_landscape");
                Analytics.logEvent(AnalyticsKeys.analyticsKey, map);
                homeScreen.getOrganizerController().openLandscapeOrganizer(null, null);
            } else if (id2 == 20) {
                homeScreen.openWeatherSettings();
            } else if (id2 == 22) {
                openChat();
            }

            if (id2 == 1) {
                homeScreen.openOptionsActivity();
            }

            if (id2 == 2) {
                shareApp();
            } else if (id2 == 4) {
                updateWeather();
            } else if (id2 == 5) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", "menu_open_wallpaper");
                Analytics.logEvent(AnalyticsKeys.analyticsKey, map);
                homeScreen.openLiveWallpaperSettings();
            } else if (id2 == 10) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", "menu_rate");
                Analytics.logEvent(AnalyticsKeys.analyticsKey, map);
                HostPrefs.markRated();
                // When five_star_trick is false the review or rating flow runs and the method
                // returns early, skipping dismissPopup(); otherwise the rating dialog is shown and
                // the popup is dismissed.
                boolean ratingDialogDisabled = config.getBoolean("five_star_trick");
                if (!ratingDialogDisabled) {
                    homeScreen.showReviewOrRating();
                    return;
                }
                else {
                    homeScreen.getRatingDialogController().show();
                }
            } else if (id2 == 11) {
                homeScreen.openSupport();
            } else if (id2 == 18) {
                String link = config.getString("fb_reader_menu_item_url");
                // For the HUAWEI store vendor a fixed store link replaces the remote value.
                if (PurchaseConfig.store == DebugConfig.StoreVendor.HUAWEI) {
                    link = "https://appgallery.huawei.com/#/app/APP_ID?subsource=APP_ID";
                }
                // A null remote value makes the tap do nothing beyond dismissing the popup, and no
                // analytics event is logged.
                if (link != null) {
                    Intent launchStore = new Intent(Intent.ACTION_VIEW);
                    launchStore.setData(Uri.parse(link));
                    getMainActivity().startActivity(launchStore);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", "fb_reader_menu_item_tap");
                    Analytics.logEvent(AnalyticsKeys.analyticsKey, map);
                }
            } else if (id2 == 19) {
                UnlockNavigator.open(homeScreen.getActivity(), false);
            } else if (id2 == 16) {
                String link = config.getString("overflow_notification_url");
                if (link != null) {
                    Intent launchStore = new Intent(Intent.ACTION_VIEW);
                    launchStore.setData(Uri.parse(link));
                    // If no app can handle the link, a short error toast replaces the launch and
                    // the popup is still dismissed.
                    try {
                        getMainActivity().startActivity(launchStore);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getMainActivity(), ErrorStrings.get("Error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if (id2 == 101) {
                homeScreen.getGuideController().startTestController();
            }
            if (id2 == 102) {
                // Built lazily from the DebugMenu created in setup(), then cached for every later
                // tap.
                if (debugDialog == null) debugDialog = dialogHelper.buildMenuDialog();
                debugDialog.show();
            }
            // Reached by every non-separator row except the early-return rating path.
            dismissPopup();
        }
    };

    /**
     * Returns null only to satisfy the Kotlin-facing Unit return type.
     */
    private Unit setAmelieEnabled(boolean amelieEnabled) {
        this.amelieEnabled = amelieEnabled;
        return null;
    }

    /**
     * Logs the share analytics event before delegating to the fragment's share flow.
     */
    private void shareApp() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "menu_share");
        Analytics.logEvent(AnalyticsKeys.analyticsKey, map);
        homeScreen.share();
    }


    /**
     * Shared by the overflow row with id 4 and the refresh header button.
     */
    private void updateWeather() {
        Logger.d("OverflowMenuController.onUpdateWeather()");
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "menu_update_weather");
        Analytics.logEvent(AnalyticsKeys.analyticsKey, map);
        homeScreen.getApp().reloadWeather();
    }


    /**
     * With no URL for the current home location the lookup failure is reported to the crash
     * reporter and nothing is opened.
     */
    private void openChat() {
        String url = getChatUrl();
        if (url == null) {
            CrashReporter.logException(new IllegalStateException("chat url is null"));
            return;
        }
        SystemUtils.openUrl(url);
    }


    /**
     * Refills surpriseItems each call, so options reflect the current amelieEnabled flag,
     * subscription state and remote config.
     */
    private void openSurpriseMenu() {
        Logger.d("OverflowMenuController.openSurpriseMenu()");
        RemoteConfigController config = Host.getInstance().getRemoteConfig();
        surpriseItems.clear();
        MenuItem2 item;
        item = new MenuItem2(1, -1, ErrorStrings.get("Football"));
        item.subtitle = "⚽";
        surpriseItems.add(item);
        item = new MenuItem2(2, -1, ErrorStrings.get("Fiesta"));
        item.subtitle = "\uD83C\uDF88";
        surpriseItems.add(item);
        // The item with id 3 appears only after enableAmelie(true) has been called.
        if (amelieEnabled) {
            item = new MenuItem2(3, -1, ErrorStrings.get("Amelie"));
            item.subtitle = "☁";
            surpriseItems.add(item);
        }
        UnlimitedAccessManager unlimitedAccessManager = Host.getInstance().getModel().getUnlimitedAccessManager();
        // Ad-backed entries are limited to free, non-unlimited users outside the HUAWEI vendor and
        // outside store-shots and video-capture modes.
        if (unlimitedAccessManager.isFree() && !unlimitedAccessManager.isUnlimited() && PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI && !Flags.storeShotsMode && !Flags.videoCaptureMode) {
            String locale = ErrorStrings.getLanguage(ErrorStrings.getLocale());
            // Picks a ru-specific title when the locale language is ru, ignoring case, and the
            // English one otherwise; a null language falls back to English.
            String iceGlobusTitle = locale != null && "ru".equals(locale.toLowerCase()) ? "Сноу Глобус" : "Snow Globus";
            iceGlobusTitle += " - " + ErrorStrings.get("Ad");
            item = new MenuItem2(11, -1, iceGlobusTitle);
            item.subtitle = "\uD83C\uDF84";
            surpriseItems.add(item);
            boolean fillWordsEnabled = config.getBoolean("fillwords_show_menu_item");
            if (fillWordsEnabled) {
                String fillWords = "Игра в слова";
                fillWords += " - " + ErrorStrings.get("Ad");
                item = new MenuItem2(12, -1, fillWords);
                // Item 12 carries its drawable in position and sets checked, unlike the other
                // entries, which use a subtitle.
                item.position = R.drawable.fillwords_72x72;
                item.checked = true;
                surpriseItems.add(item);
            }
        }

        // The first call inflates the layout and builds the adapter over surpriseItems; later
        // calls only notify the adapter, because it already holds the same list that was just
        // refilled.
        if (surpriseDialog == null) {
            Activity activity = getMainActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            surpriseView = inflater.inflate(R.layout.surprise_list_layout, null);
            ListView list = (ListView) surpriseView.findViewById(R.id.list);
            surpriseAdapter = new OverflowMenuAdapter(getMainActivity(), surpriseItems);
            list.setAdapter(surpriseAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Captured when the dialog is first built and reused for every later click on this
                // listener.
                private final App app = homeScreen.getApp();
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Reads the id through the list's adapter, so it matches what was refilled
                    // into surpriseItems for this opening.
                    int itemId = ((MenuItem2) list.getAdapter().getItem(position)).id;
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", "menu_surprise");
                    Analytics.logEvent(AnalyticsKeys.analyticsKey, map);

                    if (itemId == 3) {
                        postAmelie();
                    } else if (itemId == 1) {
                        postFootball();
                    } else if (itemId == 2) {
                        postFiesta();
                    } else if (itemId == 11) {
                        openSnowGlobus();
                    } else if (itemId == 12) {
                        openFillwords();
                    }
                    // Every click closes the dialog, including ids that match no branch.
                    surpriseDialog.dismiss();
                }

                private void postFiesta() {
                    // The landscape effects run in a later posted task, after this click handler
                    // returns.
                    uiThread.post(this::startFiesta);
                }

                private void postFootball() {
                    uiThread.post(this::startFootball);
                }

                private void postAmelie() {
                    uiThread.post(this::startAmelie);
                }

                private void openFillwords() {
                    Activity activity = getMainActivity();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/TRACKING_ID"));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, ErrorStrings.get("Error"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", "fillwords_menu_item_tap");
                    Analytics.logEvent(AnalyticsKeys.analyticsKey, map);
                }

                private void startAmelie() {
                    // The thread may be disposed between posting and running, so the check stops
                    // the call from reaching a torn-down view.
                    if (uiThread.isDisposed()) return;
                    app.getView().getScreen().getLandscape().specialEvent("amelie");
                }

                private void startFiesta() {
                    app.getView().getScreen().getLandscape().specialEvent("fiesta");
                }

                private void startFootball() {
                    if (uiThread.isDisposed()) return;
                    GuideController guideController = app.getMediaController();
                    // Starts a football game only when none is running, so repeated taps do not
                    // stack games.
                    if (guideController.getGame() == null) {
                        guideController.startGame(new FootballScene(app));
                    }
                }

                private void openSnowGlobus() {
                    Activity activity = getMainActivity();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=APP_ID"));
                    // A missing handler shows an error toast; any other launch failure is only
                    // logged.
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, ErrorStrings.get("Error"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(ErrorStrings.get("Surprises"));
            builder.setView(surpriseView);
            // The same dialog object is shown again on every later request instead of being
            // rebuilt.
            surpriseDialog = builder.create();
        }
        else {
            surpriseAdapter.notifyDataSetChanged();
        }

        surpriseDialog.show();
    }

    private void refreshCloudiness() {
        // Returns quietly before setup() or after dispose(), when no weather model is available to
        // read.
        if(this.uiThread == null || this.uiThread.isDisposed()) {
            return;
        }
        AppActivity parent = homeScreen.getApp();
        String condition = parent.getModel().getMomentModel().weather.sky.clouds.getValue();
        // Only the partlyCloudy, fair and mostlyCloudy values count as cloudy; any other value,
        // null included, gives false.
        boolean isCloudy = StringUtils.equal(condition, "partlyCloudy") || StringUtils.equal(condition, "fair") || StringUtils.equal(condition, "mostlyCloudy");

        ToggleCall call = new ToggleCall(this, isCloudy);
        // The result is published on the app-wide event bus rather than applied here.
        AndroidApp.getInstance().events.post(call);
    }

    /**
     * Shared by the popup adapter and the row click listener; buildMenuItems() clears and refills
     * it.
     */
    private ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
    /**
     * Starts undefined, so the first orientation event with a defined orientation always counts as
     * a change.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Rebuilds items in display order; each entry is added only when its condition holds, and
     * separators split the main block from the share block and the optional promotion.
     */
    private void buildMenuItems() {
        Configuration config = homeScreen.getActivity().getResources().getConfiguration();
        // A local copy of the current configuration orientation, separate from the orientation
        // field kept by the listener.
        int orientation = config.orientation;
        RemoteConfigController config2 = Host.getInstance().getRemoteConfig();
        items.clear();

        UnlimitedAccessManager am = Host.getInstance().getModel().getUnlimitedAccessManager();
        boolean showLimitedSale = am.isFree();
        if (showLimitedSale) {
            long percent = config2.getDiscountPercent();
            // A zero discount hides the sale entry even for free users.
            if (percent != 0) {
                String short_discount_text = ErrorStrings.format("Sale! {0}% off", "" + percent);
                MenuItem2 menuItem = new MenuItem2(19, 3, R.drawable.ic_yowindow_24, ErrorStrings.get(short_discount_text));
                menuItem.tag = ErrorStrings.get("Get Full Version");
                items.add(menuItem);
            }
        }

        if (Flags.devMode || ServerUrlPrefs.isDevServer()) {
            MenuItem2 item = new MenuItem2(101, -1, "Test");
            item.subtitle = "\uD83D\uDE80";
            items.add(item);
        }
        if (ServerUrlPrefs.isDevServer() || Flags.devMode) {
            MenuItem2 item = new MenuItem2(102, -1, "Debug");
            item.subtitle = "\uD83C\uDF5E";
            items.add(item);
        }

        if (Flags.debug) {
            if (Flags.storeShotsMode) {
                items.add(new MenuItem2(14, -1, ErrorStrings.get("Store shots")));
            }
            if (Flags.videoCaptureMode) {
                items.add(new MenuItem2(15, -1, ErrorStrings.get("Video capture")));
            }
        }

        // The locations entry is offered only in landscape and only when locations are enabled.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && AndroidConfig.locationsEnabled) {
            items.add(new MenuItem2(21, R.drawable.ic_location_city_grey_24dp, ErrorStrings.get("Locations")));
        }

        boolean isOpenLandscapeEnabled = config2.getBoolean("show_landscape_menu_item");
        if (isOpenLandscapeEnabled) {
            items.add(new MenuItem2(17, R.drawable.ic_landscape_gray600_24dp, ErrorStrings.get("Landscape")));
        }

        items.add(new MenuItem2(20, R.drawable.ic_cloud_queue_grey_24dp, ErrorStrings.get("Weather")));

        boolean radarAvailable = false;
        LocationInfo info = homeScreen.getCurrentLocation();
        if (info != null) {
            radarAvailable = info.isRadarAvailable();
        }
        // Radar shows when remote config enables it or the current location supports it, and never
        // for the AMAZON vendor.
        boolean radarEnabled = config2.getBoolean("foreca_radar_enabled") || radarAvailable;
        radarEnabled &= PurchaseConfig.store != DebugConfig.StoreVendor.AMAZON;
        int iconResId = R.drawable.ic_map_grey600_24dp;
        String title = ErrorStrings.get("Map");
        // The icon and title switch from map to radar for locations with radar support or inside a
        // radar region; otherwise the entry is labelled as a map.
        boolean isWorldLocation = radarAvailable || (info != null && LocationUtils.isRadarRegion(info.getId()));
        if (isWorldLocation) {
            iconResId = R.drawable.ic_radar_grey600_24dp;
            title = ErrorStrings.get("Radar");
        }
        if (radarEnabled) {
            items.add(new MenuItem2(12, iconResId, title));
       }

        int settingsIconResId;
        String compareString = "Options";
        String settingsTitle = ErrorStrings.get(compareString);
        settingsIconResId = R.drawable.ic_settings_vector_grey600_24dp;
        // If the lookup returns the key itself, meaning it was left untranslated, the title falls
        // back to Settings.
        if (settingsTitle.equals(compareString)) {
            settingsTitle = "Settings";
        }

        items.add(new MenuItem2(1, settingsIconResId, settingsTitle));
        items.add(MenuItem2.createSeparator());

        items.add(new MenuItem2(2, R.drawable.ic_share_grey600_24dp, ErrorStrings.get("Share")));

        int sdk = Build.VERSION.SDK_INT;
        // The wallpaper entry needs API level 16 or higher and a non-AMAZON vendor.
        if(sdk >= 16 && PurchaseConfig.store != DebugConfig.StoreVendor.AMAZON) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(homeScreen.getActivity());
            if(wallpaperManager != null) {
                WallpaperInfo wallpaperInfo = null;
                // Failures while reading the current wallpaper are swallowed, leaving
                // wallpaperInfo null as if no live wallpaper were set.
                try {
                    wallpaperInfo = wallpaperManager.getWallpaperInfo();
                }
                catch(Exception e) {
                }

                boolean showSetNowToLiveWallpaper = wallpaperInfo != null && "yo.wallpaper.Wallpaper".equals(wallpaperInfo.getServiceName()) && Host.getInstance().isWallpaperRunning();
                ComponentName wallpaperComponent = new ComponentName(homeScreen.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
                Intent chooseWallpaperIntent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                chooseWallpaperIntent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", wallpaperComponent);
                boolean showSetNowToDefaultWallpaper = SystemUtils.canResolve(homeScreen.getActivity(), chooseWallpaperIntent);
                boolean isWallpaperSupported = false;
                // Offered only when this app's live wallpaper is not already running and the
                // system can resolve the change-live-wallpaper intent.
                if(!showSetNowToLiveWallpaper && showSetNowToDefaultWallpaper) {
                    isWallpaperSupported = true;
                }

                // Device policy can still hide the entry: API level 24 or higher checks whether
                // setting wallpaper is allowed, 23 or higher whether wallpaper is supported at
                // all, and any exception counts as unsupported.
                try {
                    if (sdk >= 24 && !wallpaperManager.isSetWallpaperAllowed()) {
                        isWallpaperSupported = false;
                    }

                    if (sdk >= 23 && !wallpaperManager.isWallpaperSupported()) {
                        isWallpaperSupported = false;
                    }
                }
                catch(Exception e) {
                    isWallpaperSupported = false;
                }

                if(isWallpaperSupported) {
                    items.add(new MenuItem2(5, R.drawable.ic_now_wallpaper_grey600_24dp, ErrorStrings.get("Wallpaper")));
                }
            }
        }

        // The rate entry stays visible while the offer prefs request it or the user has not yet
        // rated.
        if (!DebugConfig.rateDisabled && (OfferPrefs.shouldShowRate() || !HostPrefs.isRated())) {
            items.add(new MenuItem2(10, R.drawable.ic_heart_outline_grey600_24dp, ErrorStrings.get("Rate YoWindow")));
        }

        items.add(new MenuItem2(11, R.drawable.ic_ambulance, ErrorStrings.get("Problem?")));

        // Checks two package names; either being installed hides the promotion outside debug
        // builds.
        boolean isFBReaderInstalled = SystemUtils.isPackageInstalled(getMainActivity(), "org.geometerplus.zlibrary.ui.android")
                || SystemUtils.isPackageInstalled(getMainActivity(), "com.fbreader");
        am = Host.getInstance().getModel().getUnlimitedAccessManager();
        // Debug builds show the promotion regardless of installation and the remote flag; all
        // builds still require a free, non-unlimited user outside store-shots and video-capture
        // modes.
        if (am.isFree() && !am.isUnlimited() && (Flags.debug || (!isFBReaderInstalled && config2.getBoolean("fb_reader_show_menu_item"))) && !Flags.storeShotsMode && !Flags.videoCaptureMode) {
            String text = config2.getString("fb_reader_menu_item_text");
            boolean defaultText = Flags.debug;
            items.add(MenuItem2.createSeparator());
            items.add(new MenuItem2(18, 2, R.drawable.ic_fb_reader, text));
        }

        String notificationText = config2.getString("overflow_notification_text");
        // An empty or null remote text skips the notification entry.
        if (!"".equals(notificationText) && notificationText != null) {
            boolean isAd = !config2.getBoolean("overflow_notification_not_ad");
            // Ad notifications are hidden from users who are not free; non-ad notifications are
            // shown to everyone.
            if (!(isAd && !am.isFree())) {
                int kind = isAd ? 2 : 0;
                items.add(new MenuItem2(16, kind, R.drawable.ic_yowindow_24, ErrorStrings.get(notificationText)));
            }
        }
    }

    /**
     * Closes an open popup when the orientation really changes, since its layout and item list
     * were built for the old orientation.
     */
    private LibEventListener<LibEvent> orientationListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            OrientationEvent e = (OrientationEvent) event;
            if (orientation != e.info.orientation) {
                orientation = e.info.orientation;
                if (popup != null) dismissPopup();
            }
        }
    };
    /**
     * Registers the orientation listener at once; dispose() must be called to remove it from the
     * activity's config events.
     */
    public OverflowMenuController(MainFragment fragment) {
        this.homeScreen = fragment;
        fragment.getMainActivity().configEvents.addListener(orientationListener);
    }

    /**
     * Forwards every weather change signal to the cloudiness refresh.
     */
    private LibEventListener<LibEvent> eventListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            onWeatherChanged(event);
        }
    };

    private void onWeatherChanged(LibEvent e) {
        refreshCloudiness();
    }

    /**
     * Routes dismissals made by the popup window itself, such as outside touches, through the same
     * cleanup as explicit ones.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            onPopupDismissed();
        }
    };

    private void onPopupDismissed() {
        dismissPopup();
    }

    /**
     * Must run before menu use: it creates the debug menu helper and takes the thread controller,
     * then defers the weather subscription to a posted task.
     */
    void setup() {
        AppActivity parent = homeScreen.getApp();
        dialogHelper = new DebugMenu(parent);
        uiThread = parent.getThreadController();
        uiThread.post(() -> onLocationReady(parent));
    }

    private void onLocationReady(AppActivity parent) {
        // The posted task may run after dispose() has cleared uiThread or the controller was
        // disposed; both cases skip subscribing.
        if (uiThread == null) return;
        if (uiThread.isDisposed()) return;
        refreshCloudiness();
        // Recorded so dispose() removes the weather listener only when it was actually added.
        listening = true;
        parent.getModel().getMomentModel().weather.changeSignal.add(eventListener);
    }

    public void dispose() {
        // Unsubscribes before homeScreen is cleared, since both removals reach listeners through
        // the fragment.
        homeScreen.getMainActivity().configEvents.removeListener(orientationListener);
        if (listening) {
            listening = false;
            homeScreen.getApp().getModel().getMomentModel().weather.changeSignal.remove(eventListener);
        }
        if (dialogHelper != null) {
            dialogHelper = null;
        }
        // Clearing these makes later posted tasks and refreshes return early instead of using a
        // torn-down screen.
        uiThread = null;
        homeScreen = null;
    }

     private PopupWindow popup;
    private boolean listening = false;
    private boolean amelieEnabled = false;
    public void openAlarmSettings() {
        Logger.d("OverflowMenuController.onAlarmSettings()");
        AlarmListActivity.start(getMainActivity());
    }

    private MainActivity getMainActivity() {
        return homeScreen.getMainActivity();
    }

    private DebugMenu dialogHelper;

    /**
     * Only stores the flag; it takes effect the next time the surprises menu is built.
     */
    public Unit enableAmelie(boolean enable) {
        setAmelieEnabled(enable);
        return null;
    }

    private Dialog debugDialog;
    private OverflowMenuAdapter surpriseAdapter;
    private View surpriseView;
    private ArrayList<MenuItem2> surpriseItems = new ArrayList<MenuItem2>();

    /**
     * The item list is rebuilt even when a popup is already showing, before the early return.
     */
    public void open() {
        Logger.d("OverflowMenuController.open()");
        buildMenuItems();
        if (popup != null) {
            Logger.warn("Popup menu is already open");
            return;
        }

        AndroidApp m = AndroidApp.getInstance();
        // Clears the app-wide events object before the popup is shown.
        m.events.clear();

        View overflowView = homeScreen.getLayoutInflater().inflate(R.layout.overflow_menu_layout, null);
        // The three header buttons route to onClick(), while list rows go to the item listener.
        overflowView.findViewById(R.id.refresh).setOnClickListener(this);
        overflowView.findViewById(R.id.alarm).setOnClickListener(this);
        overflowView.findViewById(R.id.surprise).setOnClickListener(this);

        ListView list = (ListView) overflowView.findViewById(R.id.overflow_menu_list);


        OverflowMenuAdapter adapter = new OverflowMenuAdapter(getMainActivity(), items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(overflowItemClickListener);

        // Example: rows measuring 120, 180 and 150 px give 180, so the list width becomes
        // (int)(1.05 × 180) = 189 px.
        int maxWidth = measureMaxWidth(homeScreen.getActivity(), adapter);
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        float margin = 1.05f;
        lp.width = (int)(margin * maxWidth);


        popup = new PopupWindow(homeScreen.getActivity());
        popup.setContentView(overflowView);
        // The fixed 500 px size is replaced by the wrap-content layout mode set below, so the
        // window sizes to its content.
        popup.setWidth(500);
        popup.setHeight(500);
        popup.setFocusable(true);
        Resources res = homeScreen.getActivity().getResources();
        popup.setBackgroundDrawable(res.getDrawable(R.drawable.overflow_rect));
        popup.setOutsideTouchable(true);
        PopupUtils.setElevation(popup, 8f);
        popup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(dismissListener);
        View view = homeScreen.getActivity().findViewById(R.id.main_content);
        // The inset from the corner scales with the UI scale, for example scale 2.0 gives 8 px.
        int offset = (int)(homeScreen.getApp().getView().getStage().getUiManager().scale * 4.0F);
        popup.setAnimationStyle(R.style.PopupAnimation);
        try {
            int gravity = Gravity.TOP;
            // Anchors to the top-right corner, or the top-left in right-to-left locales.
            gravity |= ErrorStrings.isRtl ? Gravity.LEFT : Gravity.RIGHT;
            popup.showAtLocation(view, gravity, offset, offset);
        }
        catch (Exception e) {
            Logger.error(e);
        }

        UnlimitedAccessManager am = Host.getInstance().getModel().getUnlimitedAccessManager();
        // Free users outside API level 26 and the HUAWEI vendor get both ad types preloaded, and
        // only when neither is already loading or loaded, so the radar flow can offer them later.
        if (am.isFree() && Build.VERSION.SDK_INT != 26 && PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
            RewardedVideoOwner avo = homeScreen.getApp().getRewardedVideoOwner();
            if (!avo.isLoading() && !avo.isLoaded()) avo.load();

            InterstitialOwner iovow = homeScreen.getApp().getInterstitialOwner();
            if (!iovow.isLoading() && !iovow.isLoaded()) iovow.load();
        }
    }

    /**
     * Measures each adapter row unconstrained and returns the widest measured width; an empty
     * adapter returns 0.
     */
    public static int measureMaxWidth(Context context, Adapter adapter) {
        int maxWidth = 0;
        ViewGroup mMeasureParent = new FrameLayout(context);
        final int widthMeasureSpec  = View.MeasureSpec.UNSPECIFIED, heightMeasureSpec = View.MeasureSpec.UNSPECIFIED;
        int count = adapter.getCount();
        View itemView = null;
        for (int i = 0; i < count; i++) {
            // Passes the previous row view back as the convert view, so the adapter can reuse a
            // single view for all measurements.
            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    /**
     * The null check makes repeated calls no-ops, which matters because dismissal also reaches
     * here through the dismiss listener.
     */
    private void dismissPopup() {
        Logger.d("OverflowMenuController.dismissPopup()");
        if(popup == null) return;
        popup.dismiss();
        popup = null;
        // Restores the fragment's system UI state after the popup window is gone.
        homeScreen.updateSystemUiVisibility();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each header button closes the popup before acting, so a new dialog or activity is not
        // stacked over it.
        if (id == R.id.refresh) {
            dismissPopup();
            updateWeather();

        }
        else if (id == R.id.alarm) {
            dismissPopup();
            openAlarmSettings();
        }
        else if (id == R.id.surprise) {
            dismissPopup();
            openSurpriseMenu();
        }
    }

    /**
     * Converts the home location to its server id and matches it against three fixed ids; any
     * other id, or no match, returns null.
     */
    private String getChatUrl() {
        String homeId = Host.getInstance().getModel().getLocationManager().getHomeId();
        String chatUrl;
        homeId = LocationIdUtils.toServerId(Host.getInstance().getModel().getLocationInfoCollection().get(homeId));
        chatUrl = null;
        if ("498817".equals(homeId)) {
            chatUrl = "https://t.me/joinchat/INVITE_CODE_1";
        }
        else if ("524901".equals(homeId)) {
            chatUrl = "https://t.me/joinchat/INVITE_CODE_2";
        }
        else if ("703448".equals(homeId)) {
            chatUrl = "https://t.me/joinchat/INVITE_CODE_3";
        }
        return chatUrl;
    }
}
