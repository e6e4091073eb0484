/*
 * Hosts the main landscape screen: onCreateView builds an AppActivity and a set of helper
 * controllers, then the app's preload signal calls afterAppReady, which sets appReady and starts
 * the parts that need a live model and GL view. Until appReady, incoming intents, activity results
 * and alarm events are parked in pendingIntent, pendingActivityResult and pendingAlarm, and
 * afterAppReady replays them. Opening another page or overlay calls busyBegin, which adds to
 * busyCount and pauses GL; the matching result handler calls releaseGlWait to count down and
 * resume. Lifecycle callbacks forward to app and skip most work while the static finishing flag is
 * set or app is null, and onDestroyView unhooks listeners and disposes what was built.
 */
package yo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.deskclock.AlarmInitReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import codec.base64.Base64Coder;

import lib.android.AndroidDevice;
import lib.android.AndroidApp;
import lib.android.AnalyticsEvents;
import lib.android.Platform;
import lib.android.ReviewHelper;
import lib.android.event.EventDispatcher;
import lib.android.file.FilePurgeManager;
import lib.android.ui.util.AndroidUtil;
import lib.android.ui.util.IntentUtil;
import lib.android.ui.util.StorageUtil;
import lib.android.util.Check;
import lib.radar.core.model.LocationCategory;

import rs.lib.mp.Analytics;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.file.FileUtils;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.solar.GeoPoint;
import rs.lib.mp.task.BuilderTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.Timer;

import support.ActivityHelper;
import support.host.model.link.parser.LinkParser;
import app.weather.Weather;
import app.weather.WeatherManager;
import support.host.model.weather.report.WeatherReport;
import support.ui.anim.fade.FadeOutAnimation;

import yo.activity.guide.Guide;
import yo.activity.guide.GuideHost;
import yo.activity.guide.NewLandscapesGuide;
import yo.alarm.AlarmMonitor;
import yo.alarm.lib.event.AlarmEvent;
import yo.app.App;
import yo.app.PageSwitcher;
import yo.app.PermissionCallback;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.app.controller.LandscapeLauncher;
import yo.app.landscape.LandscapeViewManager;
import yo.app.model.MomentModelHolder;
import yo.app.gl.AppGlSurfaceView;
import yo.app.hud.Hud;
import yo.app.hud.LandscapeScreen;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.Host;
import yo.host.LocationWarningDialog;
import yo.host.StoragePermissionWizard;
import yo.host.migration.LandscapeMoveTask;
import yo.host.nav.RatingDialogController;
import yo.host.nav.UnlockNavigator;
import yo.host.help.HelpController;
import yo.host.nav.widget.WidgetConfigController;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.settings.UnlimitedAccessManager;
import yo.host.prefs.ForecastSupport;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.prefs.ValdeRoPrefs;
import yo.host.prefs.SoundPrefs;
import yo.host.prefs.UserWeatherPrefs;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.cover.FileInfoReader;
import yo.host.ui.landscape.menu.action.ActivityRequest;
import yo.host.ui.landscape.menu.action.ErrorMessage;
import yo.host.ui.landscape.menu.action.PermissionRequestEvent;
import yo.host.ui.landscape.storage.LandscapeImportTask;
import yo.host.ui.location.organizer.LocationSearchFragment;
import yo.host.ui.location.organizer.LocationSelection;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ReportWeatherDialogFragment;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.model.repository.Options;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.model.location.CountryCodes;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationLoadOptions;
import yo.lib.mp.model.location.StreetMenController;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.radar.RadarActivity;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;

public class MainFragment extends BaseMainFragment {
	/**
	 * When true, lifecycle steps and their timings are written through the guarded Logger.log
	 * calls in this class.
	 */
	public static boolean debug;
	/**
	 * Static, so it is shared by every instance; while set, the lifecycle callbacks skip setup and
	 * teardown and mostly just call super.
	 */
	private static boolean finishing;
	/**
	 * 10*60*1000 = 600000 ms. In countActivitySession, a stop 12 minutes ago (720000 ms) starts a
	 * new session, while a stop 5 minutes ago does not.
	 */
	private static long sessionTimeoutMs = 10*60 * 1000;
	protected AppActivity app;
	private RelativeLayout contentLayout;
	/**
	 * Last known Configuration orientation, set in onCreateView and updated in
	 * onConfigurationChanged, so that only a real change leads to layoutEvents.
	 */
	public int orientation;
	private boolean hasWindowFocus = false;
	/**
	 * Set once in afterAppReady, and a second call throws. Many handlers check it to defer work,
	 * drop it or route it through a pending field until then.
	 */
	private boolean appReady = false;
	/**
	 * Becomes true in subscribeLocation; onDestroyView uses it to decide whether
	 * locationLoadListener, detouchListener and reloadListener have to be removed.
	 */
	private boolean locationSubscribed = false;
	private AppIndexHelper appIndexHelper;
	private int lastIndex = -1;
	private ActivityHelper activityHelper;
	private ExitAdController exitAdController;
	private ReviewHelper reviewHelper;
	private ReportMailer reportMailer;
	private GuideController guideController;
	/**
	 * Number of pages or overlays currently holding GL paused: busyBegin adds one and
	 * releaseGlWait subtracts one. While it is non-zero, onPause and afterAppReady skip the
	 * application-paused handler, and afterAppReady hands the count to requestPauseForWindows.
	 */
	private int busyCount = 0;
	private WidgetConfigController widgetConfigController;
	/**
	 * Counts the onCreateView passes that get past the startup error checks; any count above one
	 * is logged as a warning.
	 */
	private int createCount = 0;
	private GuideHost guideHost;
	private AlarmHandler alarmHandler;
	private BackStackController backStackController;
	private PageSwitcher pageSwitcher;
	private DeepLinkRouter deepLinkRouter;
	private PermissionUiController permissionUiController;
	/**
	 * If this flag set to true, share landscape task will be executed in MainFragment#onResume.
	 */
	private boolean shareOnResume;
	/**
	 * Wall-clock milliseconds of the latest GL touch, written by touchTimestampListener and
	 * exposed through getLastTouchTime.
	 */
	private long lastTouchTime = 0;
	private ShareHelper shareHelper;
	private RatingDialogController ratingDialogController;
	/**
	 * True from refresh() until the next onPause; menu actions that arrive outside this window
	 * wait in pendingMenuAction.
	 */
	private boolean postResumed = false;
	/**
	 * -1 means no action is waiting; any other value is a settings result code that refresh() runs
	 * and then resets.
	 */
	private int pendingMenuAction = -1;
	private Bundle savedState;
	/**
	 * True between onStart and onStop; afterAppReady restores the location organizer only when the
	 * fragment is already started.
	 */
	private boolean started = false;
	private HelpController helpController;
	private IntentRouter intentRouter;
	private LandscapeLauncher landscapeLauncher;
	/**
	 * An alarm that fired before appReady. onStop clears it, and afterAppReady passes it to
	 * alarmHandler.
	 */
	private AlarmEvent pendingAlarm;
	/**
	 * Test switches read from the launch intent's boolean extras in onCreateView; runTestingFlags
	 * acts on them only when DebugConfig.testing is set.
	 */
	private boolean testWidgets;
	private boolean testSubscriptions;
	private boolean testSale;
	private boolean testLandscapeCard;
	private boolean testWeatherSettings;
	private boolean testWithTestController;
	private boolean testOpenComment;
	private boolean testAlarm;
	private boolean testRadar;
	private boolean testLocationSearch;
	private boolean testLandscapeOrganizer;
	private boolean testEditLandscape;
	/**
	 * Added in onStart and removed in onStop, so alarms are heard only while the fragment is
	 * started. Alarm mode is entered at once, before the event is handled or deferred.
	 */
	private LibEventListener<AlarmEvent> alarmListener = new LibEventListener<AlarmEvent>() {
		@Override
		public void onEvent(AlarmEvent event) {
			Logger.infoFormat("MainFragment", "onAlarmStarted id=%d, appReady=%b", event.id, appReady);
			if (!getMainActivity().isAlarmMode()) {
				getMainActivity().enterAlarmMode();
			}
			// Before appReady the event is kept as pendingAlarm, unless pendingIntent is itself an
			// alarm-triggered intent; in that case afterAppReady handles the alarm through that
			// intent instead.
			if (appReady) {
				alarmHandler.onAlarm(event);
			}
			else if (pendingIntent == null || !"com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(pendingIntent.getAction())) {
				Logger.info("MainFragment", "onAlarmStarted: setting as pending");
				pendingAlarm = event;
			}
		}
	};
	/**
	 * Created in afterAppReady only when DebugConfig.isSubscriptionEnabled() is true, and null
	 * otherwise.
	 */
	private SubscriptionController subscriptionController;

	private void onSearchClosedCallback(Object event) {
		handleSearchClosed();
	}

	private AppUpdateManager appUpdateManager;
	/**
	 * Set in onCreate when a LocationSearchFragment survived recreation. That fragment stays
	 * hidden until restoreLocationOrganizer resubscribes it and shows it.
	 */
	private boolean organizerRestorePending;
	
	private void stopSearchOverlay() {
		if (appIndexHelper != null) {
			appIndexHelper.stopIndexing();
		}
	}
	
	private void updateWindowBrightness() {
		updateBrightness();		
	}
	
	/**
	 * The landscape signal fades out the splash, the location signal refreshes the volume, and the
	 * preload signal runs afterAppReady; onCreateView adds all three and onDestroyView removes
	 * them.
	 */
	private LibEventListener splashListener = (LibEventListener<LibEvent>)e -> onSplashEvent(e);
	private LibEventListener brightnessListener = (LibEventListener<LibEvent>)e -> onBrightnessEvent(e);
	private LibEventListener afterAppReadyListener = (LibEventListener<LibEvent>)e -> afterAppReadyOnEvent(e);
	
	
	/**
	 * On a single touch release with Flags.isHudToggle set, shows the HUD if it is hidden and
	 * marks the event consumed.
	 */
	private LibEventListener<LibEvent> detouchListener = new LibEventListener<LibEvent>() {

		@Override
		public void onEvent(LibEvent e) {
			Hud hud = app.getViewManager().screen.getHud();
			if (Flags.isHudToggle && !hud.isShown()) {
				hud.show();
				e.consumed = true;
			}		
		}
	};
	/**
	 * Only the latest activity result from before appReady is kept; a second one overwrites the
	 * first and logs a warning.
	 */
	private PendingActivityResult pendingActivityResult;

	private ResultCallback valdeRoResultListener = result -> onValdeRoResult(result);

	/**
	 * Dispatched once after an orientation change, on the first layout pass in which the root
	 * view's width has actually changed.
	 */
	public EventDispatcher layoutEvents = new EventDispatcher<>();
	private OpenLandscapeTask openLandscapeTask;
	private ProgressView progressView;
	/**
	 * Posts to the main looper; used for the delayed steps after the location search closes or is
	 * dismissed.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Built as Timer(5000, 1) with a tick that reapplies system UI visibility. After appReady,
	 * every GL touch resets and restarts it, so the tick follows the last touch.
	 */
	private Timer delayedTimer;
	/**
	 * Main-thread copy of the selected location's info, refreshed by locationLoadListener and read
	 * by openRadar and getCurrentLocation.
	 */
	private LocationInfo currentLocation;
		
	/**
	 * Every intent first goes to intentRouter, then the first matching branch below handles it.
	 * The return value tells afterAppReady whether the intent was consumed; only when it was not
	 * is the initial guide started. A deep link returns true even when deepLinkRouter is null, and
	 * handleViewIntent returns true on every path, so only an intent that matches no branch
	 * returns false.
	 */
	private boolean handleIntentAfterAppReady(Intent intent) {
		Logger.infoFormat("MainFragment", "afterAppReadyHandleIntent: %s", intent);
		String action = intent.getAction();
		intent.getData();
		intentRouter.onIntent(intent);
		if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
			showGuideIfNeeded();
			return true;
		}
		if (DeepLinkChecker.isDeepLink(intent)) {
			if (deepLinkRouter != null) {
				deepLinkRouter.handle(intent);
			}
			return true;
		}
		if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
			alarmHandler.handleAlarmIntent(intent);
			return true;
		}
		if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
			requestWallpaperPermission();
			return true;
		}
		if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION".equals(action)) {
			requestOngoingNotificationPermission();
			return true;
		}
		if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
			return handleViewIntent(intent);
		}
		return false;
	}

	/**
	 * Intent received before appReady; afterAppReady handles it and clears it. alarmListener also
	 * reads it to avoid keeping a second copy of the same alarm.
	 */
	private Intent pendingIntent;
	/**
	 * True when onCreate had no saved state. Only then does onCreateView handle the launch intent,
	 * so a recreated fragment does not handle it again.
	 */
	private boolean firstCreate;
	private UrlRouter urlRouter;
	private OrganizerController organizerController;
	private OverflowMenuController overflowMenuController;


	private void afterAppReadyOnEvent(LibEvent e) {
		afterAppReady();
	}

	private LibEventListener noopListener = (LibEventListener<LibEvent>)event -> {};

	/**
	 * Forwards MainActivity state changes to app.onActivityStateChange; onCreateView adds it and
	 * onDestroyView removes it.
	 */
	private LibEventListener<LibEvent> activityEventListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			app.onActivityStateChange();
		}
	};

	/**
	 * The timer is touched only after appReady, because afterAppReady is where delayedTimer is
	 * first started.
	 */
	private LibEventListener<LibEvent> touchTimestampListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			if (appReady) {
				delayedTimer.reset();
				delayedTimer.start();
			}
			lastTouchTime = System.currentTimeMillis();
		}
	};

	/**
	 * Installed on the GL view only when AndroidUtil.isKeyNavigation() is true; returning false
	 * leaves every key event unconsumed, so normal key handling goes on.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
			return false;
		}
	};

	private LibEventListener optionsListener = (LibEventListener<LibEvent>)event -> refreshUiOnEvent(event);

	private ResultCallback settingsResultListener = result -> onSettingsResult(result);
	
	private LibEventListener<LibEvent> systemUiListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			updateSystemUiVisibility();
		}
	};
	
	/**
	 * The top bar's location button; the click runs onLocationButtonAction through
	 * threadController.postLater rather than directly inside the event.
	 */
	private LibEventListener reloadListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			AndroidApp.getInstance().threadController.postLater(() -> onLocationButtonAction());
		}
	};

	private LibEventListener<PageSwitcher.Result> organizerUpdateListener = result -> onOrganizerUpdate(result);

	private ResultCallback locationPropertiesResultListener = result -> onLocationChanged(result);
	
	private void onSplashEvent(LibEvent event) {
		hideSplashView();
	}

	private void onBrightnessEvent(LibEvent event) {
		updateWindowBrightness();
	}
	
	/**
	 * Undoes onCreateView and afterAppReady. destroyed is set first so that posted callbacks
	 * checking it leave app alone; signal listeners come off next, then helper controllers are
	 * disposed and nulled, then GL view listeners and the view itself are detached. app is
	 * disposed near the end, before the back stack and organizer controllers are released. When
	 * finishing is set or app is null nothing was built, so only super runs.
	 */
	@Override
	public void onDestroyView() {
		if (finishing || app == null) {
			super.onDestroyView();
			return;
		}
		this.destroyed = true;
		if (debug) Logger.log("MainFragment.onDestroyView()");
		
		app.onLandscapeSignal.remove(splashListener);
		app.onLocationSignal.remove(brightnessListener);
		app.onLocationChangedSignal.remove(noopListener);
		app.onPreloadSignal.remove(afterAppReadyListener);
		
		contentLayout = null;
		HostPrefs.setLastDestroyTime(Clock.now());
		if (this.helpController != null) {
			this.helpController.release();
		}
		if (this.deepLinkRouter != null) {
			this.deepLinkRouter.dispose();
			this.deepLinkRouter = null;
		}
		if (this.guideHost != null) {
			this.guideHost.dispose();
			this.guideHost = null;
		}
		if (widgetConfigController != null) {
			widgetConfigController.dispose();
			widgetConfigController = null;
		}

		delayedTimer.onTick.remove(systemUiListener);
		delayedTimer = null;

		overflowMenuController.dispose();
		overflowMenuController = null;
		shareHelper.dispose();
		shareHelper = null;
		ratingDialogController.cancelAutoClose();
		ratingDialogController = null;
		if (appIndexHelper != null) {
			appIndexHelper.stopIndexing();
			appIndexHelper = null;
		}

		alarmHandler.dispose();
		alarmHandler = null;
		permissionUiController.dispose();
		permissionUiController = null;
		pageSwitcher.dispose();
		pageSwitcher = null;

		reportMailer = null;
		guideController = null;

		intentRouter.dispose();
		intentRouter = null;

		if (landscapeLauncher != null) {
			landscapeLauncher.dispose();
			landscapeLauncher = null;
		}

		exitAdController.dispose();
		exitAdController = null;

		if (subscriptionController != null) {
			subscriptionController.dispose();
			subscriptionController = null;
		}
		if (appUpdateManager != null) {
			appUpdateManager.dispose();
			appUpdateManager = null;
		}
		// A running OpenLandscapeTask is cancelled before app, which owns the landscape host it
		// opens into, is disposed below.
		if (openLandscapeTask != null) {
			if (openLandscapeTask.isRunning()) {
				openLandscapeTask.cancel();
			}
			openLandscapeTask = null;
		}
		LandscapeViewManager landscapeViewManager = app.getViewManager();
		if (landscapeViewManager != null) {
			AppGlSurfaceView glView = landscapeViewManager.renderer;
			if (glView != null) {
				// The GL view is taken out of main_content and loses its touch and key listeners
				// before app.dispose() runs.
				RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.main_content);
				glView.onGlTouch.remove(touchTimestampListener);
				glView.setOnKeyListener(null);
				layout.removeView(glView);
			}
		}
		// optionsListener is added only in afterAppReady, so it is removed only when appReady is
		// set; the debug file-task listeners below follow the same rule.
		if (appReady) {
			Host.getInstance().getModel().getLocationManager();
			Options.getRead().onChange.remove(optionsListener);
		}
		if (Flags.isDebug) {
			Task2 task = FilePurgeManager.Companion.getRunningFileTasks();
			task.onStartSignal.remove(fileTaskStartListener);
			task.onFinishSignal.remove(fileTaskFinishListener);
		}
		((MainActivity)app.getFragment().getActivity()).onStateChange.remove(activityEventListener);

		// These are the listeners subscribeLocation added. The app thread controller is disposed
		// first, and currentLocation keeps a final copy of the location info.
		if (locationSubscribed) {
			app.getThreadController().dispose(true);
			Location2 location = app.getModel().getLocation();
			currentLocation = location.getInfo();
			location.onChange.remove(locationLoadListener);
			LandscapeScreen landscapeScreen = landscapeViewManager.screen;
			landscapeScreen.getTouchController().onSingleDetouch.remove(detouchListener);
			landscapeScreen.getTopBar().getLocationButton().onAction.remove(reloadListener);
		}
		
		
		// app.dispose() comes after every removal above, because those removals reach their
		// targets through app.
		app.dispose();
		app = null;
		view = null;
		backStackController.release();
		organizerController.onDestroyView();
		organizerController = null;
		super.onDestroyView();
	}

	private final LibEventListener<PermissionRequestEvent> permissionRequestListener = event -> requestStoragePermissionsFromEvent(event);

	private final LibEventListener<ActivityRequest> activityRequestListener = event -> onActivityRequest(event);

	private void requestStoragePermissionsFromEvent(PermissionRequestEvent event) {
		requestStoragePermissions(event.permissions, event.callback);
	}
	
	/**
	 * Before appReady the result is parked and replayed later by afterAppReady with skipName
	 * false; after appReady it goes straight to handleActivityResult with skipName true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (debug) Logger.log("MainFragment.onActivityResult(), requestCode=" + requestCode);

		if (appReady) {
			handleActivityResult(requestCode, resultCode, intent, true);
		}
		else {
			if (pendingActivityResult != null) {
				Logger.warn("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten");
			}
			pendingActivityResult = new PendingActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Only an orientation change matters here. The width is captured before the new layout; the
	 * global-layout listener then waits for the first pass that reports a different width, removes
	 * itself and dispatches layoutEvents. Example: a view 1080 wide that reports 2340 after
	 * rotating fires once. If the width never differs, the listener stays registered and nothing
	 * is dispatched.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int newOrientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
		boolean orientationChanged = orientation != newOrientation;
		if (!orientationChanged) {
			return;
		}
		orientation = newOrientation;

		ViewTreeObserver observer = view.getViewTreeObserver();
		final int width = view.getWidth();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				boolean widthChanged = width != view.getWidth();
				if (widthChanged) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					layoutEvents.dispatch();
				}
			}
		});
		
	}

	/**
	 * A non-null savedInstanceState means recreation. A LocationSearchFragment restored by the
	 * child FragmentManager is hidden at once and flagged in organizerRestorePending, to be
	 * resubscribed and shown by restoreLocationOrganizer. paused is copied from the activity so
	 * the fragment starts in the activity's current state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (finishing) {
			return;
		}

		savedState = savedInstanceState;
		firstCreate = savedInstanceState == null;
		this.paused = ((MainActivity)getActivity()).isPaused();
		if (!firstCreate) {
			LocationSearchFragment locationSearch = findLocationOrganizer();
			organizerRestorePending = locationSearch != null;
			if (locationSearch != null) {
				getChildFragmentManager().beginTransaction().hide(locationSearch).commit();
			}
		}
		activityHelper = new ActivityHelper();
		activityHelper.attach(getActivity());
		reviewHelper = Host.getInstance().reviewHelperFactory.create();
	}

	/**
	 * Inflates the root layout, then returns the bare view when finishing is set, or after a
	 * startup error, a native library load failure or a missing resource, each of which shows an
	 * error dialog first. Otherwise it builds the helper controllers, registers page results under
	 * request codes 19, 21 and 22, creates and wires AppActivity, attaches it to main_content, and
	 * creates delayedTimer and backStackController. The rest of startup happens in afterAppReady,
	 * through onPreloadSignal.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debug) Logger.log("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());

		Intent intent = getActivity().getIntent();

		testWidgets = intent.getBooleanExtra("testing_widgets", false);
		testSubscriptions = intent.getBooleanExtra("testing_subscriptions", false);
		testSale = intent.getBooleanExtra("testing_sale", false);
		testLandscapeCard = intent.getBooleanExtra("test_landscape_card", false);
		testWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false);
		testWithTestController = intent.getBooleanExtra("testing_with_test_controller", false);
		testOpenComment = intent.getBooleanExtra("testing_open_comment", false);
		testAlarm = intent.getBooleanExtra("testing_alarm", false);
		testRadar = intent.getBooleanExtra("testing_radar", false);
		testLocationSearch = intent.getBooleanExtra("testing_location_search", false);
		testLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false);
		testEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false);

		long startMs = System.currentTimeMillis();

		view = inflater.inflate(R.layout.mobile_root_fragment, container, false);

		if (finishing) {
			return view;
		}

		AndroidDevice.init(false);

		getActivity().getWindow().setBackgroundDrawable(null);

		if (Host.getInstance().startupError != null) {
			showLaunchErrorDialog(Host.getInstance().startupError);
			return view;
		}

		if (AndroidApp.nativeLoadFailed) {
			UnlockNavigator.showErrorDialog(getActivity(), "rslib");
			CrashReporter.report(new RuntimeException("Rslib load error reported"));
			return view;
		}

		if (AndroidApp.failedResourceKey != null) {
			UnlockNavigator.showErrorDialog(getActivity(), AndroidApp.failedResourceKey);
			CrashReporter.report(new RuntimeException("Resource NOT found dialog shown"));
			return view;
		}

		createCount++;
		if (createCount > 1) {
			Logger.warn("MainFragment.onCreate() called more than 1 time, count=" + createCount);
		}

		progressView = (ProgressView)view.findViewById(R.id.progress_view);

		guideHost = new GuideHost(this);
		helpController = new HelpController(this);
		// Deep link routing and app indexing are not created for the store vendor compared here,
		// so deepLinkRouter and appIndexHelper can be null, and their users check for that.
		if (PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
			deepLinkRouter = new DeepLinkRouter(this);
		}
		overflowMenuController = new OverflowMenuController(this);
		shareHelper = new ShareHelper(this);
		ratingDialogController = new RatingDialogController(this);
		if (PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
			appIndexHelper = new AppIndexHelper(this);
		}
		alarmHandler = new AlarmHandler(this);
		intentRouter = new IntentRouter(this);

		exitAdController = new ExitAdController(this);
		reportMailer = new ReportMailer(this);
		guideController = new GuideController(this);

		permissionUiController = new PermissionUiController(this);

		// Codes 19, 21 and 22 stay bound to their result handlers for the whole life of the
		// fragment. Code 20 is registered later in subscribeLocationOrganizer, and other pages
		// attach onResult.once for each launch.
		pageSwitcher = new PageSwitcher();
		pageSwitcher.register(19, settingsResultListener);
		pageSwitcher.register(21, locationPropertiesResultListener);
		pageSwitcher.register(22, valdeRoResultListener);

		// The update manager exists only outside debug builds; most callers check it for null.
		if (!Flags.isDebug) {
			appUpdateManager = new AppUpdateManager(this);
		}

		organizerController = new OrganizerController(this);
		urlRouter = new UrlRouter(organizerController);
		urlRouter.setOrganizerController(organizerController);
		if (savedInstanceState != null) {
			organizerController.restoreOrganizer();
		}
		contentLayout = (RelativeLayout)view.findViewById(R.id.main_content);
		if (firstCreate) {
			handleIntent2(intent);
		}
		// A malformed input only shows a toast; the ActivityInput is still passed on to app, so
		// startup continues.
		ActivityInput input = new ActivityInput();
		try {
			input.parse(intent);
		}
		catch (YoActivityInputException e) {
			Toast.makeText(getActivity(), ErrorStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
		}

		// The listeners are attached before app.onCreate() and onNewIntent() run, so any of these
		// signals raised from then on reaches the fragment.
		this.app = new AppActivity(this);
		this.app.setRootView(view);
		app.activityInput = input;
		app.onLandscapeSignal.add(splashListener);
		app.onLocationSignal.add(brightnessListener);
		app.onPreloadSignal.add(afterAppReadyListener);
		app.onLocationChangedSignal.add(noopListener);
		this.app.onCreate();
		this.app.onNewIntent(intent);

		this.app.attachView(contentLayout);

		((MainActivity)this.app.getFragment().getActivity()).onStateChange.add(activityEventListener);
		
		orientation = this.app.getContext().getResources().getConfiguration().orientation;

		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		delayedTimer = new Timer(5000, 1);
		delayedTimer.onTick.add(systemUiListener);

		// When the intent names a location, that location becomes the back stack root from the
		// start.
		backStackController = new BackStackController(app, this);
		String initialLocationId = input.locationId;
		if (initialLocationId != null) backStackController.changeRootLocation(initialLocationId);

		long endMs = System.currentTimeMillis();
		if (debug) Logger.log("MainFragment.onCreateView(), ms=" + (endMs - startMs));

		return view;
	}

	/**
	 * Reacts only when the location was switched or its info changed. The info is copied through
	 * the main thread controller, and the destroyed check drops copies that run after teardown.
	 */
	private LibEventListener<LibEvent> locationLoadListener = new LibEventListener<LibEvent>() {

		@Override
		public void onEvent(LibEvent e) {
			LocationLoadOptions options = (LocationLoadOptions)((DataEvent)e).data;
			if (options.switched || options.info){
				AndroidApp.getInstance().threadController.post(() -> {
					if (destroyed) return null;
					currentLocation = app.getModel().getLocation().getInfo();
					return null;
				});
			}
		}
	};

	/**
	 * Alarm mode is left before the early return, so it is exited even when the fragment never
	 * finished setup.
	 */
	@Override
	public void onDestroy() {
		if (this.getMainActivity().isAlarmMode()) this.getMainActivity().exitAlarmMode();
		if (finishing || app == null) {
			super.onDestroy();
			return;
		}

		this.destroyed = true;
		if (debug) Logger.log("MainFragment.onDestroy()");
		super.onDestroy();
	}

	/**
	 * Clears reportSender when the location warning dialog closes, so
	 * showOngoingNotificationPermission does not cancel a dialog that is already closed.
	 */
	private LibEventListener reportDialogClosedListener = new LibEventListener() {
		@Override
		public void onEvent(Object event) {
			reportSender = null;
		}
	};

	private LibEventListener fileTaskStartListener = (LibEventListener<LibEvent>)event -> Logger.log("FilePurgeManager.runningFileTasks.start");

	private LibEventListener fileTaskFinishListener = (LibEventListener<LibEvent>)event -> Logger.log("FilePurgeManager.runningFileTasks.finish");

	/**
	 * Before appReady only app.onPause runs. After it, the volume is muted through
	 * updateBrightness (paused is already true at that point), the application-paused handler runs
	 * only when busyCount is 0, and the installed HTTP response cache is flushed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (finishing || app == null) return;

		if (debug) {
			Logger.log("MainFragment.onPause()");
		}
		this.paused = true;
		postResumed = false;
		app.onPause();
		if (!appReady) return;

		alarmHandler.onPause();
		updateBrightness();

		if (busyCount == 0) onApplicationPausedHandler();
		flushHttpResponseCache();
	}

	/**
	 * Only request codes issued by permissionUiController are passed to it; results for any other
	 * code are ignored here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!permissionUiController.isOwnRequest(requestCode)) return;
		permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * paused is cleared before updateBrightness runs, so the volume is restored. A share deferred
	 * through shareOnResume runs once. On SDK 21 or higher with an update manager present, the
	 * method returns after appUpdateManager.onResume, so the forecast notification service below
	 * starts only in the other cases.
	 */
	@Override
	public void onResume() {
		if (finishing || app == null) {
			super.onResume();
			return;
		}
		if (debug) {
			Logger.log("MainFragment.onResume()");
		}
		super.onResume();
		this.paused = false;
		
		app.onResume();
		
		if (appReady) {
			updateBrightness();
			updateSystemUiVisibility();
			applyStartupState();
		}
		if (shareOnResume) {
			shareOnResume = false;
			getShareHelper().share();
		}
		if (Build.VERSION.SDK_INT >= 21 && appUpdateManager != null) {
			appUpdateManager.onResume();
			return;
		}
		if (ForecastSupport.isNotificationEnabled()) {
			Intent intent = new Intent("yo.notification.UPDATE");
			intent.setPackage(getContext().getApplicationContext().getPackageName());
			getActivity().startService(intent);
		}
	}

	/**
	 * The alarm listener is added, and the monitor is told the app is in the foreground, before
	 * the early return, so alarms still arrive when app is missing. After that, a new activity
	 * session may be counted, and once appReady the location organizer is restored.
	 */
	@Override
	public void onStart() {
		AlarmMonitor alarmMonitor = Host.getInstance().getAlarmMonitor();
		alarmMonitor.onAlarm.add(alarmListener);
		alarmMonitor.inBackground = false;
		if (finishing || app == null) {
			super.onStart();
			return;
		}
		long t1 = System.currentTimeMillis();

		super.onStart();
		this.started = true;

		countActivitySession();
		
		app.onStart();
		
		if (appReady) {
			restoreLocationOrganizer();
		}
		
		long t = System.currentTimeMillis();
		if (debug) Logger.log("MainFragment.onStart(), ms=" + (t - t1));		
	}
	
	/**
	 * Counts even before appReady; afterAppReady later hands that count to requestPauseForWindows.
	 * After appReady, GL is paused at once. Each call needs a matching releaseGlWait.
	 */
	public void busyBegin() {
		busyCount++;
		if (!appReady) return;
		app.pauseGl();
	}


	/**
	 * Storage permission requests use request code 2 with permissionUiController, and the callback
	 * gets the result.
	 */
	@TargetApi(23)
	public void requestStoragePermissions(String[] permissions, PermissionCallback result) {
		permissionUiController.requestPermissions(2, permissions, result);
	}


	/**
	 * A share page opens over the app: GL waits until it reports back (onShareComplete).
	 */
	public void onShareStart() {
		busyBegin();
	}

	public void onShareComplete() {
		releaseGlWait();
	}

	/**
	 * Throws when the GL thread is not ready, before the count is touched. Otherwise it undoes one
	 * busyBegin and resumes GL.
	 */
	public void releaseGlWait() {
		if (!app.isGlReady()) throw new RuntimeException("gl thread is not ready");
		busyCount--;
		app.resumeGl();
	}
	
	/**
	 * Marks the fragment as post-resumed and runs the menu action that arrived before it, then
	 * resets pendingMenuAction to -1.
	 */
	@Override
	public void refresh() {
		if (debug) Logger.log("MainFragment.onPostResume()");
		postResumed = true;
		if (pendingMenuAction != -1) {
			handlePendingMenuAction(pendingMenuAction);
			pendingMenuAction = -1;
		}
	}
	
	/**
	 * Settings results can arrive before the fragment is post-resumed; in that case only the
	 * latest action is kept, and refresh() runs it.
	 */
	private void onMenuAction(int action, Intent pendingIntent) {
		if (!postResumed) {
			pendingMenuAction = action;
			return;
		}
		handlePendingMenuAction(action);
	}

	/**
	 * Opens the store URL from DebugConfig. If no activity can handle it, the method retries with
	 * a fixed web URL for the same app.
	 */
	public void openAppStoreRating() {
		String text = DebugConfig.getStoreUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(text));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
			startActivity(intent);
		}
	}

	/**
	 * Maps settings result codes to actions. Code 9 always returns early, and code 10 returns
	 * early only on its review fallback path. Every other path, including code 10 showing the
	 * rating dialog, ends by showing the interstitial, except code 11, which opens the weather
	 * report dialog instead. Example: code 5 sends the support email, and because 5 is not 11,
	 * showInterstitialAd then runs.
	 */
	private void handlePendingMenuAction(int action) {
		if (action == 9) {
			if (Build.VERSION.SDK_INT >= 21 && appUpdateManager != null) {
				appUpdateManager.checkUpdate(0, e -> onAppUpdateError(e));
				return;
			}
			AppUpdateManager.showFallbackUpdate(this);
			return;
		}
		if (action == 10) {
			Map<String, String> props = new HashMap<String, String>();
			props.put("name", "settings");
			Analytics.logEvent(AnalyticsEvents.RATE, props);
			HostPrefs.setRateClicked();
			// The remote flag five_star_trick chooses the rating dialog; when it is false, the
			// in-app review or the store page opens instead.
			boolean showFallback = !Host.getInstance().getWidgetPreferences().getBoolean("five_star_trick");
			if (showFallback) {
				showReviewOrRating();
				return;
			}
			getRatingDialogController().show();
		}
		else if (action == 1) {
			openSubscription(0);
		}
		else if (action == 5) {
			reportMailer.sendSupportEmail();
		}
		else if (action == 8) {
			app.getFeatureController().open();
		}
		else if (action == 7) {
			openLiveWallpaperSettings();
		}

		if (action == 11) {
			showSendWeatherDialog();
		}
		else {
			showInterstitialAd();
		}
	}
	
	private void onAppUpdateError(RsError e) {
		openAppStoreRating();
	}

	/**
	 * Back is consumed by the first layer that accepts it, in this order: alarm, location search,
	 * a landscape card (popped from the child back stack), organizer, top popup, back stack
	 * controller, and finally the exit ad. Returning false lets the activity handle back itself.
	 * While finishing, or before appReady, nothing is consumed.
	 */
	@Override
	public boolean handleBackPressed() {
		if (debug) {
			Logger.log("MainFragment.onBackPressed()");
		}
		if (finishing || !appReady) return false;

		if (alarmHandler.handleBack()) {
			return true;
		}

		LocationSearchFragment locationSearchFragment = (LocationSearchFragment)getChildFragmentManager().findFragmentById(R.id.location_search_fragment);
		if (locationSearchFragment != null && locationSearchFragment.doBackPressed()) {
			return true;
		}
		FragmentManager fm = getChildFragmentManager();
		Fragment organizerFragment = fm.findFragmentById(R.id.landscape_organizer_container);

		if (organizerFragment != null && organizerFragment instanceof LandscapeCardFragment) {
			fm.popBackStack();
			return true;
		}

		if (organizerController.onBackPressed()) return true;
		if (app.getPopupController().closeTop()) return true;
		
		if (backStackController.popBackStack()) {
			return true;
		}

		int orientation = app.getContext().getResources().getConfiguration().orientation;

		long minimalLaunchCount = Host.getInstance().getWidgetPreferences().getLong("exit_ad_minimal_launch_count");
		UnlimitedAccessManager unlimitedModel = Host.getInstance().getModel().getUnlimitedAccessManager();
		// The exit ad shows only for free users without unlimited access, outside the excluded
		// store, with exit ads enabled and no ad-free flag, in portrait or on a non-tablet, and
		// once the launch count reaches the remote minimum (any count in debug). Example: 3
		// launches against a minimum of 5 falls through to false.
		if (unlimitedModel.isFree() && !unlimitedModel.isUnlimited() && PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI && HostPrefs.isExitAdEnabled() && !ServerUrlPrefs.isAdFree() && (orientation == Configuration.ORIENTATION_PORTRAIT || !AndroidDevice.isTablet) && (HostPrefs.getLaunchCount() >= minimalLaunchCount || Flags.isDebug)) {
			exitAdController.openDialog();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Any result data means locations changed, so the manager reloads and applies them. Result
	 * code 1 opens the weather report dialog in place of the interstitial.
	 */
	private void afterLocationSearchResult(PageSwitcher.Result result) {
		if (result.data != null) {
			LocationManager locationModel = Host.getInstance().getModel().getLocationManager();
			locationModel.reload();
			locationModel.apply();
		}
		if (result.resultCode == 1) {
			this.showSendWeatherDialog();
		}
		else {
			showInterstitialAd();
		}
		updateSystemUiVisibility();
	}


	/**
	 * Pauses GL, then starts settings under request code 19, whose registered handler
	 * onSettingsResult releases GL again.
	 */
	public void openOptionsActivity() {
		if (debug) {
			Logger.log("MainFragment.openOptionsActivity()");
		}
		busyBegin();
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pageSwitcher.startForResult(19, this, intent);
	}
	
	/**
	 * splash_view is set to GONE only when the fade finishes, so it keeps covering the content for
	 * the whole animation.
	 */
	private void hideSplashView() {
		View splashView = view.findViewById(R.id.splash_view);
		
		FadeOutAnimation animation = new FadeOutAnimation(splashView);
		animation.onFinishSignal.once(event -> splashView.setVisibility(View.GONE));
		animation.start();
	}



	/**
	 * Applies the choice made in location search. A null or empty id that is not home only applies
	 * pending changes (when changed) and stops. Otherwise the target becomes "#home" for the home
	 * choice, or when the id equals the fixed home and geolocation is off; any other id must
	 * already be in LocationInfoCollection, or this throws. Example: id "123" with fixed home
	 * "123" and geolocation off selects "#home".
	 */
	public void onLocationOrganizerFinish(LocationSelection selection) {
		String locationId = selection.locationId;
		boolean isHome = selection.home;
		boolean changed = selection.changed;

		Check.require(locationId != "", "Empty string NOT allowed");
		if (locationId != null) backStackController.selectLocation(locationId, isHome);
		showInterstitialAd();
		LocationManager man = Host.getInstance().getModel().getLocationManager();
		if (TextUtils.isEmpty(locationId) && !isHome) {
			if (changed) {
				man.apply();
			}
			return;
		}



		String selectedHomeId = man.getFixedHomeId();

		String selectedId = isHome ? "#home" : locationId;
		if (selectedId.equals(selectedHomeId) && !man.isGeoLocationEnabled()) {
			selectedId = "#home";
		}

		if (!"#home".equals(selectedId) && LocationInfoCollection.get(selectedId) == null) {
			throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
		}
		
		// With defaultLandscape, the resolved location gets the village landscape id, the chosen
		// id becomes the fixed home, and geolocation is turned off.
		if (selection.defaultLandscape && locationId != null) {
			LocationInfo selectedLocationInfo = LocationInfoCollection.get(man.resolveId(selectedId));
			selectedLocationInfo.setLandscape("com.yowindow.village");
			selectedLocationInfo.apply();

			man.setFixedHomeId(locationId);
			if (man.isGeoLocationEnabled()) man.setGeoLocationEnabled(false);
		}
		
		if (!TextUtils.isEmpty(selectedId)) {
			man.selectLocation(selectedId, "#home".equals(selectedId));
		} else {
			String firstId = man.findFirstId();
			if (firstId != null) {
				man.selectLocationById(firstId);
			} else {
				Logger.warn("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
			}
		}

		// man.apply() commits the selection first, and only then does the app view switch to it.
		man.apply();
		app.applySelectedLocation(true);
	}

	private final LibEventListener<LocationSelection> locationSelectListener = this::onLocationOrganizerFinish;

	/**
	 * Prevents a second weather report dialog while one is open; the dismiss handler resets it.
	 */
	private Boolean reportDialogOpen = Boolean.FALSE;

	/**
	 * Result of the page started for request 13. It is dropped when the search fragment is gone or
	 * hidden; otherwise GL is paused and the search controller takes the result.
	 */
	private void applyPendingLocationSearch(PageSwitcher.Result r) {
		LocationSearchFragment locationSearchFragment = findLocationOrganizer();
		if (locationSearchFragment == null || !locationSearchFragment.isVisible()) return;

		busyBegin();
		locationSearchFragment.getController().onPageResult(r);
	}
	
	/**
	 * A new session starts when no stop time was ever stored (0) or the last stop is more than
	 * sessionTimeoutMs old; only a new session writes the session count.
	 */
	private void countActivitySession() {
		long ms = Clock.now();
		
		long lastTimeMs = HostPrefs.getLastStopTime();
		boolean newSession = lastTimeMs == 0 || ((ms - lastTimeMs) > sessionTimeoutMs);
		if (!newSession) return;
		
		long count = HostPrefs.getLaunchCount() + 1;
		Logger.info("New activity session, count=" + count);
		HostPrefs.setSessionCount(count);
	}
	
	/**
	 * Asserts the main thread. TV always gets immersive fullscreen flags; everywhere else
	 * HostPrefs.isFullscreen() decides.
	 */
	public void updateSystemUiVisibility() {
		AndroidApp.getInstance().threadController.assertThread();
		if (Flags.isTv) {
			contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			return;
		}
		boolean freescreen = HostPrefs.isFullscreen();
		applyFullscreen(freescreen);
	}
	
	/**
	 * On API 19 and above, system UI flags on the content view are used. Below that, the window's
	 * FLAG_FULLSCREEN is set to enter fullscreen; to leave it, the flag is cleared and setFlags is
	 * called with FLAG_FORCE_NOT_FULLSCREEN as the mask.
	 */
	private void applyFullscreen(boolean fullscreen) {
		if (Build.VERSION.SDK_INT >= 19) {
			applyImmersiveUi(fullscreen);
			return;
		}
		if (fullscreen) {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	/**
	 * Runs from onStart once appReady, or from afterAppReady when already started. Indexing
	 * starts, any pending organizer restore is applied, and a search fragment hidden in onCreate
	 * gets its listeners back and is shown; the flag is cleared even when that fragment is gone.
	 */
	private void restoreLocationOrganizer() {
		if (this.appIndexHelper != null) {
			this.appIndexHelper.startIndexing();
		}
		organizerController.restoreIfPending();
		if (this.organizerRestorePending) {
			LocationSearchFragment locationSearchFragment = findLocationOrganizer();
			if (locationSearchFragment != null) {
				subscribeLocationOrganizer(locationSearchFragment);
				getChildFragmentManager().beginTransaction().show(locationSearchFragment).commit();
			}
			this.organizerRestorePending = false;
		}
	}

	/**
	 * Records the stop time used by countActivitySession, and drops any pending alarm because the
	 * alarm listener comes off here. Search indexing stops only after appReady.
	 */
	@Override
	public void onStop() {
		HostPrefs.setLastStopTime(Clock.now());

		AlarmMonitor alarmMonitor = Host.getInstance().getAlarmMonitor();
		alarmMonitor.inBackground = true;
		alarmMonitor.onAlarm.remove(alarmListener);
		pendingAlarm = null;
		if (finishing || app == null) {
			super.onStop();
			return;
		}
		if (debug) {
			Logger.log("MainFragment.onStop()");
		}
		this.started = false;
		if (appReady) {
			stopSearchOverlay();
		}
		
		app.onStop();
		
		alarmHandler.onStop();
		super.onStop();
	}
	
	@Override
	public void onVisibilityChanged(boolean hasFocus) {
		if (debug) {
			Logger.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
		}
		hasWindowFocus = hasFocus;
	}

	private void onSearchOpenedCallback(Object event) {
		onSearchOpened();
	}
	
	private void onSearchOpened() {
		if (debug) {
			Logger.log("MainFragment.onSearchOpened()");
		}
		busyBegin();
	}
	
	/**
	 * Releases the GL pause taken by onSearchOpened, then schedules a check 300 ms later on the
	 * main looper.
	 */
	private void handleSearchClosed() {
		if (debug) {
			Logger.log("MainFragment.onSearchClosed()");
		}
		releaseGlWait();

		uiHandler.postDelayed(() -> hideSplashIfNoSearch(), 300);
	}
	
	private void hideSplashIfNoSearch() {
		if (getApp() == null) {
		}
	}
	
	private void runPostStartTasks() {
		app.getMenuController().open();
	}
	
	private void refreshUiOnEvent(LibEvent e) {
		refreshSystemUi();
	}
	
	private void openWeatherSettingsAction() {
		openWeatherSettings();
	}

	private static final String XOR_KEY = "Add your photo to YoWindow";

	/**
	 * Base64-decodes s, passes the bytes through xorDecode, and builds a String with the platform
	 * default charset. A decoding IOException returns null, and openRadar puts that null straight
	 * into its intent extras.
	 */
	private String decodeCacheKey(String s) {
		try {
			byte[] bytes = Base64Coder.decode(s);
			xorDecode(bytes);
			String decodeValue = new String(bytes);
			return decodeValue;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Pauses GL and opens ValdeRoActivity with the new-photo action for uri, along with the stored
	 * adjustment bundle. The result arrives under code 22 in onValdeRoResult, which releases GL.
	 */
	public void openValdeRo(Uri uri) {
		busyBegin();
		Bundle adjustment = new ValdeRoPrefs().toBundle();
		Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
		intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(uri);
		if (adjustment != null) {
			intent.putExtra("extra_params", adjustment);
		}
		intent.putExtra("param_remove_source", false);
		pageSwitcher.startForResult(22, this, intent);
	}

	private void onActivityRequest(ActivityRequest event) {
		openActivityForResult(event.extras, event.actionId);
	}


	// The XOR result is collected into a buffer that is never used, so the bytes stay unchanged.
	private void xorDecode(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		int length = bytes.length;
		for (int i = 0; i < length; i++) {
			byte b = (byte)(bytes[i] ^ XOR_KEY.charAt(i % XOR_KEY.length()));
			buffer.append(b);
		}
	}

	/**
	 * Skipped once stopped; otherwise shows key as a message on the landscape screen and adds a
	 * started heart sprite. Returns null as the Kotlin Unit value.
	 */
	private Unit startSparkEffect(String key) {
		if (isStopped()) {
			return null;
		}
		LandscapeScreen screen = app.getViewManager().screen;
		screen.showMessage(key);
		SparkEffect effect = screen.createHeartSprite();
		screen.addChild(effect);
		effect.start();
		return null;
	}

	public Unit onStartSparkEffect(String key) {
		startSparkEffect(key);
		return null;
	}

	/**
	 * Does nothing after destruction, or when the resolved shown id already equals locationId.
	 * Otherwise the back stack root moves first; when prepareLocation returns a task, the switch
	 * waits for it to finish and happens only if it succeeded and the fragment is still alive, and
	 * without a task the switch happens at once.
	 */
	private Unit selectLocationIfChanged(String locationId) {
		if (destroyed) {
			return null;
		}
		if (Check.isEqual(app.getModel().getLocation().getResolvedId(), locationId)) {
			return null;
		}
		backStackController.changeRootLocation(locationId);
		// A location new to the app has its info downloaded first (as at a cold start).
		Task2 infoTask = Host.getInstance().getModel().getLocationManager().prepareLocation(locationId, null);
		if (infoTask != null) {
			infoTask.onFinishSignal.addOnce((LibEventListener<LibEvent>) e -> { if (!destroyed && infoTask.isSuccess()) switchToLocation(locationId); });
			return null;
		}
		switchToLocation(locationId);
		return null;
	}

	/**
	 * The switch the back stack makes, on the main thread where the location manager lives.
	 */
	public void switchToLocation(String locationId) {
		// The StreetMenController switch is committed before app applies the location. The second
		// argument is true only for "#home".
		StreetMenController streetMenController = Host.getInstance().getModel().getStreetMenController();
		streetMenController.switchLocation(locationId, "#home".equals(locationId));
		streetMenController.commit();
		app.applySelectedLocation(true);
	}

	public Unit invokeSelectLocationIfChanged(String locationId) {
		selectLocationIfChanged(locationId);
		return null;
	}

	/**
	 * Ignored after destruction or while paused, so a click delivered during a pause does not open
	 * location search.
	 */
	private Unit handleLocationButton() {
		if (destroyed) {
			return null;
		}
		if (paused) {
			Logger.info("MainFragment", "onLocationButtonAction: activity is stopped. Skippig ...");
			return null;
		}
		openLocationSearch();
		return null;
	}

	public Unit onLocationButtonAction() {
		handleLocationButton();
		return null;
	}

	
	private void showGuideNow() {
		guideController.startTestController();
	}

	/**
	 * Each flag schedules its test screen on the main handler, most with a 1000 ms delay.
	 * testOpenComment and testAlarm run at once, and testWidgets simply finishes the activity.
	 */
	private void runTestingFlags() {
		LocationManager location = Host.getInstance().getModel().getLocationManager();
		if (testSubscriptions) {
			AndroidApp.getInstance().getHandler().post(() -> openSaleOrSubscription());
		}
		if (testWidgets) {
			AndroidApp.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					MainFragment.this.getActivity().finish();
				}
			});
		}
		if (testLandscapeCard) {
			AndroidApp.getInstance().getHandler().post(() -> openLandscapeCardTest());
		}
		if (testWeatherSettings) {
			AndroidApp.getInstance().getHandler().post(() -> openWeatherSettingsAction());
		}
		if (testWithTestController) {
			AndroidApp.getInstance().getHandler().postDelayed(() -> showGuideNow(), 1000L);
		}
		if (testOpenComment) {
			guideController.openLandscapeGallery();
		}
		if (testAlarm) {
			overflowMenuController.openAlarmSettings();
		}
		if (testRadar) {
			AndroidApp.getInstance().getHandler().postDelayed(() -> openRadarDelayed(), 1000L);
		}
		if (testLocationSearch) {
			AndroidApp.getInstance().getHandler().postDelayed(() -> openLocationSearchForTest(), 1000L);
		}
		if (testLandscapeOrganizer) {
			AndroidApp.getInstance().getHandler().postDelayed(() -> openOrganizerForTest(), 1000L);
		}
		if (testEditLandscape) {
			AndroidApp.getInstance().getHandler().postDelayed(() -> openLandscapeOrganizer(location), 1000L);
		}
	}

	private void openLandscapeCardTest() {
		String url = LinkParser.buildLandscapeUrl("634");
		urlRouter.openLandscapeCard(url, null);
	}

	private void openLocationSearchForTest() {
		openLocationSearch();
	}

	private void openOrganizerForTest() {
		organizerController.openLandscapeOrganizer(null, null);
	}

	private void refreshSystemUi() {
		updateBrightness();
		updateSystemUiVisibility();
	}

	/**
	 * animated chooses the fade-out exit animation, otherwise 0 (none). commitAllowingStateLoss
	 * lets the removal go through even after state has been saved.
	 */
	private void hideLocationSearch(boolean animated) {
		LocationSearchFragment fragment = findLocationOrganizer();
		if (fragment == null) return;

		int exitAnimationResId = animated ? R.anim.fade_out : 0;
		getChildFragmentManager().beginTransaction().setCustomAnimations(0, exitAnimationResId).remove(fragment).commitAllowingStateLoss();
	}

	private void hideProgressView() {
		progressView.setVisibility(View.GONE);
	}
	
	/**
	 * busyBegin runs for every request code, but only 9, 12 and 13 start a page: location
	 * properties under 21, location settings under 20 (the organizer refresh listener), and the
	 * intent from IntentUtil.createOpenIntent, whose single result goes to
	 * applyPendingLocationSearch.
	 */
	private void openActivityForResult(Bundle extras, int requestCode) {
		if (debug) {
			Logger.log("openActivity()");
		}
		busyBegin();
		
		if (requestCode == 9) {
			Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(extras);
			pageSwitcher.startForResult(21, this, intent);
		}
		else if (requestCode == 12) {
			Intent intent = AndroidUtil.createLocationSettingsIntent(getActivity());
			pageSwitcher.startForResult(20, this, intent);
		}
		else if (requestCode == 13) {
			Intent intent = IntentUtil.createOpenIntent();
			pageSwitcher.onResult.once(result -> applyPendingLocationSearch(result));
			pageSwitcher.start(this, intent);
		}
	}

	/**
	 * Ignored without data or without RESULT_OK. It records that a photo landscape was made and
	 * stores any returned adjustment bundle in ValdeRoPrefs. Only when param_landscape_updated is
	 * true does it close the organizer and open the landscape as a preview on the app thread.
	 */
	private void onLandscapePhotoResult(int resultCode, Intent intent) {
		if (intent == null) return;

		if (resultCode != Activity.RESULT_OK) return;

		HostPrefs.setPhotoLandscapeMade();

		Analytics.setUserProperty("photo_landscape_made", "true");
		if (intent.hasExtra("extra_params")) {
			Bundle adjustment = intent.getBundleExtra("extra_params");
			ValdeRoPrefs prefs = new ValdeRoPrefs();
			prefs.fromBundle(adjustment);
		}

		String landscapePath = intent.getDataString();

		boolean landscapeUpdated = intent.getBooleanExtra("param_landscape_updated", false);
		if (!landscapeUpdated) return;

		organizerController.removeLandscapeOrganizer();

		app.getThreadController().run(() -> openLandscapePreview(landscapePath));
	}

	/**
	 * Shows the task on the wait screen from the app thread controller; isOver is passed through
	 * unchanged.
	 */
	private void queueTask(Task2 task, boolean isOver) {
		app.getThreadController().run(() -> runLandscapeTask(task, isOver));
	}

	private void runLandscapeTask(Task2 task, boolean isOver) {
		app.getViewManager().getWaitScreenController().show(task, isOver);
	}
	
	/**
	 * In this handler and the other page result handlers, the first result argument decides
	 * whether releaseGlWait runs.
	 */
	private void onPageResultRefresh(PageSwitcher.Result r) {
		onLocationChangedResult(r);
		if ((Boolean)r.args[0]) {
			releaseGlWait();
		}
	}



	private void applyPageResult(PageSwitcher.Result r) {
		boolean refresh = (Boolean)r.args[0];
		if (refresh) {
			releaseGlWait();
		}
	}

	/**
	 * GL is released before the photo result is processed.
	 */
	private void onValdeRoResult(PageSwitcher.Result r) {
		if ((Boolean)r.args[0]) {
			releaseGlWait();
		}
		onLandscapePhotoResult(r.resultCode, r.data);
	}

	/**
	 * Connects the search controller's events to this class and registers code 20, so location
	 * settings results refresh the fragment. Called for new fragments by showLocationSearch and
	 * for restored ones by restoreLocationOrganizer.
	 */
	private void subscribeLocationOrganizer(LocationSearchFragment fragment) {
		fragment.getController().onRestart.add(event -> onLocationOrganizerDismissed(fragment, event));
		fragment.getController().onClose.add(event -> hideLocationSearch((boolean)event));
		fragment.getController().onFinish.add(locationSelectListener);
		fragment.getController().onActivityRequest.add(activityRequestListener);
		fragment.getController().onPermissionRequest.add(permissionRequestListener);
		fragment.getController().onOpen.add(event -> onSearchOpenedCallback(event));
		fragment.getController().onClosed.add(event -> onSearchClosedCallback(event));
		fragment.getController().onErrorMessage.add(event -> showLandscapeToast(event));
		pageSwitcher.register(20, organizerUpdateListener);
	}

	private void updateLocationOrganizerVisibility(LocationSearchFragment fragment) {
		showLocationSearch(fragment.getController().isInitialHomeSearch());
	}

	private LocationSearchFragment findLocationOrganizer() {
		return (LocationSearchFragment)getChildFragmentManager().findFragmentById(R.id.location_search_fragment);
	}

	private void showLandscapeToast(ErrorMessage message) {
		Toast.makeText(getActivity(), message.message, message.persistent ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	private void onOrganizerUpdate(PageSwitcher.Result r) {
		LocationSearchFragment fragment = findLocationOrganizer();
		if (fragment == null) return;

		fragment.getController().refresh();
	}

	/**
	 * Removes the fragment without animation, then posts the re-show, so showLocationSearch runs
	 * after the removal transaction queued ahead of it and finds the container empty.
	 */
	private void onLocationOrganizerDismissed(LocationSearchFragment fragment, Object event) {
		hideLocationSearch(false);
		uiHandler.post(() -> updateLocationOrganizerVisibility(fragment));
	}

	/**
	 * Check.require demands an empty container. The fragment is told whether the feature
	 * controller exists and is enabled.
	 */
	private void showLocationSearch(boolean isInitialHomeSearch) {
		Logger.infoFormat("MainFragment", "showLocationSearch: isInitialHomeSearch=%b ", isInitialHomeSearch);
		Check.require(getChildFragmentManager().findFragmentById(R.id.location_search_fragment) == null, "Already shown");
		FeatureController featureController = getApp().getFeatureController();
		boolean featureEnabled = featureController != null && featureController.isEnabled();
		LocationSearchFragment fragment = LocationSearchFragment.Companion.newInstance(isInitialHomeSearch, featureEnabled);
		subscribeLocationOrganizer(fragment);
		getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, 0).replace(R.id.location_search_fragment, fragment).commit();
	}
	
	
	/**
	 * With earlier reports, half the time (random < 0.5) the text stays confirmed or fixed, or is
	 * replaced by the send-more-often prompt on a second 0.5 chance, so each ends up at 25%. With
	 * no reports, or in the other half, it is plain thanks. Example: a report count of 0 always
	 * gives "Thank you!". The spark effect then runs on the app thread.
	 */
	private void showWeatherReportThanks() {
		Weather weather = getMomentModelHolder().getMomentModel().weather;
		String reportId = WeatherManager.reportedWeather.weatherId;
		WeatherReport.Companion report = WeatherReport.Companion;
		String name = report.getTitle(reportId);
		String text;
		if (report.isConfirmed(reportId, weather)) {
			text = "" + name + ". " + ErrorStrings.get("Confirmed!");
		}
		else {
			text = "" + name + ". " + ErrorStrings.get("Fixed!");
		}
		long reportCount = UserWeatherPrefs.instance.getReportCount();
		String thanks = ErrorStrings.get("Thank you!");
		if (reportCount != 0 && (Math.random() < 0.5)) {
			if ((Math.random() < 0.5)) text = ErrorStrings.get("Send weather more often");
		}
		else {
			text = thanks;
		}
		final String message = text;
		app.getThreadController().post(() -> onStartSparkEffect(message));
	}
	
	/**
	 * Opens the current location's landscape for editing with ValdeRo under request code 22.
	 */
	public void openLandscapeOrganizer(LocationManager locationModel) {
		LocationInfo locationInfo = LocationInfoCollection.get(locationModel.resolveId(getApp().getModel().getLocation().getId()));
		Uri uri = Uri.parse(locationInfo.getLandscapeId());
		
		LandscapeOrganizerFragment.launchValdeRo(this, uri, 22, Bundle.EMPTY);
	}


	/**
	 * The result code is treated as the menu action and goes through onMenuAction, which defers it
	 * until post-resume if needed.
	 */
	private void onSettingsResult(PageSwitcher.Result r) {
		boolean refresh = (Boolean)r.args[0];
		onMenuAction(r.resultCode, r.data);
		if (refresh) {
			releaseGlWait();
		}
	}

	/**
	 * Location properties result. GL is released first; then, when data is present, locations
	 * reload, and a visible search fragment receives the result.
	 */
	private void onLocationChanged(PageSwitcher.Result r) {
		if ((Boolean)r.args[0]) {
			releaseGlWait();
		}
		if (r.data == null) {
			return;
		}
		LocationManager locationModel = Host.getInstance().getModel().getLocationManager();
		locationModel.reload();
		locationModel.apply();
		LocationSearchFragment fragment = findLocationOrganizer();
		if (fragment != null && fragment.isVisible()) {
			fragment.getController().onLocationPropertiesResult(r.data);
		}
	}

	private void onWeatherSettingsResult(PageSwitcher.Result r) {
		afterLocationSearchResult(r);
		if ((Boolean)r.args[0]) {
			releaseGlWait();
		}
	}

	private void onLocationChangedResult(PageSwitcher.Result r) {
		if (r.data != null) {
			LocationManager locationModel = Host.getInstance().getModel().getLocationManager();
			locationModel.reload();
			locationModel.apply();
		}
		updateSystemUiVisibility();
	}

	private void openSaleOrSubscription() {
		if (testSale) {
			UnlockNavigator.openSale(getActivity(), false);
		}
		else {
			openSubscription(0);
		}
	}
	
	private void openRadarDelayed() {
		openRadar();
	}

	/**
	 * Only meant for API 29 and above; earlier calls are reported as errors and ignored.
	 */
	private void requestWallpaperPermission() {
		if (Build.VERSION.SDK_INT < 29) {
			CrashReporter.report(new IllegalStateException("Wallpaper permission asked prior Android Q"));
			return;
		}

		String message = ErrorStrings.get("YoWindow Wallpaper is not able to display your current location.");
		showOngoingNotificationPermission(message);
	}

	/**
	 * Only meant for API 30 and above; earlier calls are reported and ignored.
	 */
	private void requestOngoingNotificationPermission() {
		if (Build.VERSION.SDK_INT < 30) {
			CrashReporter.report(new IllegalStateException("Ongoing notification background permission asked prior Android R"));
			return;
		}

		String message1 = ErrorStrings.get("YoWindow widgets are not able to display your current location.");
		// The notification-specific message is used when ErrorStrings.find returns non-null for
		// it, and the widgets message otherwise.
		String message = ErrorStrings.find("YoWindow Ongoing Notification is not able to display your current location.") != null
				? ErrorStrings.get("YoWindow Ongoing Notification is not able to display your current location.") : message1;

		// Marks on Host that the location permission request comes from the notification path.
		Host.getInstance().locationPermissionForNotification = true;
		showOngoingNotificationPermission(message);
	}

	private LocationWarningDialog reportSender;

	private void onRadarPermissionError(RsError e) {
		if (e == null) return;

		AppUpdateManager.showFallbackUpdate(this);
	}
	
	/**
	 * Handles new intents after creation. It stores the intent on the activity, reparses
	 * ActivityInput into activityInput (applied later by applyStartupState), runs the shared
	 * handleIntent2 routing and forwards the intent to app.
	 */
	@Override
	public void handleIntent(Intent intent) {
		if (finishing) return;
		long t1 = System.currentTimeMillis();

		if (debug) Logger.log("MainFragment.onNewIntent(), action=" + (intent != null ? intent.getAction() : null));

		if (this.getActivity() != null) {
			this.getActivity().setIntent(intent);
		}
		
		ActivityInput input = new ActivityInput();
		try {
			input.parse(intent);
		}
		catch (YoActivityInputException e) {
			Toast.makeText(getActivity(), ErrorStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
		}
		this.activityInput = input;
		
		handleIntent2(intent);
		
		app.onNewIntent(intent);
		
		long t2 = System.currentTimeMillis();
		if (debug) Logger.log("MainFragment.onCreateView(), ms=" + (t2 - t1));
	}
	
	private ActivityInput activityInput;		


	/**
	 * Gatekeeping comes before routing: a required update or a conflicting installed edition stops
	 * here. Shared images go straight to ValdeRo. Alarm intents enter alarm mode at once. Whatever
	 * remains is routed now if appReady, or otherwise stored as pendingIntent, replacing any
	 * earlier one.
	 */
	private void handleIntent2(Intent intent) {
		if (debug) {
			Logger.log("MainFragment.handleIntent() " + intent);
		}
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		String action = intent.getAction();
		intent.getData();

		if (Host.getInstance().getWidgetPreferences().isUpdateRequired()) {
			if (Build.VERSION.SDK_INT >= 21 && appUpdateManager != null) {
				appUpdateManager.checkUpdate(1, e -> onRadarPermissionError(e));
				return;
			}
			AppUpdateManager.showFallbackUpdate(this);
			return;
		}

		if (!Flags.isStoreCheckDisabled) {
			// A conflict exists when the unlimited build finds the free package installed, or the
			// free build finds the full package installed.
			boolean unlockRequested = DebugConfig.licenseType == DebugConfig.LicenseType.UNLIMITED && AndroidUtil.isPackageInstalled(activity, "yo.app.free")
				|| DebugConfig.licenseType == DebugConfig.LicenseType.FREE && AndroidUtil.isPackageInstalled(activity, "yo.app");
			if (unlockRequested) {
				UnlockNavigator.showAppConflict(activity);
				return;
			}
		}

		if (Intent.ACTION_SEND.equals(action) && FileUtils.isImageMimeType(intent.getType())) {
			openValdeRo((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
			return;
		}
		if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction()) && !getMainActivity().isAlarmMode()) {
			getMainActivity().enterAlarmMode();
		}
		if (appReady) {
			handleIntentAfterAppReady(intent);
		}
		else {
			pendingIntent = intent;
		}
	}

	/**
	 * Checks in order: an image type or image URI opens ValdeRo; content URIs are inspected and
	 * rejected with a toast unless they are a landscape file or an image; landscape and showcase
	 * links go to urlRouter; content or local landscape URLs are imported. Every path returns
	 * true.
	 */
	private boolean handleViewIntent(Intent intent) {
		String type = intent.getType();
		Uri data = intent.getData();
		FragmentActivity activity = getActivity();
		Logger.infoFormat("MainFragment", "handleViewIntent: %s", data);
		if (FileUtils.isImageMimeType(type) || FileUtils.isImageUri(data)) {
			handleResultSuccess(data);
			return true;
		}
		FileInfoReader.FileInfo info = null;
		if (data.getScheme() != null && data.getScheme().startsWith("content")) {
			info = FileInfoReader.INSTANCE.getFileInfo(activity, data);
			if (info == null) {
				Toast.makeText(activity, ErrorStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
				return true;
			}
			if (!info.isLandscapeFile() && !info.isImage()) {
				Toast.makeText(activity, ErrorStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		if (info != null && info.isImage()) {
			handleResultSuccess(data);
			return true;
		}
		String url = data.toString();
		if (LinkParser.isLandscapeUrl(url)) {
			urlRouter.openLandscapeUrl(url);
			return true;
		}
		if (LinkParser.isShowcaseUrl(url)) {
			urlRouter.openShowcaseUrl(url);
			return true;
		}
		if (LandscapeInfo.isContentUrl(url) || LandscapeInfo.isLocal(url)) {
			loadLandscapeUri(data);
		}
		return true;
	}
	
	/**
	 * Dropped and reported when GL is not ready. pageSwitcher gets the first chance at the result;
	 * otherwise request 18 goes to the update manager.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent intent, boolean skipName) {
		if (debug) {
			Logger.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		}
		if (!app.isGlReady()) {
			CrashReporter.report(new IllegalStateException("gl thread is not ready, skipped"));
			return;
		}
		if (pageSwitcher != null && pageSwitcher.handleActivityResult(requestCode, resultCode, intent, skipName)) {
			return;
		}
		if (requestCode == 18 && appUpdateManager != null) {
			appUpdateManager.onActivityResult(resultCode);
		}
	}


	/**
	 * Does nothing while another guide is shown; the new-landscapes guide is marked forced.
	 */
	private void showGuideIfNeeded() {
		if (guideHost.getGuide() != null) return;

		Guide guide = new NewLandscapesGuide(guideHost);
		guide.forced = true;

		guideHost.showGuide(guide);
	}

	/**
	 * Runs once, from the preload signal. A preload error ends in an error dialog without setting
	 * appReady. Otherwise the order matters: GL is paused for pages opened earlier, the launch is
	 * counted, controllers and GL input listeners start, and the startup state is applied only if
	 * not paused. Last come the deferred intent, activity result, organizer result and alarm.
	 */
	public void afterAppReady() {
		Logger.debug("MainFragment", "afterAppReady");
		if (destroyed) return;
		
		if (this.app.error != null) {
			CrashReporter.setValue("preloadError", "" + this.app.error.getMessage());
			CrashReporter.report(new RuntimeException("App.preloadError reported"));
			
			UnlockNavigator.showErrorDialog(getActivity(), "app.preload " + this.app.error.getInternalMessage());
			return;
		}
		
		if (appReady) throw new IllegalStateException("App already started");
		appReady = true;

		// busyBegin could not pause GL before readiness, so the count collected so far is handed
		// over here.
		if (busyCount != 0) {
			app.requestPauseForWindows(busyCount);
		}
		
		intentRouter.start();
		
		applyWindowFlags();
		
		AlarmInitReceiver.initAlarms(getActivity());
		
		currentLocation = this.app.getModel().getLocation().getInfo();

		// Example: a stored count of 4 becomes 5, which is saved and sent as the launch_count user
		// property.
		long count = HostPrefs.getLaunchCount() + 1;
		HostPrefs.setLaunchCount(count);
		Analytics.setUserProperty("launch_count", "" + count);

		Host.getInstance().eventsLogger.logEvent("main_activity_launch");
		
		
		overflowMenuController.setup();
		landscapeLauncher = new LandscapeLauncher(this);
		landscapeLauncher.start();
		delayedTimer.start();

		exitAdController.start();

		LandscapeViewManager landscapeViewManager = this.app.getViewManager();
		landscapeViewManager.renderer.onGlTouch.add(touchTimestampListener);
		landscapeViewManager.screen.getTouchController().onSingleDetouch.add(detouchListener);

		if (AndroidUtil.isKeyNavigation()) {
			landscapeViewManager.renderer.setOnKeyListener(keyListener);
		}
		
		if (DebugConfig.isSubscriptionEnabled()) {
			subscriptionController = new SubscriptionController(this);
			subscriptionController.start();
		}

		if (started) {
			restoreLocationOrganizer();
		}
		if (paused) {
			if (busyCount == 0) {
				onApplicationPausedHandler();
			}
		}
		else {
			applyStartupState();
		}

		refreshSystemUi();

		Options.getRead().onChange.add(optionsListener);
		// The initial guide starts only when there was no pending intent, or the pending intent
		// was not consumed.
		boolean hasIntent = false;
		if (pendingIntent != null) {
			hasIntent = handleIntentAfterAppReady(pendingIntent);
			pendingIntent = null;
		}

		Host.getInstance().getModel().getLocationManager().validate();
		if (!hasIntent) {
			guideHost.startInitialGuide();
		}
		if (pendingActivityResult != null) {
			handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
		}
		organizerController.applyPendingResult();
		
		guideController.onStart();

		if (Flags.isDebug) {
			Task2 task = FilePurgeManager.Companion.getRunningFileTasks();
			task.onStartSignal.add(fileTaskStartListener);
			task.onFinishSignal.add(fileTaskFinishListener);
		}
		// Location listeners are subscribed later through the app thread controller, which is why
		// subscribeLocation checks destroyed first.
		app.getThreadController().run(() -> subscribeLocationOnLoad());

		if (pendingAlarm != null) {
			alarmHandler.onAlarm(pendingAlarm);
			pendingAlarm = null;
		}

		AndroidApp.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 1000);
		AndroidApp.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
			}
		});

		if (PurchaseConfig.store == DebugConfig.StoreVendor.HUAWEI) {
			appUpdateManager.checkUpdate(0, new AppUpdateManager.Callback() {
				@Override
				public void onResult(RsError error) {
					Logger.log("testAppUpdate(), callback");
				}
			});
		}

		if (DebugConfig.testing) {
			runTestingFlags();
		}

		// The remote minimum star count is cast from long to int for the rating dialog.
		RemoteConfigController remote = Host.getInstance().getWidgetPreferences();
		ratingDialogController.setMinStars((int)remote.getLong("five_star_trick_min_stars"));
	}

	private void subscribeLocationOnLoad() {
		subscribeLocation();
	}

	private void runIdleTask() {
		app.getTvController().openMenu();
	}

	private void handleResultSuccess(Uri uri) {
		if (uri.getScheme() != null && uri.getScheme().startsWith("file") && !StorageUtil.canRead(getActivity(), uri)) {
			requestWritePermission(new PermissionCallback() {

				@Override
				public void onResult(int[] result) {
					if (result[0] != PackageManager.PERMISSION_GRANTED) return;

					openValdeRo(uri);
				}
			});
			return;
		}
		openValdeRo(uri);
	}

	@TargetApi(23)
	public void requestWritePermission(PermissionCallback callback) {
		permissionUiController.requestPermissions(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
	}

	/**
	 * With scoped storage and no accessible folder, the stored folder is forgotten and the storage
	 * wizard runs, and the import continues in onSaveLandscapeResult. Otherwise the import task is
	 * queued at once, shown over the current view.
	 */
	private void loadLandscapeUri(Uri uri) {
		LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
		if (Platform.scopedStorage && !storage.isStorageAccessible()) {
			if (Platform.scopedStorage) {
				storage.forgetCurrentStorageFolder();
			}
			StoragePermissionWizard wizard = new StoragePermissionWizard(this, pageSwitcher);
			wizard.resultEvents.once(result -> onSaveLandscapeResult(uri, result));
			wizard.start(StoragePermissionWizard.Mode.SAVE_LANDSCAPE);
			return;
		}
		Task2 task = createLandscapeTask(uri);
		queueTask(task, true);
	}

	private void onFileCopyFinished(Uri uri, LibEvent event) {
		hideProgressView();
		if (destroyed) return;

		Task2 task = createLandscapeTask(uri);
		queueTask(task, true);
	}

	/**
	 * The BuilderTask creates the LandscapeImportTask only when it runs, on the app thread
	 * controller.
	 */
	private Task2 createLandscapeTask(Uri uri) {
		return new BuilderTask(app.getThreadController(), () -> createImportTask(uri));
	}

	private Task2 createImportTask(Uri uri) {
		LandscapeImportTask importTask = new LandscapeImportTask(uri);
		importTask.onFinishSignal.add(event -> onLandscapeImported(importTask, event));
		return importTask;
	}

	/**
	 * Any result other than OK abandons the import. When landscapes need migration, a waiting text
	 * shows while the move runs, and the import is queued in onFileCopyFinished once the move
	 * finishes.
	 */
	private void onSaveLandscapeResult(Uri uri, StoragePermissionWizard.Result result) {
		if (result != StoragePermissionWizard.Result.OK) return;

		if (LandscapeMoveTask.needsMigration(getActivity())) {
			showWaitingText();
			Task2 moveTask = new LandscapeMoveTask();
			moveTask.onFinishSignal.once(event -> onFileCopyFinished(uri, event));
			moveTask.start();
			return;
		}
		Task2 task = createLandscapeTask(uri);
		queueTask(task, true);
	}

	/**
	 * Errors are logged; cancellation and a stopped fragment end quietly. A running open task is
	 * cancelled and replaced by a non-preview open of the imported URI on the wait screen, and the
	 * landscape is then selected for the location through the main thread controller.
	 */
	private void onLandscapeImported(LandscapeImportTask importTask, LibEvent event) {
		if (importTask.getError() != null) {
			Logger.warn("landscape import error");
			return;
		}
		if (importTask.isCancelled()) {
			return;
		}
		if (isStopped()) return;

		Uri contentUri = importTask.getResultUri();
		if (openLandscapeTask != null && openLandscapeTask.isRunning()) {
			openLandscapeTask.cancel();
		}

		String localUrl = contentUri.toString();
		LandscapeHost landscapeHost = app.getViewManager().getLandscapeController().host;
		openLandscapeTask = new OpenLandscapeTask(landscapeHost, localUrl);
		openLandscapeTask.isPreview = false;

		app.getViewManager().getWaitScreenController().show(openLandscapeTask, true);

		AndroidApp.getInstance().threadController.post(() -> {
			if (destroyed) return null;

			app.getModel().getLocation().selectLandscape(localUrl);
			return null;
		});
	}

	/**
	 * Same steps as the open in onLandscapeImported, but as a preview, and without selecting the
	 * landscape for the location.
	 */
	private void openLandscapePreview(String localUrl) {
		if (isStopped()) {
			return;
		}
		LandscapeHost controller = app.getViewManager().getLandscapeController().host;
		if (openLandscapeTask != null && openLandscapeTask.isRunning()) {
			openLandscapeTask.cancel();
		}
		openLandscapeTask = new OpenLandscapeTask(controller, localUrl);
		openLandscapeTask.isPreview = true;
		app.getViewManager().getWaitScreenController().show(openLandscapeTask, true);
	}

	private void showWaitingText() {
		progressView.setVisibility(View.VISIBLE);
		progressView.setText(ErrorStrings.get("Please wait..."));
	}

	/**
	 * Cancels a dialog that is still open, records the request time, and shows a new location
	 * warning dialog; reportDialogClosedListener clears reportSender when it closes.
	 */
	private void showOngoingNotificationPermission(String message) {
		if (reportSender != null) {
			reportSender.cancel();
		}
		long now = Clock.now();
		HostPrefs.Companion.setLocationPermissionTime(now);
		reportSender = new LocationWarningDialog(permissionUiController, 2);
		reportSender.setMessage(message);
		reportSender.closedEvent.once(reportDialogClosedListener);
		reportSender.show();
	}

	private void onApplicationPausedHandler() {
		if (debug) {
			Logger.log("onApplicationPause()");
		}
		app.onApplicationPause();
		app.onApplicationPaused();
	}
	
	/**
	 * Skipped after destruction. locationSubscribed is set before the listeners are added, so
	 * onDestroyView removes them.
	 */
	private void subscribeLocation() {
		if (destroyed) return;
		locationSubscribed = true;

		this.app.getModel().getLocation().onChange.add(locationLoadListener);
		LandscapeViewManager landscapeViewManager = app.getViewManager();
		landscapeViewManager.screen.getTopBar().getLocationButton().onAction.add(reloadListener);
	}

	/**
	 * Builds the flags from zero: a hidden status bar adds FULLSCREEN and LAYOUT_FULLSCREEN, and
	 * fullscreen mode adds those plus IMMERSIVE and the navigation-hiding flags. Example: status
	 * bar shown and fullscreen off gives 0, which clears all flags.
	 */
	@TargetApi(19)
	private void applyImmersiveUi(boolean fullscreen) {
		int visibility = 0;

		if (!HostPrefs.isStatusBarShown()) {
			visibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}

		if (fullscreen) {
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			;
		}

		contentLayout.setSystemUiVisibility(visibility);
	}

	/**
	 * Going by the code, this sets the sound manager volume from SoundPrefs, forced to 0 while
	 * paused.
	 */
	public void updateBrightness() {
		float brightness = SoundPrefs.getVolume();
		if (paused) brightness = 0;
		app.getSoundManager().setVolume(brightness);
	}

	/**
	 * Runs on resume after appReady, and from afterAppReady when not paused. It throws when
	 * subscriptions are enabled but there is no billing controller, then applies a stored
	 * activityInput once.
	 */
	private void applyStartupState() {
		if (DebugConfig.isSubscriptionEnabled()) {
			if (Host.getInstance().getBillingController() == null) throw new IllegalStateException("BillingController is null");
			
			subscriptionController.onResume();
		}
		if (activityInput != null) applyPendingAppReadyInput();
	}
	
	/**
	 * Asserts the main thread. The local fullscreen holds isStatusBarShown(). With the status bar
	 * shown, and either API 19 or above or the fullscreen pref off, FLAG_FULLSCREEN is cleared;
	 * otherwise it is set.
	 */
	private void applyWindowFlags() {
		AndroidApp.getInstance().threadController.assertThread();
		boolean fullscreen = HostPrefs.isStatusBarShown();
		if (fullscreen && (Build.VERSION.SDK_INT >= 19 || !HostPrefs.isFullscreen())) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Copies the values out and nulls activityInput, so the input applies only once, then runs the
	 * apply step on the app thread.
	 */
	private void applyPendingAppReadyInput() {
		if (activityInput == null) throw new RuntimeException("myAppReadyInput is null");
		final long date = activityInput.date;
		final long time = activityInput.time;
		final String locationId = activityInput.locationId;
		activityInput = null;
		app.getThreadController().run(() -> applyAppReadyInput(date, time, locationId));
	}

	/**
	 * When another location is requested, a listener that removes itself waits until that location
	 * is shown and then reruns with a null id; the selection itself is posted to the main thread.
	 * Otherwise a non-zero date wins over time, and both zero means now. Example: date 0 with a
	 * time set calls setLocalTime.
	 */
	private void applyAppReadyInput(long date, long time, String locationId) {
		if (destroyed) {
			return;
		}
		Location2 location = app.getModel().getLocation();
		String shownId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
		if (locationId != null && !Check.isEqual(location.getResolvedId(), shownId)) {
			// The date and time are the place's own: they are applied once it is shown, in its time zone.
			location.onChange.add(new LibEventListener<LibEvent>() {
				@Override
				public void onEvent(LibEvent e) {
					if (!Check.isEqual(location.getResolvedId(), shownId)) return;
					location.onChange.remove(this);
					applyAppReadyInput(date, time, null);
				}
			});
			AndroidApp.getInstance().threadController.post(() -> invokeSelectLocationIfChanged(locationId));
			return;
		}
		Moment moment = app.getModel().getMomentModel().moment;
		if (date != 0) {
			moment.setLocalDay(date);
		}
		else if (time != 0) {
			moment.setLocalTime(time);
		}
		else {
			moment.setToNow();
		}
		moment.apply();
		if (locationId != null) {
			AndroidApp.getInstance().threadController.post(() -> invokeSelectLocationIfChanged(locationId));
		}
	}

	/**
	 * Reflection reaches the platform HttpResponseCache. flush runs only when a cache is
	 * installed, and any failure is reported, not thrown.
	 */
	private void flushHttpResponseCache() {
		try {
			Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
			if (cache != null) {
				Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
			}
		}
		catch (Exception e) {
			CrashReporter.report(e);
		}
	}

	private void onLaunchErrorDialogClick(DialogInterface dialog, int which) {
		getActivity().finish();
	}

	/**
	 * The OK button finishes the activity.
	 */
	private void showLaunchErrorDialog(Exception e) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
		builder.setTitle("YoWindow cannot be launched");
		builder.setPositiveButton("OK", (dialog, which) -> onLaunchErrorDialogClick(dialog, which));
		builder.create().show();
	}

	private void onRadarResult(PageSwitcher.Result r) {
		applyPageResult(r);
	}

	private void onWeatherDialogDismiss(ReportWeatherDialogFragment dialog, DialogInterface dialogInterface) {
		onWeatherReportDialogDismissed(dialog);
	}

	private void onWeatherReportDialogDismissed(ReportWeatherDialogFragment dialog) {
		if (destroyed) {
			return;
		}
		app.setUiVisible(false);
		reportDialogOpen = Boolean.FALSE;
		if (dialog.sent) {
			showWeatherReportThanks();
		}
	}

	/**
	 * Requires API 21 or above, a phone or tablet, and the PLAY_STORE store vendor.
	 */
	private boolean isInAppReviewSupported() {
		return Build.VERSION.SDK_INT >= 21 && (AndroidDevice.isTablet || AndroidDevice.isPhone)
				&& PurchaseConfig.store == DebugConfig.StoreVendor.PLAY_STORE;
	}

	/**
	 * Pauses GL; onPageResultRefresh handles the single result and releases GL again.
	 */
	public void openCurrentWeatherSettings() {
		busyBegin();
		Intent intent = new Intent(getActivity(), CurrentWeatherSettingsActivity.class);
		pageSwitcher.onResult.once(result -> onPageResultRefresh(result));
		pageSwitcher.start(this, intent);
	}

	public void openSubscription(int source) {
		openSubscriptionActivity(source);
	}

	/**
	 * "Problem?" in the menu: the help pages ("What happened?"), whose root offers the report.
	 */
	public void openSupport() {
		openHelp();
	}

	/**
	 * A listener on selectedPage removes itself and releases GL the first time a help page is
	 * selected; it is added before show().
	 */
	public void openHelp() {
		helpController.selectedPage.add(new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				helpController.selectedPage.remove(this);
				releaseGlWait();
			}
		});
		busyBegin();
		helpController.show();
	}

	public void openLocationSearch() {
		openLocationSearch(false);
	}

	/**
	 * Ignored when a search fragment already exists. The initial-home mode is forced when there is
	 * no fixed home id.
	 */
	public void openLocationSearch(boolean isInitialHomeSearch) {
		LocationSearchFragment fragment = findLocationOrganizer();
		if (fragment != null) {
			Logger.debug("MainFragment", "openLocationSearch: already openned");
			return;
		}
		showLocationSearch(Host.getInstance().getModel().getLocationManager().getFixedHomeId() == null || isInitialHomeSearch);
	}

	public PageSwitcher getPageSwitcher() {
		return pageSwitcher;
	}

	public AppActivity getApp() {
		return app;
	}

	/**
	 * Coordinates come from the geolocation info for a geo location, otherwise from
	 * currentLocation's earth position; lat and long extras are added only when both are numbers.
	 */
	public void openRadar() {
		busyBegin();
		Location2 location = app.getModel().getLocation();
		LocationManager locationManager = location.locationManager;
		boolean isGeoLocation = location.isGeoLocation();
		double latitude = Double.NaN;
		double longitude;
		if (isGeoLocation) {
			GeoLocationInfo geoLocation = locationManager.getGeoLocationInfo();
			latitude = geoLocation.getLatitude();
			longitude = geoLocation.getLongitude();
		}
		else {
			longitude = Double.NaN;
		}
		if (Double.isNaN(latitude)) {
			LocationInfo info = currentLocation;
			if (info != null) {
				GeoPoint point = info.getEarthPosition();
				latitude = point.getLatitude();
				longitude = point.getLongitude();
			}
		}
		Intent intent = new Intent(getActivity(), RadarActivity.class);
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			intent.putExtra("extra_lat", latitude);
			intent.putExtra("extra_long", longitude);
		}
		LocationInfo info = app.getModel().getLocation().getInfo();
		RemoteConfigController remote = Host.getInstance().getWidgetPreferences();
		// US locations get UNITED_STATES, with api 0 unless the remote US radar flag is on; ids in
		// the country set get EU; two fixed ids get JAPAN and AUSTRALIA; all others stay OTHER.
		// Example: a US location with the flag off sends api 0.
		LocationCategory category = LocationCategory.OTHER;
		String locationId = info.getId();
		boolean isUsa = info.isUsa();
		int api = 1;
		if (isUsa) {
			category = LocationCategory.UNITED_STATES;
			if (!remote.getBoolean("foreca_radar_us_enabled")) {
				api = 0;
			}
		}
		else if (CountryCodes.isInCountrySet(locationId)) {
			category = LocationCategory.EU;
		}
		else if ("1861060".equals(locationId)) {
			category = LocationCategory.JAPAN;
		}
		else if ("2077456".equals(locationId)) {
			category = LocationCategory.AUSTRALIA;
		}
		intent.putExtra("extra_loc_cat", category.getId());
		String baseUrl = remote.getString("foreca_radar_base_url");
		// Both remote values go through decodeCacheKey and may be null when decoding fails.
		String networkId = decodeCacheKey(remote.getString("network_id_new"));
		String contentProviderId = decodeCacheKey(remote.getString("content_provider_id_new"));
		intent.putExtra("extra_api", api);
		intent.putExtra("extra_base_url", baseUrl);
		intent.putExtra("extra_network_id", networkId);
		intent.putExtra("extra_content_provider_id", contentProviderId);
		intent.putExtra("extra_resolved_location_id", location.getResolvedId());
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pageSwitcher.onResult.once(result -> onRadarResult(result));
		pageSwitcher.start(this, intent);
	}

	public AppUpdateManager getAppUpdateManager() {
		return appUpdateManager;
	}

	/**
	 * Only one dialog at a time: app input is disabled while it opens, and the dismiss handler
	 * resets reportDialogOpen.
	 */
	public void showSendWeatherDialog() {
		if (reportDialogOpen) {
			Logger.warn("ReportWeatherDialog is already open");
			return;
		}
		reportDialogOpen = Boolean.TRUE;
		ReportWeatherDialogFragment dialog = new ReportWeatherDialogFragment();
		dialog.onDismissListener = dialogInterface -> onWeatherDialogDismiss(dialog, dialogInterface);
		app.setUiEnabled(false);
		dialog.show(getFragmentManager(), "send_weather_dialog");
	}

	public RatingDialogController getRatingDialogController() {
		return ratingDialogController;
	}

	public GuideHost getGuideHost() {
		return guideHost;
	}

	/**
	 * Before appReady this only logs a warning and opens nothing.
	 */
	public void openSubscriptionActivity(int source) {
		if (!appReady) {
			Logger.warn("openSubscriptionActivity() was not called");
			return;
		}
		subscriptionController.open(source);
	}

	/**
	 * The menu action waiting for the fragment to be post-resumed, or null when there is none.
	 */
	public Integer getPendingAction() {
		return pendingMenuAction == -1 ? null : pendingMenuAction;
	}

	public UrlRouter getUrlRouter() {
		return urlRouter;
	}

	@TargetApi(16)
	public void openLiveWallpaperSettings() {
		openLiveWallpaperChooser();
	}

	public OrganizerController getOrganizerController() {
		return organizerController;
	}

	/**
	 * Tries three intents in turn: the platform live wallpaper preview for this app's wallpaper
	 * component, the generic live wallpaper chooser, then a device-specific action. When none
	 * resolves, a small error dialog shows.
	 */
	public void openLiveWallpaperChooser() {
		Activity activity = getActivity();
		try {
			ComponentName name = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
			Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
			intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", name);
			pageSwitcher.onResult.once(result -> {});
			pageSwitcher.start(this, intent);
		}
		catch (ActivityNotFoundException e) {
			try {
				Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				pageSwitcher.onResult.once(result -> {});
				pageSwitcher.start(this, intent);
			}
			catch (ActivityNotFoundException e2) {
				try {
					Intent intent = new Intent();
					intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
					startActivity(intent);
				}
				catch (ActivityNotFoundException e3) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Live wallpaper error");
					builder.setTitle(":(");
					builder.create().show();
				}
			}
		}
	}

	/**
	 * Main thread only, which is asserted.
	 */
	public LocationInfo getCurrentLocation() {
		AndroidApp.getInstance().threadController.assertThread();
		return currentLocation;
	}

	public void openWeatherSettings() {
		busyBegin();
		Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
		pageSwitcher.onResult.once(result -> onWeatherSettingsResult(result));
		pageSwitcher.start(this, intent);
	}

	public long getLastTouchTime() {
		return lastTouchTime;
	}

	/**
	 * In-app review needs the remote in_app_reviews flag and isInAppReviewSupported(); otherwise
	 * the store page opens.
	 */
	public void showReviewOrRating() {
		if (Host.getInstance().getWidgetPreferences().getBoolean("in_app_reviews") && isInAppReviewSupported()) {
			reviewHelper.launch(getActivity());
			return;
		}
		openAppStoreRating();
	}

	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}

	public MomentModelHolder getMomentModelHolder() {
		return getApp().getModel();
	}

	public OverflowMenuController getOverflowMenuController() {
		return overflowMenuController;
	}

	public PermissionUiController getPermissionUiController() {
		return permissionUiController;
	}

	public ShareHelper getShareHelper() {
		return shareHelper;
	}

	public void share() {
		shareHelper.share();
	}

	public ReportMailer getReportMailer() {
		return reportMailer;
	}

	public GuideController getGuideController() {
		return guideController;
	}

	public boolean isAppReady() {
		return appReady;
	}

	/**
	 * Debug double touch on the landscape (GL thread): opens the debug menu on the main thread.
	 */
	public void handleGlAction() {
		AndroidApp.getInstance().mainThreadController.post(() -> {
			if (!destroyed && app != null) {
				new DebugMenu(app).buildMenuDialog().show();
			}
			return Unit.INSTANCE;
		});
	}

	/**
	 * TV opens the TV menu and key-menu devices open the main menu, both on the app thread; true
	 * tells the caller the key was handled.
	 */
	public boolean handleMenuKey() {
		if (Flags.isTv) {
			app.getThreadController().run(() -> runIdleTask());
			return true;
		}
		if (Flags.isKeyMenu) {
			app.getThreadController().run(() -> runPostStartTasks());
			return true;
		}
		return false;
	}

	public void showInterstitialAd() {
		InterstitialController controller = app.getInterstitialController();
		if (controller != null) {
			controller.requestShow();
		}
	}

	public interface ResultCallback extends LibEventListener<PageSwitcher.Result> {
	}

	/**
	 * Holds one activity result until afterAppReady can replay it.
	 */
	public class PendingActivityResult {
		private int requestCode;
		private int resultCode;
		private Intent data;

		public PendingActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		public Intent getData() {
			return data;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public int getResultCode() {
			return resultCode;
		}
	}
}
