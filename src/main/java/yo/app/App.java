/*
 * Runs one app screen's life: a staged startup, lifecycle pauses and resumes, location and
 * landscape selection, ads and disposal. attachView sets isPreloading, and a chain of main-thread
 * posts leads to startPreload, which builds the view, the timers and the root preloadTask. When
 * the host is ready, the GL surface, ad tasks and location tasks are added; when the surface is
 * created, the model, UI atlas and glPreloadTask are added. Once the location is known the
 * landscape loads and the preload finishes. afterPreload then runs on the GL thread and startUp on
 * the main thread, and each posted step rechecks isDisposing.
 */
package yo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import lib.android.AndroidApp;
import lib.core.DisplayConfig;
import rs.lib.mp.Logger;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.app.media.AndroidSoundManager;
import rs.lib.mp.event.EventFlow;
import rs.lib.android.font.FontManager;
import rs.lib.mp.thread.ThreadController;
import lib.core.util.BoolFormat;
import lib.core.util.CompareUtil;

import rs.lib.android.bitmap.BitmapData;
import rs.lib.android.bitmap.BitmapManager;
import rs.lib.mp.Analytics;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.DpiScale;
import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiSkin;
import rs.lib.mp.network.NetworkMonitor;
import rs.lib.mp.pixi.render.GlSetup;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.service.ServiceRegistry;
import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureAtlasLoadTask;
import rs.lib.mp.display.BitmapDisplayObject;
import rs.lib.mp.thread.ThreadUtil;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.Timer;

import common.server.landscape.api.id.LandscapeIdUtil;
import app.landscape.LandscapeView;
import app.core.textures.CoreView;
import scene.ui.AppSkin;

import yo.activity.ActivityInput;
import yo.activity.GdprController;
import yo.activity.GdprTask;
import yo.activity.LaunchIntent;
import yo.activity.MainFragment;
import yo.app.gl.AppGlSurfaceView;
import yo.app.guide.GuideController;
import yo.app.model.MomentModelHolder;
import yo.app.stage.StageAdapter;
import yo.app.view.AppView;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.NativeInterstitialController;
import yo.app.view.ads.NativeSplashAdLoadTask;
import yo.app.view.ads.NativeSplashAdOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.startup.TaskRunner;
import yo.host.Host;
import yo.host.DataStore;
import yo.host.Permissions;
import yo.host.RandomLandscapeScheduler;
import yo.host.UiPreloadTask;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.controller.LocationSettings;
import yo.host.controller.SelectLocationTask;
import yo.host.model.HostModel;
import yo.host.model.LicenseModel;
import yo.host.model.prefs.GeneralPrefs;
import yo.host.model.prefs.LicensePrefs;
import yo.host.model.prefs.SplashPrefs;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.repository.Options;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.IpLocationInfo;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationLoadOptions;
import yo.lib.mp.model.location.LocationIdUtils;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationMonitor;
import yo.lib.mp.model.location.LocationRequestTask;
import yo.lib.mp.model.location.LocationInfo3;
import yo.lib.mp.model.location.store.LocationStore;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;
import yo.lib.mp.model.location.weather.ForecastWeatherLoader;
import yo.lib.mp.model.location.weather.LocationWeather;

@SuppressLint("RtlHardcoded")
public abstract class App {
	/**
	 * Static, so one switch covers every instance; it only gates the Logger.info tracing calls
	 * across this class.
	 */
	public static boolean debugLogEnabled;
	public static boolean testMode;
	private AndroidSoundManager soundManager;
	private GdprController gdprFlow;
	private BannerController bannerController;
	private InterstitialController interstitialController;
	private InterstitialOwner interstitialOwner;
	private RewardedVideoOwner rewardedVideoOwner;
	private ScreenshotController storeShotsController;
	private TaskRunner videoCaptureController;
	private NativeInterstitialController nativeInterstitialController;
	private NativeSplashAdOwner nativeSplashOwner;
	protected Fragment hostFragment;
	protected View rootView;
	private MomentModelHolder appModel;
	private AppView appView;
	private ViewGroup container;
	/**
	 * Root of the startup task tree. Its finish runs preloadFinishCallback, and it is set to null
	 * by afterPreload or dispose, so later code must not assume it exists.
	 */
	private ParentTask preloadTask;
	/**
	 * Created when the GL surface appears and added under preloadTask. It collects
	 * locationKnownTask, uiPreloadTask, the core texture load and the first landscape load, so the
	 * root preload cannot finish before the GL-side work does.
	 */
	private ParentTask glPreloadTask;
	/**
	 * Landscape id resolved by loadLandscape from the pending location. onLandscapeLoaded reads it
	 * and throws if it was never set.
	 */
	private String preloadLandscapeId;
	public TextureAtlasLoadTask tutorialTask;
	private GdprTask gdprTask;
	private NativeSplashAdLoadTask nativeSplashTask;
	/**
	 * Set in onHostReady when a native splash ad is being loaded. startUp consumes it once and
	 * clears it before showing any ad.
	 */
	private boolean splashAdPending;
	private UiPreloadTask uiPreloadTask;
	private ListenerTask hostReadyTask;
	/**
	 * Keeps preloadTask open while the first landscape loads; disposeLandscapeWatcher marks it
	 * done from onLandscapeLoadFinished.
	 */
	private ListenerTask landscapeWatcherTask;
	private ListenerTask firstLocationPermissionTask;
	/**
	 * Holds glPreloadTask open until onLandscapeLoaded has queued the landscape load task, so the
	 * GL preload cannot finish in the gap between location and landscape.
	 */
	private ListenerTask locationKnownTask;
	/**
	 * Non-null only from onHostReady until the first surface-created event completes it on the
	 * main thread; a null value marks a repeat event.
	 */
	private Task2 surfaceCreatedTask;
	/**
	 * Location chosen for startup by loadLandscape. It is selected on the model in
	 * glOnLocationKnown and shown on the wait screen's progress page.
	 */
	private String pendingLocationId;
	private GuideController mediaController;
	private LocationSettings locationSettings;
	private ShakeHelper shakeHelper;
	private StageAdapter stageAdapter;
	/**
	 * Set in onHostReady, before the GL surface exists. pause and resume touch the location
	 * monitor only once it is true, because the monitor is first configured there.
	 */
	private boolean isRendererReady;
	private Runnable weatherReloadRunnable;
	/**
	 * First landscape load during preload. afterPreload disposes it, and openLandscapeTask and
	 * atomicSelectLocation cancel it if it is still held.
	 */
	private LandscapeLoadTask landscapeLoadTask;
	private OpenLandscapeTask openLandscapeTask;
	/**
	 * In-flight location switch. selectLocationOrLandscape compares against its id instead of the
	 * model's current id, and locationChangeListener stays silent while it is set.
	 */
	private SelectLocationTask selectLocationTask;
	private Timer idleTimer;
	private Timer resetToHomeTimer;

	/**
	 * dispose sets gdprFlow to null, so a late finish is ignored. Otherwise it logs the elapsed
	 * seconds (elapsed ms divided by 1000f, e.g. 2500 ms logs 2.5) and starts the banner before
	 * the flow handles the result.
	 */
	private Task2.OnFinishCallback gdprCallback = new Task2.OnFinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (gdprFlow == null) {
				return;
			}
			Logger.info("gdprTaskSec=" + (Clock.currentTimeMs() - gdprTask.getStartMs()) / 1000f);
			startAds();
			gdprFlow.onTaskFinish(gdprTask);
		}
	};

	/**
	 * This callback runs on the main thread, the preload's own (its GL children are heard there).
	 * Cancelled or disposing runs stop here. A UI atlas failure ends startup with an error.
	 * Otherwise work moves to the GL thread.
	 */
	private Task2.OnFinishCallback preloadFinishCallback = new Task2.OnFinishCallback() {
		// Runs on the GL thread; disposal may have started after the post, so it checks again.
		private void afterPreloadInGl() {
			if (isDisposing) return;
			afterPreload();
		}

		@Override
		public void onFinish(TaskEvent event) {
			if (debugLogEnabled) Logger.info("App.onPreloadFinish()");
			if (event.getTask().isCancelled()) {
				if (debugLogEnabled) Logger.info("App.onPreloadFinish(), cancelled");
				return;
			}

			if (isDisposing) return;

			// A UI preload that ended with no texture atlas means the UI atlas failed to load, and
			// the app cannot draw its UI without it.
			if (uiPreloadTask != null && uiPreloadTask.getAtlasTask() != null
					&& uiPreloadTask.getAtlasTask().getTextureAtlas() == null) {
				RsError atlasError = uiPreloadTask.getAtlasTask().getError();
				// An out-of-memory failure is rethrown as the original OutOfMemoryError from the
				// error's cause, after tagging the crash report with the source and the DPI name.
				if ("outOfMemory".equals(atlasError.getId())) {
					CrashReporter.setString("source", "UiAtlas load error");
					CrashReporter.setString("uiDpiId", DpiScale.INSTANCE.getDpiNames()[DisplayConfig.dpiId]);
					throw (OutOfMemoryError) atlasError.getCause();
				}
				// Any other atlas failure is kept in the public error field, with the DPI id as
				// its message. onLandscapeSignal is then dispatched so listeners can read that
				// error, and startup ends here.
				error = new RsError("error", "" + uiPreloadTask.dpiId);
				error.setInternalMessage("uiAtlas load error, error=" + atlasError + ", dpiId=" + uiPreloadTask.dpiId);
				onLandscapeSignal.dispatch(null);
				return;
			}

			// afterPreload must run on the GL thread because it hands the landscape to the view
			// and touches GL-side texture repositories.
			getThreadController().post(() -> afterPreloadInGl());
		}
	};

	private LibEventListener glSurfaceCreatedListener = new LibEventListener<LibEvent>() {
		// Posted to the main thread so surfaceCreatedTask completes on the same thread that
		// created it in onHostReady; a second run only logs a warning.
		private Unit finishSurfaceCreated() {
			if (surfaceCreatedTask == null) {
				Logger.warn("App.onGLSurfaceCreated() called for the second time");
				return null;
			}
			if (isDisposing) return null;
			surfaceCreatedTask.done();
			surfaceCreatedTask = null;
			return null;
		}

		@Override
		public void onEvent(LibEvent event) {
			if (debugLogEnabled) Logger.info("App.onGLSurfaceCreated()");
			// GL setup is initialised on this thread except in dev mode.
			if (!Flags.isDevMode) {
				GlSetup.init();
			}
			// Unsubscribing at once makes the model and UI construction below a one-time step,
			// even if the surface is later recreated.
			appView.surfaceView.onSurfaceCreated.unsubscribe(glSurfaceCreatedListener);
			// The new glPreloadTask joins preloadTask. Its locationKnownTask is started with no
			// work, so it stays open until onLandscapeLoaded calls done().
			glPreloadTask = new ParentTask();
			glPreloadTask.setName("App.myGlPreloadTask");
			locationKnownTask = new ListenerTask();
			locationKnownTask.setName("App.myLocationKnownTask");
			glPreloadTask.add(locationKnownTask);
			locationKnownTask.start();
			preloadTask.add(glPreloadTask);
			if (surfaceCreatedTask == null) {
				Logger.warn("App.onGLSurfaceCreated() called for the second time");
				return;
			}
			// The model must be built exactly once per App; reaching here with a model already
			// present is treated as a fatal state.
			if (appModel != null) {
				throw new RuntimeException("myModel is already created");
			}
			appModel = new MomentModelHolder(localeId);
			appModel.getMomentModel().weather.setSource(Host.getInstance().weatherSource);
			appModel.getMomentModel().license.setSource(Host.getInstance().licenseSource);
			appModel.getMomentModel().setActive(true);
			// The DPI id is computed from the context, stored in DisplayConfig and passed to the
			// UI manager before createUi, so the UI preload picks atlases for that density.
			appView.getStage().getUiManager().setDpiId(DisplayConfig.dpiId = DisplayConfig.computeDpiId(appContext));
			appView.createUi();
			uiPreloadTask = createUiPreloadTask();
			uiPreloadTask.onFinishCallback = uiPreloadFinishCallback;
			glPreloadTask.add(uiPreloadTask, true, "successive");
			appView.getStage().setBackgroundColor(1146545);
			// loadLandscape posts onLocationKnown only when the surface is ready. If the location
			// was chosen before the surface existed, its post was skipped, so that step starts
			// here.
			if (pendingLocationId != null) {
				glOnLocationKnown();
			}
			AndroidApp.getInstance().mainThreadController.post(() -> finishSurfaceCreated());
		}
	};

	private Runnable afterInterstitialCallback = () -> onInterstitialClosed();

	/**
	 * Handles the download of an intent's location that was not yet known locally. It removes
	 * itself first so it fires once, and either way it ends in loadLandscape, so the preload
	 * watcher is always created.
	 */
	private LibEventListener locationInfoDownloadListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
			LocationManager locationController = Host.getInstance().getModel().getLocationManager();
			task.onFinishSignal.remove(this);
			// On success the selected id is replaced by the downloaded info's id; on failure or
			// cancellation the previously selected id is loaded unchanged.
			if (!task.isCancelled() && task.getError() == null) {
				String id = task.getLocationInfo().getId();
				locationController.replaceSelectedId(id);
				loadLandscape(id);
				return;
			}
			String selectedId = locationController.getSelectedId();
			loadLandscape(selectedId);
		}
	};

	LibEventListener geoLocationListener = (LibEventListener<LibEvent>) event -> onGeoLocationAutoDetectFinish(event);
	LibEventListener ipLocationListener = (LibEventListener<LibEvent>) event -> onIpLocationDetected(event);
	private Task2.OnFinishCallback uiPreloadFinishCallback = event -> onUiPreloadFinish(event);

	/**
	 * Reacts to model location changes that set home or switch location. It skips them while
	 * selectLocationTask is in flight, since that task's finish applies the selection itself.
	 */
	private LibEventListener locationChangeListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			if (isDisposing) {
				return;
			}
			LocationLoadOptions delta = (LocationLoadOptions) ((DataEvent) event).data;
			if ((delta.home || delta.switched) && selectLocationTask == null) {
				AndroidApp.getInstance().mainThreadController.execute(new RsRunnable() {
					@Override
					public void run() {
						if (isDisposing) {
							return;
						}
						applySelectedLocation(false);
					}
				});
			}
		}
	};

	private LibEventListener optionsChangeListener = (LibEventListener<LibEvent>) event -> onOptionsChange(event);
	private WaitScreen.FinishCallback waitFinishCallback = finished -> onWaitScreenFadeOut(finished);

	/**
	 * Attached to the license model's change signal in afterPreload and removed in dispose. Each
	 * license change re-syncs the license state and redraws the screen.
	 */
	private LibEventListener landscapeLoadedListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			if (isDisposing) {
				return;
			}
			onRendererReady();
		}
	};

	/**
	 * Finish handler of atomicSelectLocation's task. The field is cleared only if it still points
	 * at this task, so a newer task that replaced it is kept.
	 */
	private Task2.OnFinishCallback locationSwitchListener = new Task2.OnFinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			SelectLocationTask task = (SelectLocationTask) event.getTask();
			if (task == selectLocationTask) {
				selectLocationTask = null;
			}
			// On success the GL ticker advances one tick, and the normalised id is selected in the
			// location manager on the main thread. "#home" is passed with the home flag, so a
			// normalised home id stays the home selection.
			if (!task.isCancelled() && task.getError() == null) {
				getThreadController().getTicker().tick();
				String locationId = LocationIdUtils.normalizeId(task.getLocationId());
				AndroidApp.getInstance().mainThreadController.enqueue(() -> {
					LocationManager locationController = Host.getInstance().getModel().getLocationManager();
					boolean isHome = "#home".equals(locationId);
					locationController.select(locationId, isHome);
					locationController.apply();
					return null;
				});
			}
		}
	};

	/**
	 * Subscribed by applySelectedLocation only while the selection is "#random" and the app is not
	 * paused. Each change of the random pick re-applies the selection, which opens the new
	 * landscape.
	 */
	private final LibEventListener<LibEvent> randomLandscapeListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			Logger.info("onRandomLandscapeChange(), currentId="
					+ Host.getInstance().getLocationManager().getRandomController().getCurrentId());
			applySelectedLocation(false);
		}
	};

	private LibEventListener shakeListener = (LibEventListener<LibEvent>) event -> onShake(event);

	/**
	 * Idle timer handler: after a minute stopped, the location store is reset on the GL thread.
	 * Before the surface exists there is no GL thread, so nothing happens.
	 */
	private LibEventListener screenSaverListener = new LibEventListener<LibEvent>() {
		private void resetLocationStore() {
			appModel.getMomentModel().locationStore.reset();
		}

		@Override
		public void onEvent(LibEvent event) {
			if (!isSurfaceReady()) {
				return;
			}
			getThreadController().post(() -> resetLocationStore());
		}
	};

	/**
	 * Reset timer handler. onResetToHomeSignal is dispatched even without a surface; selecting
	 * "#home" needs the GL thread, because atomicSelectLocation checks it.
	 */
	private LibEventListener homeResetListener = new LibEventListener<LibEvent>() {
		private void selectHome() {
			atomicSelectLocation("#home", false);
		}

		@Override
		public void onEvent(LibEvent event) {
			Logger.info("onResetToHomeTick");
			onResetToHomeSignal.dispatch(null);
			if (!isSurfaceReady()) {
				return;
			}
			getThreadController().post(() -> selectHome());
		}
	};

	private LibEventListener invalidateListener = new LibEventListener<LibEvent>() {
		private void invalidateStage() {
			getView().screen.invalidate();
		}

		@Override
		public void onEvent(LibEvent event) {
			if (isDisposing) {
				return;
			}
			getThreadController().post(() -> invalidateStage());
		}
	};

	public EventFlow onInitializedSignal = new EventFlow<>();
	public EventFlow onHostReadySignal = new EventFlow<>();
	public EventFlow onLocationChangedSignal = new EventFlow<>();
	public EventFlow onLandscapeSignal = new EventFlow<>();
	public EventFlow onStartSignal = new EventFlow<>();
	public EventFlow onStopSignal = new EventFlow<>();
	public EventFlow onResumeSignal = new EventFlow<>();
	public EventFlow onPauseSignal = new EventFlow<>();
	public EventFlow onNativeWindowOpenSignal = new EventFlow<>();
	public EventFlow onNativeWindowClosedSignal = new EventFlow<>();
	public EventFlow onExtraSignal = new EventFlow<>();
	public EventFlow onShakeSignal = new EventFlow<>();
	public EventFlow onExtraFinishSignal = new EventFlow<>();
	/**
	 * Launch parameters read during startup: an optional location id, local day and time (0 means
	 * not given), and whether the launch was a home intent.
	 */
	public ActivityInput activityInput = new ActivityInput();
	/**
	 * Set when the UI atlas fails to load. Listeners of onLandscapeSignal can read it to tell a
	 * failed startup from a normal one.
	 */
	public RsError error = null;
	/**
	 * Defaults to 1. Interstitials, the native splash and pending-action checks happen only for
	 * role 1; role 2 forces "#home" at host ready; role 3 may use IP location and disables
	 * advanced effects.
	 */
	private int role = 1;
	private boolean isStartedUp = false;
	private boolean isDisposing = false;
	private boolean isPreloading = false;
	private boolean isLocationKnownCalled = false;
	/**
	 * Both start true, so the first onStart and resume are never treated as repeats; the
	 * fragment's lifecycle clears them.
	 */
	protected boolean isStopped = true;
	protected boolean isPaused = true;
	protected int nativeWindowCounter = 0;
	/**
	 * True from onFirstLocationMissing until onFirstLocationKnown; while it is set, onStart does
	 * not restart the launch-stuck timer, so a permission dialog is not reported as a stuck
	 * launch.
	 */
	private boolean isGeoPending = false;
	/**
	 * -1 means no deadline. onNewIntent sets it 5 minutes ahead for external launches, and weather
	 * refreshes are skipped until resume finds the deadline passed.
	 */
	private long resumeDeadlineMs = -1L;
	public EventFlow onResetToHomeSignal = new EventFlow<>();
	private final String localeId;
	private Timer launchStuckTimer;
	protected Context appContext;
	private long startTimeMs;

	public App(Context context, String localeId) {
		this.localeId = localeId;
		// A single-tick timer started at construction; onStart, onStop and the location steps stop
		// and restart it, and afterPreload or dispose stop it for good.
		launchStuckTimer = new Timer(60000L, 1);
		// reports a launch that did not finish within a minute
		launchStuckTimer.onTick.add(new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				// Removing the listener on its first tick makes the report happen at most once per
				// App.
				launchStuckTimer.onTick.remove(this);
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				// The report is skipped for one listed manufacturer, for one listed model and for
				// debug builds.
				boolean isIgnoredDevice = "TrendMicro".equals(manufacturer)
						|| "vivo X9".equals(model);
				if (!isIgnoredDevice && !Flags.isDebug) {
					CrashReporter.setInt("activity session count", GeneralPrefs.getSessionCount());
					CrashReporter.setString("myGlPreloadTask", glPreloadTask != null ? glPreloadTask.toString() : "null");
					CrashReporter.report(new IllegalStateException("Launch stuck"));
				}
			}
		});

		launchStuckTimer.start();
		this.appContext = context;
		this.startTimeMs = System.currentTimeMillis();
	}

	/**
	 * Whether enough time has passed since the native splash was last shown.
	 */
	private Boolean isPsiTimedOut() {
		RemoteConfigController config = Host.getInstance().getRemoteConfig();
		long nowMs = Clock.currentTimeMs();
		long displayTimeoutSec = config.getLong("psi_display_timeout_sec");
		config.getLong("psi_load_timeout_sec");
		long lastShowTimeMs = SplashPrefs.getLastSplashTime();
		if (Flags.isDevMode) {
			lastShowTimeMs = 1000L;
		}
		return Clock.isNaN(lastShowTimeMs) || nowMs > lastShowTimeMs + displayTimeoutSec * 1000L;
	}

	/**
	 * wasReloaded is true only when a reload was requested and the load succeeded. The watcher is
	 * then finished on the main thread, which lets preloadTask complete.
	 */
	private void onLandscapeLoadFinished(LandscapeView landscapeView, boolean reload, TaskEvent event) {
		boolean success = event.getTask().isSuccess();
		landscapeView.wasReloaded = reload && success;
		AndroidApp.getInstance().mainThreadController.post(() -> disposeLandscapeWatcher());
	}

	Unit runStartup() {
		startUp();
		return null;
	}

	Unit notifyLocationChanged() {
		if (isDisposing) return null;
		onLocationChangedSignal.dispatch(null);
		return null;
	}

	private void notifyContentReady() {
		AndroidApp.getInstance().mainThreadController.post(() -> notifyLocationChanged());
	}

	/**
	 * Pauses the landscape controller once per window requested by requestPauseForWindows. Each
	 * later afterNativeWindowClosed(true) resumes it once, e.g. count 2 needs two closes.
	 */
	private void requestPauseCount(int requiredCount) {
		Logger.info("requesting pause, count=" + requiredCount);
		for (int i = 0; i < requiredCount; i++) {
			appView.getLandscapeController().pause();
		}
	}

	private void resumeIfRequested(boolean isBuyDialog) {
		if (isBuyDialog) {
			appView.getLandscapeController().resume();
		}
	}

	/**
	 * GL-thread half of startContent: resumes the landscape animation and reactivates the moment
	 * model after the renderer was unpaused on the main thread.
	 */
	private void resumeContent() {
		if (isDisposing) return;
		appView.getLandscapeController().resume();
		appModel.getMomentModel().setActive(true);
	}

	/**
	 * Runs on the GL thread after the whole preload tree finished. It validates the loaded assets,
	 * installs the landscape and hands off to onPreloadComplete; on disposal it only stops the
	 * stuck timer.
	 */
	private void afterPreload() {
		if (isDisposing) {
			launchStuckTimer.stop();
			return;
		}
		isPreloading = false;
		// Cancellation is read before the task is disposed, and the finish callback is cleared
		// first so disposal cannot call back into here.
		boolean cancelled = preloadTask.isCancelled();
		Task2 task = preloadTask;
		task.onFinishCallback = null;
		task.dispose();
		preloadTask = null;
		if (cancelled) {
			if (debugLogEnabled) Logger.info("App.afterPreload(), isPreloadCancelled");
			return;
		}
		// onStop skips pauseContent while preloading, so an app stopped during preload is paused
		// here instead.
		if (isStopped) {
			pauseContent();
		}
		// The sky atlas, landscape info and overcast texture must all exist at this point; each
		// missing piece throws with its task's error for the crash report.
		TextureAtlasLoadTask skyAtlasTask = CoreView.getThreadInstance().getCoreTexturesRepo().skyAtlasTask;
		if (skyAtlasTask.getTextureAtlas() == null) {
			throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError() + ", skyAtlasTask.cancelled="
					+ skyAtlasTask.isCancelled());
		}
		Landscape landscape = this.landscapeLoadTask.landscape;
		if (landscape.getInfo() == null) {
			throw new IllegalStateException("landscape.info is null, landscape=" + landscape
					+ ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()="
					+ landscape.isInitialised());
		}
		if (this.landscapeLoadTask.isRunning()) {
			throw new IllegalStateException("landscapeTask is still running");
		}
		LandscapeLoadTask loadTask = this.landscapeLoadTask;
		if (loadTask.landscape == null) {
			throw new RuntimeException("landscape missing, landscapeId=" + this.landscapeLoadTask.landscapeId);
		}
		// The load task is disposed and cleared before the landscape is handed to the view, so
		// later selections start fresh tasks instead of cancelling this one.
		loadTask.dispose();
		this.landscapeLoadTask = null;
		appView.setLandscape(landscape);
		BitmapDisplayObject overcastTask = CoreView.getThreadInstance().getCoreTexturesRepo().overcastTextureTask;
		if (overcastTask.texture == null) {
			throw new RuntimeException("Overcast texture missing, error=" + overcastTask.getError());
		}
		HostModel hostModel = Host.getInstance().getModel();
		// The license state is copied into the moment model before subscribing to changes, so the
		// first state is applied even if no change event ever fires.
		syncLicenseState();
		hostModel.getLicenseModel().onChange.add(landscapeLoadedListener);
		onPreloadComplete();
	}

	private void selectInGl(String locationId, String landscapeId, boolean reload, boolean force) {
		if (isDisposing) return;
		selectLocationOrLandscape(locationId, landscapeId, reload, force);
	}

	/**
	 * onHostReady adds its tasks to preloadTask before hostReadyTask is marked done, so they join
	 * the preload while it still has an unfinished child.
	 */
	private void handleHostReady() {
		onHostReady();
		hostReadyTask.done();
	}

	private void selectLandscape(String locationId, boolean force) {
		if (isDisposing) return;
		openLandscapeTask(locationId, force);
	}

	/**
	 * Draws 1 frame and suspends the renderer
	 */
	private void pauseRenderer() {
		if (isDisposing) return;
		if (!isPaused) return;
		getView().surfaceView.onPause();
		((GlStageRenderer) getView().screen.getStage().getRenderer()).setPaused(true);
	}

	private void onOpenLandscapeFinished(TaskEvent event) {
		openLandscapeTask.dispose();
		openLandscapeTask = null;
	}

	/**
	 * Stops content flow - loop of animation, sensors, etc.
	 */
	private void stopContent() {
		if (isDisposing) return;
		if (debugLogEnabled) {
			Logger.info("App.stopContent(), before pause()");
		}
		appView.getLandscapeController().pause();
		appModel.getMomentModel().setActive(false);
		AndroidApp.getInstance().mainThreadController.execute(() -> pauseRenderer());
	}

	/**
	 * Every native window raises the counter, but only a buy dialog pauses the landscape
	 * controller; afterNativeWindowClosed resumes under the same condition, so the calls stay
	 * balanced.
	 */
	private void requestPauseForNativeWindow(boolean isBuyDialog) {
		if (debugLogEnabled) {
			Logger.info("App.beforeNativeWindowOpen(), before pause()");
		}
		if (isDisposing) return;
		if (isBuyDialog) {
			appView.getLandscapeController().pause();
		}
	}

	/**
	 * Reached from the model's location select callback once the location info is loaded. It
	 * queues the core textures and the landscape load into glPreloadTask, then releases
	 * locationKnownTask.
	 */
	private void onLandscapeLoaded() {
		if (appModel.getLocation().getInfo() == null) {
			throw new RuntimeException("LocationInfo is null, locationId=" + appModel.getLocation().getId()
					+ ", resolvedLocationId=" + appModel.getLocation().getResolvedId());
		}

		ParentTask task = CoreView.getThreadInstance().getCoreTexturesRepo().createLoadTask(getView().getRenderer());
		glPreloadTask.add(task);
		LandscapeView landscapeView = appView.getLandscapeController().getLandscapeView();
		// Advanced effects need context feature 4 and the view's own check, and are off for roles
		// 2 and 3 and in demo and automated-test runs.
		landscapeView.advancedEffects.set(landscapeView.context.features.has(4)
				&& landscapeView.canUseAdvancedEffects()
				&& getRole() != 3
				&& getRole() != 2
				&& !Flags.isDemo
				&& !Flags.isAutomatedTest
		);
		String landscapeId = preloadLandscapeId;
		if (landscapeId == null) throw new IllegalStateException("preloadLandscapeId is null");
		loadLandscapeTask(landscapeId, false);
		// Marked done only after the landscape load joined glPreloadTask, so the GL preload keeps
		// an unfinished child throughout.
		locationKnownTask.done();
	}

	/**
	 * Create stack of tasks responsible for location detection UI.
	 */
	private Task2 createGeoLocationTask() {
		ParentTask parentTask = new ParentTask();
		parentTask.setName("GeoLocation auto-detect composite");
		boolean ask = !GeneralPrefs.getBoolean("pref_location_onboarding_seen", false)
				&& LocationSettingsNavigator.runtimePermissions;
		if (ask) {
			firstLocationPermissionTask = new ListenerTask();
			firstLocationPermissionTask.setName("App.myFirstLocationPermissionTask");
			parentTask.add(firstLocationPermissionTask);
		}
		LocationMonitor monitor = Host.getInstance().getModel().getLocationManager().getMonitor();
		if (monitor == null) throw new RuntimeException("locationMonitor is null");
		monitor.resume();

		LocationRequestTask locationTask = new LocationRequestTask(monitor);
		locationTask.isAutoDetect = true;
		locationTask.onFinishSignal.add(geoLocationListener);
		locationTask.timeoutMs = 5000L;
		parentTask.add(locationTask, false, "successive");
		if (ask) {
			// The permission task is started with no work and completed from the result callback,
			// whatever the result codes are, so the location request always follows the dialog.
			firstLocationPermissionTask.start();
			String[] permissions = Permissions.getLocationPermissions();
			launchStuckTimer.stop();
			requestPermissions(permissions, new PermissionResultCallback() {
				@Override
				public void onResult(int[] resultCodes) {
					firstLocationPermissionTask.done();
				}
			});
		}
		return parentTask;
	}

	/**
	 * Reports bitmaps and pixel buffers that are still allocated after dispose.
	 */
	static Unit checkLeaks() {
		if (Flags.isDevMode && !Host.getInstance().isShuttingDown()) {
			if (BitmapManager.hasItems()) {
				Logger.info("BitmapManager...\n" + BitmapManager.describe());
				CrashReporter.setString("items", BitmapManager.describe());
				Logger.warn("App.dispose() Items left in BitmapManager");
			}
			if (BitmapData.allocatedBytes > 0L) {
				Logger.info("RsBitmap.keys...\n" + BitmapData.getKeysDump());
				CrashReporter.setString("buffers", BitmapData.getKeysDump());
				Logger.warn("App.dispose() Pixel buffers left in memory.");
			}
		}
		return null;
	}

	/**
	 * Main-thread final step of startup after onPreloadComplete. It enables shake, signals that
	 * the landscape is ready, refreshes weather, runs one-time migrations, sets up interstitials
	 * and may show a splash ad before applying the selection.
	 */
	private void startUp() {
		if (Flags.isDebug) {
			debugStartUp();
		}
		if (isDisposing) return;
		locationSettings.setRunning(true);
		locationSettings.onShake.subscribe(shakeListener);
		locationSettings.setEnabled(GeneralPrefs.isShakeEnabled());
		isStartedUp = true;
		onLandscapeSignal.dispatch(null);
		refreshWeatherIfOutdated();
		// Each migration runs when the last stored version code is below its threshold and its
		// pref flag is still unset; the flag is set before the work, so each runs at most once per
		// install.
		if (GeneralPrefs.getLastVersionCode() < 461 && !GeneralPrefs.isDigestsDiscarded()) {
			GeneralPrefs.setDigestsDiscarded();
			discardDigestsForAllLocations();
		}
		if (GeneralPrefs.getLastVersionCode() < 535 && !GeneralPrefs.isRegionsUpgraded()) {
			Logger.info("Upgrading regions");
			GeneralPrefs.setRegionsUpgraded();
			discardDigestsForAllLocations();
		}
		updateShakeEnabled();
		Options.getRead().onChange.subscribe(optionsChangeListener);
		// Interstitial controllers are built only for role 1 without an unlimited license; the
		// splash path below uses them.
		if (role == 1 && !LicensePrefs.isUnlimited()) {
			interstitialController = new InterstitialController(this);
			interstitialController.start();
			MainFragment fragment = (MainFragment) hostFragment;
			nativeInterstitialController = new NativeInterstitialController(fragment);
		}
		// The cast to MainFragment happens only for role 1, because the && short-circuits for
		// other roles.
		boolean hasPendingAction = role == 1 && ((MainFragment) hostFragment).getPendingAction() != null;
		boolean skipSplash = LicensePrefs.isUnlimited() || hasPendingAction;
		// A pending splash is shown only while the app is started and resumed, and not for
		// unlimited licenses or when a pending action exists; it is marked shown and cleared
		// before any ad opens.
		if (splashAdPending && !isStopped && !isPaused && !skipSplash) {
			SplashPrefs.markSplashShown();
			splashAdPending = false;
			// When an ad opens, startUp returns and the ad's close callback hides the wait screen
			// through onInterstitialClosed.
			if (nativeSplashOwner.isLoaded()) {
				nativeInterstitialController.openDialog(afterInterstitialCallback);
				return;
			}
			long timeoutSec = Host.getInstance().getRemoteConfig().getLong("psi_buy_unlimited_timeout_sec");
			long timeout = Flags.isDevMode ? 1000L : timeoutSec;
			long lastShowMs = SplashPrefs.getLastInterstitialTime();
			long nowMs = Clock.currentTimeMs();
			// Example: timeout 3600 s and last interstitial 2 hours ago gives now > last +
			// 3,600,000 ms, so one is shown. In dev mode the timeout is 1000 s, i.e. 1,000,000 ms.
			if (Clock.isNaN(lastShowMs) || nowMs > lastShowMs + timeout * 1000L) {
				InterstitialController controller = interstitialController;
				if (controller != null) {
					controller.showYoInterstitial(afterInterstitialCallback);
					SplashPrefs.markInterstitialShown();
					return;
				}
			}
		}
		// Reached when no ad was shown: the current selection is applied and the wait screen fades
		// out.
		applySelectedLocation(false);
		hideWaitScreen();
	}

	/**
	 * Used when geo detection is unusable and role is 3. It returns null when there is neither a
	 * cached IP result nor a running detection, which the caller treats as no location.
	 */
	private Task2 createIpLocationTask() {
		LocationManager locationController = Host.getInstance().getModel().getLocationManager();
		IpLocationInfo info = locationController.getIpLocationInfo();
		// A cached IP result is applied at once, and an empty ListenerTask is returned in its
		// place. It is started and marked done here, so it is already finished when returned.
		if (info != null) {
			onFirstLocationKnown(LocationInfoCollection.get(info.getLocationId()));
			ListenerTask task = new ListenerTask();
			task.setName("App.createIpLocationDetectTask()");
			task.start();
			task.done();
			return task;
		}
		// if IP location detection is already running, yet not finished
		Task2 task = locationController.getIpLocationTask();
		if (task == null) return null;
		task.onFinishSignal.add(ipLocationListener);
		return task;
	}

	private Unit notifyInitialized() {
		if (isDisposing) return null;
		onInitializedSignal.dispatch(null);
		return null;
	}

	private void hideWaitScreen() {
		if (isDisposing) return;
		getThreadController().post(() -> scheduleFadeOut());
	}

	/**
	 * Geo detection needs a Play services status of 0 or 2, an available location service and a
	 * monitor. Otherwise role 3 falls back to IP detection.
	 */
	private Task2 createLocationAutodetectTask() {
		Analytics.logEvent("create_location_autodetect_task", null);

		LocationMonitor monitor = Host.getInstance().getModel().getLocationManager().getMonitor();
		int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		if (playServicesStatus != 0 && playServicesStatus != 2
				|| !LocationSettingsNavigator.isLocationServiceAvailable(getContext())
				|| monitor == null) {
			if (this.role == 3) return createIpLocationTask();
			Analytics.logEvent("location_detection_unavailable", null);
			// returning null forces switch to the default location using #home id
			return null;
		}

		Analytics.logEvent("location_detection_available", null);
		return createGeoLocationTask();
	}

	private void startBannerController() {
		this.bannerController = new BannerController(this);
		this.bannerController.start();
	}

	/**
	 * The tutorial atlas is loaded as a child of the UI preload, unless the UI is limited. It is
	 * loaded when any tutorial is unseen, and always in demo, test and debug runs; dispose
	 * releases it when it loaded.
	 */
	private UiPreloadTask createUiPreloadTask() {
		GlStageRenderer renderer = getView().getRenderer();
		if (renderer == null) throw new RuntimeException("PixiRenderer is null");
		UiPreloadTask task = new UiPreloadTask(renderer);
		task.setName("App.myUiPreloadTask");

		if (!DisplayConfig.isLimitedUi) {
			boolean isTutorialFinished = GeneralPrefs.isSwipeTutorialSeen() && GeneralPrefs.isTimeTutorialSeen()
					&& GeneralPrefs.isDayTutorialSeen() && GeneralPrefs.isLocationTutorialSeen();
			if (!isTutorialFinished
					|| !GeneralPrefs.isWeatherTutorialSeen()
					|| Flags.isDemo
					|| Flags.isAutomatedTest
					|| Flags.isDebug
			) {
				tutorialTask = new TextureAtlasLoadTask(renderer, "tutorial", 2);
				task.add(tutorialTask);
			}
		}

		return task;
	}

	private void postInitialized() {
		AndroidApp.getInstance().mainThreadController.post(() -> notifyInitialized());
	}

	/**
	 * Clears every stored location's server digest, then invalidates the collection so each
	 * location's data is fetched again.
	 */
	private void discardDigestsForAllLocations() {
		Logger.info("App.discardDigestsForAllLocations()...");
		for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.getMap().entrySet()) {
			LocationInfo3 serverInfo = entry.getValue().getServerInfo();
			Logger.info("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
			serverInfo.resetDigest();
		}
		LocationInfoCollection.invalidateAll();
	}

	/**
	 * Accepts null when no location was found. The location manager stores it as the first
	 * location, analytics record whether geo detection found and can use location, and "#home" is
	 * loaded.
	 */
	private void onFirstLocationKnown(LocationInfo info) {
		if (isDisposing) return;
		isGeoPending = false;
		// The stuck timer is restarted from zero only if it is not running and the app is started;
		// the permission dialog stopped it.
		if (!launchStuckTimer.isRunning()) {
			if (!isStopped) {
				launchStuckTimer.reset();
				launchStuckTimer.start();
			}
		}

		LocationManager locationController = Host.getInstance().getModel().getLocationManager();

		Logger.info("onFirstLocationKnown(), " + (info == null ? "info=null" : "location: " + info.getFormattedName() + ", id=" + info.getId()));
		locationController.setFirstLocation(info);
		locationController.apply();
		Analytics.logEvent("on_first_location_known", null);
		Analytics.logEvent(locationController.getGeoLocationInfo() != null ? "geo_location_found" : "geo_location_not_found", null);
		Map<String, String> params = new HashMap<>();
		params.put("found", BoolFormat.format(locationController.getGeoLocationInfo() != null));
		Analytics.logEvent("geo_location_result", params);
		boolean isGeoDetectionOn = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS
				&& LocationSettingsNavigator.isLocationServiceAvailable(getContext());
		boolean isGeoDetectionAvailable = isGeoDetectionOn;
		// From API 23 fine-location permission is checked at runtime, so geo detection counts as
		// available only when it is granted.
		if (Build.VERSION.SDK_INT >= 23) {
			isGeoDetectionAvailable = isGeoDetectionAvailable && appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		Map<String, String> params1 = new HashMap<>();
		params1.put("result", BoolFormat.format(isGeoDetectionAvailable));
		Analytics.logEvent("geo_location_enabled", params1);

		loadLandscape("#home");
	}

	/**
	 * Waits for fade out animation to finish.
	 */
	private void fadeOutWaitScreen() {
		if (isDisposing) return;
		getView().waitScreenController.getWaitScreen().fadeOut(waitFinishCallback);
	}

	/**
	 * Starts IP detection when there is neither a cached result nor a running detection, so
	 * createIpLocationTask has a result to wait for.
	 */
	private void onFirstLocationMissing() {
		LocationManager locationController = Host.getInstance().getModel().getLocationManager();
		Logger.info("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationController.getIpLocationInfo());
		if (locationController.getIpLocationInfo() == null && !locationController.isIpDetectionRunning()) {
			locationController.startIpDetection();
		}
		isGeoPending = true;
		Task2 task = createLocationAutodetectTask();
		// A null task means no detection is possible, so startup continues with no location. A
		// task that is already finished (a cached IP result) was applied at once and is not added.
		if (task == null) {
			onFirstLocationKnown(null);
		} else if (!task.isFinished()) {
			preloadTask.add(task, true);
		}
	}

	private void startAds() {
		startBannerController();
	}

	/**
	 * Waits for the next rendered frame, so the fade-out starts from a frame that already shows
	 * the landscape.
	 */
	private void scheduleFadeOut() {
		if (isDisposing) return;
		getView().getRenderer().onNextFrame(() -> fadeOutWaitScreen());
	}

	/**
	 * Runs on the main thread once the host is ready. It decides GDPR and ads, adds the GL surface
	 * and its task, then picks the startup location: from the intent, by auto-detection, or from
	 * the stored selection.
	 */
	private void onHostReady() {
		if (debugLogEnabled) {
			Logger.info("App.onHostReady()");
		}
		if (isDisposing) return;

		RemoteConfigController properties = Host.getInstance().getRemoteConfig();
		// A GDPR flow exists only in GDPR regions when remote config enables it. With ads allowed
		// it runs before the banner starts; without it the banner starts at once.
		if (HostModel.isGdprRegion() && properties.getBoolean("support_gdpr")) {
			this.gdprFlow = new GdprController(this);
		}
		LicenseModel licenseModel = Host.getInstance().getModel().getLicenseModel();
		if (licenseModel.isAdsAllowed() && !licenseModel.isUnlimited() && !Flags.isDemo && !Flags.isAutomatedTest
				&& !HostModel.isAdFree && !DisplayConfig.isLimitedUi) {
			// The native splash loads only for role 1, on a home intent that is not external, with
			// a network connection, when the splash is not disabled and enough time passed since
			// the last one.
			if (role == 1
					&& properties.isNativeSplashEnabled()
					&& !GeneralPrefs.isSplashDisabled()
					&& activityInput.isHomeIntent
					&& !LaunchIntent.isExternal(getActivity().getIntent())
					&& NetworkMonitor.INSTANCE.isConnected()
					&& isPsiTimedOut()) {
				this.splashAdPending = true;
				// The remote timeout is in seconds; e.g. 8 s gives timeoutMs 8000.
				long nativeSplashTimeoutSec = properties.getLong("psi_load_timeout_sec");
				this.nativeSplashTask = new NativeSplashAdLoadTask(getNativeSplashOwner());
				this.nativeSplashTask.setName("psi");
				this.nativeSplashTask.timeoutMs = nativeSplashTimeoutSec * 1000L;
				this.preloadTask.add(nativeSplashTask, true);
			}
			GdprController controller = gdprFlow;
			if (controller != null) {
				controller.prepare();
				GdprTask task1 = new GdprTask(getContext());
				this.gdprTask = task1;
				task1.onFinishCallback = this.gdprCallback;
				task1.start();
			} else {
				startAds();
			}
		}

		// isRendererReady becomes true here, before the surface exists, so the location monitor is
		// resumed at once when the app is already resumed.
		this.isRendererReady = true;
		onHostReadySignal.dispatch(null);
		if (!this.isPaused) {
			resumeLocationMonitor();
		}

		// The surface fills the container unless Logger's forced width or height is set; -1 means
		// not forced.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int forcedWidth = Logger.forcedWidth;
		if (forcedWidth != -1) lp.width = forcedWidth;
		int forcedHeight = Logger.forcedHeight;
		if (forcedHeight != -1) lp.height = forcedHeight;

		AppGlSurfaceView view = appView.surfaceView;
		container.addView(view, lp);
		// The surface task is started before subscribing and added to preloadTask, so the preload
		// waits for surface creation, which completes it.
		this.surfaceCreatedTask = new ListenerTask();
		surfaceCreatedTask.setName("Surface Created");
		this.surfaceCreatedTask.start();
		view.onSurfaceCreated.subscribe(glSurfaceCreatedListener);
		if (Flags.isDebug) {
			view.renderer.setSoundManager(this.soundManager);
			view.setDebugFlags(3);
		}
		if (this.surfaceCreatedTask != null) this.preloadTask.add(this.surfaceCreatedTask);

		LocationManager locationController = Host.getInstance().getModel().getLocationManager();

		String locationIdBeforeStartup = locationController.getSelectedId();
		String locationIdAfterStartup = "#home";
		// Role 2 starts at "#home" whenever a location was selected before.
		if (locationIdBeforeStartup != null && CompareUtil.equal(role, 2)) {
			locationController.select("#home", true);
		}
		// A location from the launch intent is selected and applied. If its info is known locally
		// the landscape loads at once; otherwise its info is downloaded first as part of the
		// preload.
		if (activityInput.locationId != null) {
			String geoLocationId = locationController.resolveId(activityInput.locationId);
			boolean isHomePlaceId = "#home".equals(activityInput.locationId);
			locationController.select(activityInput.locationId, isHomePlaceId);
			locationController.apply();
			if (LocationInfoCollection.find(geoLocationId) != null) {
				loadLandscape(activityInput.locationId);
			} else {
				GeoLocation geoLocation = new GeoLocation(geoLocationId);
				geoLocation.label = "app";
				Task2 downloadTask = new LocationInfoDownloadTask(geoLocation);
				downloadTask.onFinishSignal.add(locationInfoDownloadListener);
				preloadTask.add(downloadTask, true);
			}
		} else {
			String selectedId = locationController.getSelectedId();
			// A home selection without a known geo location starts first-location detection
			// instead of loading directly.
			if ("#home".equals(selectedId) && locationController.getGeoLocationInfo() == null) {
				onFirstLocationMissing();
			} else {
				// home location is reopened if the user was absent for more than 2 minutes
				long lastPauseTimeMs = GeneralPrefs.getLastPauseTime();
				// A stored pause time of 0 means none was recorded. Example: a pause 3 minutes ago
				// gives 180,000 > 120,000, so home is selected; after 1 minute the stored
				// selection stays.
				if (lastPauseTimeMs != 0 && Clock.currentTimeMs() - lastPauseTimeMs > 2 * 60 * 1000) {
					locationController.select("#home", true);
					locationController.apply();
				} else {
					locationIdAfterStartup = selectedId;
				}
				loadLandscape(locationIdAfterStartup);
			}
		}
	}

	/**
	 * -1 disables refresh; a NaN update time (never loaded) is left to the normal load. Example:
	 * interval 30 min and last update 40 min ago makes it outdated, so it loads.
	 */
	private void refreshCurrentConditions() {
		long updateIntervalMs = Host.getInstance().getRemoteConfig().getUpdateInterval("current");
		if (updateIntervalMs == -1) return;
		CurrentWeatherLoader nowWeatherUpdater = appModel.getLocation().weather.current;
		long nowUpdateMs = Clock.currentTimeMs();
		long updatedAtMs = nowWeatherUpdater.updatedAtMs;
		if (Clock.isNaN(updatedAtMs)) return;
		boolean isOutdated = updatedAtMs < nowUpdateMs - updateIntervalMs;
		if (!isOutdated) return;

		nowWeatherUpdater.load(false, true, false);
	}

	private void onRendererReady() {
		syncLicenseState();
		getThreadController().post(() -> invalidateView());
	}

	private void refreshForecast() {
		long updateIntervalMs = Host.getInstance().getRemoteConfig().getUpdateInterval("forecast");
		if (updateIntervalMs == -1) return;
		ForecastWeatherLoader weatherUpdater = appModel.getLocation().weather.forecast;
		long nowUpdateMs = Clock.currentTimeMs();
		long updatedAtMs = weatherUpdater.updatedAtMs;
		if (Clock.isNaN(updatedAtMs)) return;
		boolean isOutdated = updatedAtMs < nowUpdateMs - updateIntervalMs;
		if (!isOutdated) return;

		weatherUpdater.load(false, true, false);
	}

	private void onIpLocationDetected(LibEvent event) {
		onFirstLocationKnown(((LocationInfoDownloadTask) ((TaskEvent) event).getTask()).getLocationInfo());
	}

	/**
	 * Registers the location to open and a restartable watcher under preloadTask, then resolves
	 * the landscape id; "#random" picks the next random landscape before resolving.
	 */
	private void loadLandscape(String locationId) {
		this.pendingLocationId = locationId;
		landscapeWatcherTask = new ListenerTask();
		landscapeWatcherTask.setName("Load Landscape watcher");
		landscapeWatcherTask.setRestartAllowed(true);
		ParentTask task = preloadTask;
		if (task == null && Flags.isAssertEnabled) {
			throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + isDisposing);
		}
		task.add(landscapeWatcherTask);
		landscapeWatcherTask.start();

		DataStore locationManager = Host.getInstance().getLocationManager();
		String resolvedLocationId = locationManager.getLandscapeSelection(pendingLocationId);
		if ("#random".equals(resolvedLocationId)) {
			locationManager.getRandomController().pickNext();
		}

		preloadLandscapeId = locationManager.resolveLandscapeId(resolvedLocationId);
		// Without a surface there is no GL thread yet; glSurfaceCreatedListener calls
		// glOnLocationKnown itself when it finds pendingLocationId set.
		if (isSurfaceReady()) {
			getThreadController().post(() -> onLocationKnown());
		}
	}

	/**
	 * While an external launch deadline is pending, the weather is not refreshed.
	 */
	private void refreshWeatherIfOutdated() {
		if (resumeDeadlineMs != -1L) return;
		refreshCurrentConditions();
		refreshForecast();
	}

	/**
	 * This is a ui preload finish or cancel callback.
	 */
	private void onUiPreloadFinish(TaskEvent event) {
		Task2 task = event.getTask();
		if (isDisposingFlag()) return;
		if (!isSurfaceReady()) return;
		if (task.isCancelled() || task.getError() != null) return;

		onUiAtlasReady();
	}

	private void pauseLocationMonitor() {
		Host.getInstance().getModel().getLocationManager().getMonitor().pause();
	}

	private void onOptionsChange(LibEvent event) {
		updateShakeEnabled();
	}

	/**
	 * Watching is switched to match the user's geo-location setting each time before the monitor
	 * resumes.
	 */
	private void resumeLocationMonitor() {
		LocationManager manager = Host.getInstance().getModel().getLocationManager();
		manager.getMonitor().setWatching(manager.isGeoLocationEnabled());
		manager.getMonitor().resume();
	}

	private void onWaitScreenFadeOut(boolean finished) {
		notifyContentReady();
	}

	private void onShakeInGl() {
		if (isDisposingFlag()) {
		}
	}

	private void onShake(LibEvent event) {
		Logger.info("onShake()");
		getThreadController().post(() -> onShakeInGl());
	}

	/**
	 * Called from afterPreload on the GL thread. The subclass hook runs first; a launch date or
	 * time from the intent is applied to the moment when non-zero; then location changes are
	 * watched and startUp is posted to the main thread.
	 */
	private void onPreloadComplete() {
		onLandscapeReady();
		Timer timer = this.launchStuckTimer;
		if (timer != null) {
			timer.stop();
			this.launchStuckTimer = null;
		}
		Moment moment = appModel.getMomentModel().moment;
		ActivityInput input = activityInput;
		long localDay = input.date;
		long localTime = input.time;
		if (localDay != 0L) {
			moment.setLocalDay(localDay);
		}
		if (localTime != 0L) {
			moment.setLocalTime(localTime);
		}
		moment.apply();
		getModel().getLocation().onChange.add(locationChangeListener);
		ServiceRegistry.getInstance().getScheduler().start();
		getView().getStage();
		AndroidApp.getInstance().mainThreadController.post(() -> runStartup());
	}

	/**
	 * Copies the host license state into the moment model; it runs after preload and on each
	 * license change.
	 */
	private void syncLicenseState() {
		MomentModelHolder model = getModel();
		HostModel hostModel = Host.getInstance().getModel();
		model.getMomentModel().license.setState(hostModel.getLicenseModel().getState());
	}

	private void onInterstitialClosed() {
		hideWaitScreen();
	}

	private void updateShakeEnabled() {
		locationSettings.setEnabled(GeneralPrefs.isShakeEnabled());
	}

	/**
	 * Cancellation counts as no location found. Otherwise the geo-location flag is stored from the
	 * current location setting and permission, and the request's result becomes the first
	 * location.
	 */
	private void onGeoLocationAutoDetectFinish(LibEvent event) {
		LocationManager locationController = Host.getInstance().getModel().getLocationManager();
		locationController.getMonitor().pause();
		LocationRequestTask task = (LocationRequestTask) ((TaskEvent) event).getTask();
		if (task.isCancelled()) {
			onFirstLocationKnown(null);
			return;
		}
		Logger.info("onGeoLocationAutoDetectFinish()");
		locationController.setGeoLocationEnabled(LocationSettingsNavigator.isLocationEnabled(getContext())
				&& LocationSettingsNavigator.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION));
		onFirstLocationKnown(task.result);
	}

	private void invalidateView() {
		if (isDisposing) return;
		getView().screen.invalidate();
	}

	/**
	 * Compares against the in-flight selection task's id if there is one. Example: switching from
	 * A to B starts a select task; a later call for B returns without doing anything. For the same
	 * location, a different or reloading landscape opens it.
	 */
	private void selectLocationOrLandscape(String locationId, String landscapeId, boolean reload, boolean force) {
		Host.getInstance().getModel().getLocationManager();
		String currentLocationId = getModel().getLocation().getId();
		SelectLocationTask task = selectLocationTask;
		boolean isSameLocation = CompareUtil.equal(task != null ? task.getLocationId() : currentLocationId, locationId);
		if (!isSameLocation) {
			atomicSelectLocation(locationId, force);
			return;
		}
		if (selectLocationTask != null) {
			return;
		}
		String id = getView().screen.getLandscape().getInfo().getId();
		OpenLandscapeTask openTask = this.openLandscapeTask;
		String currentLandscapeId = openTask != null ? openTask.getLandscapeId() : id;
		// Ids are normalised before comparing, so two spellings of one landscape do not reopen it.
		if (reload || !CompareUtil.equal(LandscapeInfo.normalizeId(currentLandscapeId), LandscapeInfo.normalizeId(landscapeId))) {
			openLandscapeTask(landscapeId, force);
		}
	}

	/**
	 * Getting here means renderer ready and location known.
	 */
	private void onLocationKnown() {
		if (isDisposing) return;
		glOnLocationKnown();
	}

	/**
	 * Runs at most once per App; a second call is reported and ignored. The model then selects
	 * pendingLocationId on the main thread, and its callback continues in onLandscapeLoaded.
	 */
	private void glOnLocationKnown() {
		if (isLocationKnownCalled) {
			CrashReporter.report(new IllegalStateException("glOnLocationKnown() is already called"));
			return;
		}

		isLocationKnownCalled = true;
		if (isDisposing) return;
		AndroidApp.getInstance().mainThreadController.enqueue(() -> {
			if (isDisposing) return null;
			appModel.getLocation().select(pendingLocationId, new RsRunnable() {
				@Override
				public void run() {
					if (isDisposing) return;
					onLandscapeLoaded();
				}
			});
			return null;
		});
	}

	/**
	 * Starts content flow - loop of animation, sensors, etc.
	 */
	private void startContent() {
		if (debugLogEnabled) {
			Logger.info("App.startContent()");
		}
		locationSettings.setRunning(true);

		stopIdleTimer();

		stopResetTimer();

		((GlStageRenderer) getView().screen.getStage().getRenderer()).setPaused(false);
		getView().surfaceView.onResume();
		getThreadController().post(() -> resumeContent());
	}

	/**
	 * Shares the loaded UI atlas with the core view and the font manager, installs the app skin
	 * and its font styles on the wait screen, and shows the progress page. The initialised signal
	 * is sent after the next frame.
	 */
	private void onUiAtlasReady() {
		WaitScreen screen = getView().waitScreenController.getWaitScreen();
		if (uiPreloadTask.isCancelled()) {
			return;
		}
		CoreView.getThreadInstance().uiAtlas = uiPreloadTask.getUiAtlas();
		TextureAtlas uiAtlas = uiPreloadTask.getUiAtlas();
		((FontManager) getView().getStage().getFontManager()).setAtlas(uiAtlas);
		uiPreloadTask.detach();
		uiPreloadTask = null;
		UiManager uiManager = appView.getStage().getUiManager();
		UiSkin skin = new AppSkin(uiManager);
		uiManager.setSkin(skin);
		screen.mediumFontStyle = skin.getMediumFontStyle();
		screen.smallFontStyle = skin.getSmallFontStyle();
		screen.temperatureFontStyle = skin.getTemperatureFontStyle();
		ProgressWaitPage page = screen.requestProgressPage();
		// The page label is set on the main thread and rechecks isDisposing there.
		AndroidApp.getInstance().mainThreadController.enqueue(() -> {
			if (isDisposing) return null;
			page.selectLocation(pendingLocationId);
			return null;
		});
		screen.setPage(page);
		getView().getStage().setBackgroundColor(0);
		getView().getRenderer().onNextFrame(() -> postInitialized());
	}

	/**
	 * attachView reaches startPreload through three main-thread posts: onViewAttached,
	 * onGroupAttached, then startPreloadView.
	 */
	Unit startPreloadView(ViewGroup container) {
		startPreload(container);
		return null;
	}

	/**
	 * Builds the per-screen objects and two one-minute timers, then starts preloadTask with
	 * hostReadyTask as its first child, so the preload cannot finish before the host is ready.
	 */
	private void startPreload(ViewGroup container) {
		if (debugLogEnabled) {
			Logger.info("App.startPreload(), role=" + role);
		}
		appView = new AppView(this);
		mediaController = new GuideController(this);
		locationSettings = new LocationSettings();
		idleTimer = new Timer(60000L, 1);
		idleTimer.onTick.add(screenSaverListener);
		resetToHomeTimer = new Timer(60000L, 1);
		resetToHomeTimer.onTick.add(homeResetListener);
		soundManager = new AndroidSoundManager(appContext, "sound");
		initUi();
		this.container = container;
		preloadTask = new ParentTask();
		preloadTask.setName("MainActivity.preload task");
		hostReadyTask = new ListenerTask();
		hostReadyTask.start();
		preloadTask.add(hostReadyTask);
		Host.getInstance().whenReady(() -> handleHostReady());
		Task2 task = preloadTask;
		task.onFinishCallback = preloadFinishCallback;
		task.start();
	}

	Unit onGroupAttached(ViewGroup container) {
		AndroidApp.getInstance().mainThreadController.post(() -> startPreloadView(container));
		return null;
	}

	/**
	 * Called on stop; stops shake detection and posts the GL-side stop.
	 */
	private void pauseContent() {
		if (debugLogEnabled) {
			Logger.info("App.stopContent()");
		}
		locationSettings.setRunning(false);
		// Both tick after the same minute away; home is selected before the idle reset of the store.
		restartResetTimer();
		restartIdleTimer();
		getThreadController().post(() -> stopContent());
	}

	private Unit onViewAttached(ViewGroup container) {
		AndroidApp.getInstance().mainThreadController.post(() -> onGroupAttached(container));
		return null;
	}

	/**
	 * Runs on the main thread; finishing the watcher releases preloadTask's last hold on the first
	 * landscape load.
	 */
	private Unit disposeLandscapeWatcher() {
		if (isDisposing) return null;
		landscapeWatcherTask.done();
		landscapeWatcherTask = null;
		return null;
	}

	public boolean isStartedUpFlag() {
		return isStartedUp;
	}

	public boolean isStoppedFlag() {
		return isStopped;
	}

	public void onNativeWindowClosed() {
		afterNativeWindowClosed(true);
	}

	/**
	 * Must run on the main thread. The counter is clamped at 0 with a crash report if closes
	 * outnumber opens; the landscape resumes only for a buy dialog and only if the surface exists.
	 */
	public void afterNativeWindowClosed(boolean isBuyDialog) {
		if (debugLogEnabled) {
			Logger.info("App.afterNativeWindowClosed(), myNativeWindowCounter=" + this.nativeWindowCounter);
		}

		AndroidApp.getInstance().mainThreadController.checkThread();

		this.nativeWindowCounter--;
		if (this.nativeWindowCounter < 0) {
			CrashReporter.logInt("myNativeWindowCounter", this.nativeWindowCounter);
			CrashReporter.report(new IllegalStateException("myNativeWindowCounter < 0"));
			this.nativeWindowCounter = 0;
		}
		this.onNativeWindowClosedSignal.dispatch(null);
		if (!isSurfaceReady()) return;

		this.getThreadController().post(() -> resumeIfRequested(isBuyDialog));
	}

	/**
	 * Does nothing in automated-test and demo runs. It keeps the random-landscape listener in step
	 * with the selection and pause state, consumes a pending reload flag once, and posts the
	 * selection to the GL thread when the surface is ready.
	 */
	public void applySelectedLocation(boolean force) {
		if (!Flags.isAutomatedTest && !Flags.isDemo) {
			String locationId = Host.getInstance().getModel().getLocationManager().getSelectedId();
			DataStore locationManager = Host.getInstance().getLocationManager();
			String selection = locationManager.getLandscapeSelection(locationId);
			RandomLandscapeScheduler randomController = locationManager.getRandomController();
			boolean isListening = randomController.onChange.has(randomLandscapeListener);
			if ("#random".equals(selection) && !isPaused) {
				if (!isListening) {
					randomController.onChange.add(randomLandscapeListener);
				}
				randomController.pickNext();
			} else if (isListening) {
				randomController.onChange.remove(randomLandscapeListener);
			}
			String landscapeId = locationManager.resolveLandscapeId(selection);
			LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
			boolean reload = info != null && info.isReloadPending();
			if (reload) {
				info.setReloadPending(false);
			}
			if (isSurfaceReady()) {
				getThreadController().post(() -> selectInGl(locationId, landscapeId, reload, force));
			}
		}
	}

	/**
	 * Rejected while preloading; null ids are ignored, and ids starting with "content" throw
	 * unless Logger allows them. Valid landscape ids are remembered in prefs before the landscape
	 * opens on the GL thread.
	 */
	public void selectLocation(String locationId, boolean force) {
		ThreadUtil.check();
		if (this.isPreloading) throw new IllegalStateException("still preloading");
		if (locationId == null) {
			return;
		}
		if (!Logger.allowContentLandscapes && locationId.startsWith("content")) {
			throw new IllegalArgumentException("content landscape is NOT supported at this level");
		}
		getModel().getLocation().setLandscapeId(locationId);
		if (LandscapeIdUtil.isLandscapeId(locationId)) {
			GeneralPrefs.setLastLandscapeId(locationId);
		}

		getThreadController().post(() -> selectLandscape(locationId, force));
	}

	/**
	 * A leftover preload landscape load is cancelled first. A request for the landscape already
	 * opening returns that task; any other open task is cancelled and replaced, and the wait
	 * screen shows the new one.
	 */
	public OpenLandscapeTask openLandscapeTask(String landscapeId, boolean reload) {
		if (this.isPreloading) throw new IllegalStateException("still preloading");
		if (this.landscapeLoadTask != null) {
			this.landscapeLoadTask.cancel();
			this.landscapeLoadTask = null;
		}

		if (openLandscapeTask != null) {
			if (CompareUtil.equal(openLandscapeTask.getLandscapeId(), landscapeId)) {
				return openLandscapeTask;
			}
			openLandscapeTask.cancel();
		}

		LandscapeHost host = appView.getLandscapeController().host;
		openLandscapeTask = new OpenLandscapeTask(host, landscapeId);
		openLandscapeTask.onFinishCallback = (event) -> onOpenLandscapeFinished(event);
		appView.getWaitScreenController().showTask(openLandscapeTask, reload);
		return openLandscapeTask;
	}

	/**
	 * Must run on the GL thread. A null id or the current location does nothing; otherwise a
	 * previous switch is cancelled, the wait page is reset and labelled with the new location on
	 * the main thread, and the task is shown.
	 */
	public void atomicSelectLocation(String locationId, boolean force) {
		getThreadController().checkThread();
		if (this.isPreloading) throw new IllegalStateException("still preloading");
		if (this.landscapeLoadTask != null) {
			this.landscapeLoadTask.cancel();
			this.landscapeLoadTask = null;
		}

		if (locationId == null) {
			Logger.warn("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		if (CompareUtil.equal(locationId, getModel().getLocation().getId())) {
			return;
		}
		AppView view = getView();
		LandscapeHost host = this.appView.getLandscapeController().host;
		SelectLocationTask task = new SelectLocationTask(host, locationId);
		if (selectLocationTask != null) {
			selectLocationTask.cancel();
		}

		selectLocationTask = task;
		task.onFinishCallback = locationSwitchListener;
		ProgressWaitPage page = view.waitScreenController.getWaitScreen().requestProgressPage();
		page.resetLocation();

		AndroidApp.getInstance().mainThreadController.enqueue(() -> {
			if (isDisposing) return null;
			page.selectLocation(locationId);
			return null;
		}
		);

		this.appView.getWaitScreenController().showTask(task, force);
	}

	public void beforeNativeWindowOpenDefault() {
		beforeNativeWindowOpen(true);
	}

	/**
	 * Must run on the main thread and be paired with afterNativeWindowClosed, since the counter
	 * drives hasNativeWindow.
	 */
	public void beforeNativeWindowOpen(boolean isBuyDialog) {
		if (debugLogEnabled) {
			Logger.info("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + this.nativeWindowCounter);
		}
		AndroidApp.getInstance().mainThreadController.checkThread();

		this.nativeWindowCounter++;
		this.onNativeWindowOpenSignal.dispatch(null);
		getThreadController().post(() -> requestPauseForNativeWindow(isBuyDialog));
	}

	public void onCreate() {
		if (debugLogEnabled) {
			Logger.info("App.onCreate()");
		}
	}

	/**
	 * isDisposing is set first so every posted callback stops. Before a view exists only the timer
	 * and splash owner need releasing; otherwise the GL thread stops before tasks are cancelled,
	 * and the skin is disposed before the view.
	 */
	public void dispose() {
		if (debugLogEnabled) {
			Logger.info("App.dispose(), this=" + this);
		}
		isDisposing = true;
		if (launchStuckTimer != null) {
			launchStuckTimer.stop();
			launchStuckTimer = null;
		}
		if (nativeSplashOwner != null) {
			nativeSplashOwner.dispose();
			nativeSplashOwner = null;
		}

		if (this.appView == null) return;

		if (isSurfaceReady()) appView.surfaceView.getThreadController().stop(true);

		if (preloadTask != null) {
			preloadTask.cancel();
			preloadTask = null;
		}

		if (this.idleTimer != null) {
			this.idleTimer.onTick.remove(screenSaverListener);
			this.idleTimer.stop();
			this.idleTimer = null;
			this.resetToHomeTimer.onTick.remove(homeResetListener);
			this.resetToHomeTimer.stop();
			this.resetToHomeTimer = null;
		}

		if (selectLocationTask != null) {
			selectLocationTask.cancel();
			selectLocationTask = null;
		}

		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}

		if (openLandscapeTask != null) {
			openLandscapeTask.cancel();
			openLandscapeTask = null;
		}

		if (this.gdprFlow != null) {
			this.gdprFlow.dispose();
			this.gdprFlow = null;
		}

		if (this.bannerController != null) {
			this.bannerController.dispose();
			this.bannerController = null;
		}

		if (this.interstitialController != null) {
			this.interstitialController.dispose();
			this.interstitialController = null;
		}

		if (this.nativeInterstitialController != null) {
			this.nativeInterstitialController.dispose();
			this.nativeInterstitialController = null;
		}

		if (this.interstitialOwner != null) {
			this.interstitialOwner.dispose();
			this.interstitialOwner = null;
		}

		if (this.rewardedVideoOwner != null) {
			this.rewardedVideoOwner.dispose();
			this.rewardedVideoOwner = null;
		}

		if (this.locationSettings != null) {
			this.locationSettings.onShake.unsubscribe(shakeListener);
			this.locationSettings.setRunning(false);
			this.locationSettings = null;
		}

		HostModel hostModel = Host.getInstance().getModel();
		if (hostModel != null) {
			hostModel.getLicenseModel().onChange.remove(landscapeLoadedListener);
		}
		RandomLandscapeScheduler randomController = Host.getInstance().getLocationManager().getRandomController();
		if (randomController.onChange.has(randomLandscapeListener)) {
			randomController.onChange.remove(randomLandscapeListener);
		}
		if (Options.getRead().onChange.isSubscribed(optionsChangeListener)) {
			Options.getRead().onChange.unsubscribe(optionsChangeListener);
		}
		if (mediaController != null) {
			mediaController.dispose();
		}
		if (soundManager != null) {
			this.soundManager.release();
			this.soundManager = null;
		}
		if (appView != null && appView.getStageOrNull() != null) {
			UiManager uiManager = appView.getStage().getUiManager();
			if (uiManager.getSkin() != null) {
				uiManager.getSkin().dispose();
			}
		}
		if (this.tutorialTask != null && tutorialTask.isSuccess()) {
			tutorialTask.getTextureAtlas().release();
			tutorialTask = null;
		}
		if (this.appView != null) {
			appView.dispose();
			appView = null;
		}

		if (appModel != null) {
			appModel.getLocation().onChange.remove(locationChangeListener);
			appModel.dispose();
			appModel = null;
		}
		mediaController = null;
		// The leak check is posted, so it runs after this disposal finished and the references
		// were dropped.
		AndroidApp.getInstance().mainThreadController.post(() -> checkLeaks());
		appContext = null;
	}

	/**
	 * A repeated pause only logs. Otherwise listeners are told, the location monitor pauses once
	 * configured, and random landscape picks stop until resume.
	 */
	public void pause() {
		if (debugLogEnabled) {
			Logger.info("App.pause()");
		}
		if (isPaused) {
			Logger.warn("App.pause(), already paused");
			return;
		}
		isPaused = true;
		onPauseSignal.dispatch(null);
		if (isRendererReady) {
			pauseLocationMonitor();
		}
		RandomLandscapeScheduler randomController = Host.getInstance().getLocationManager().getRandomController();
		if (randomController.onChange.has(randomLandscapeListener)) {
			randomController.onChange.remove(randomLandscapeListener);
		}
	}

	public LocationSettings getLocationSettings() {
		return this.locationSettings;
	}

	public Activity getActivity() {
		if (hostFragment == null) {
			return null;
		}
		return hostFragment.getActivity();
	}

	/**
	 * A repeated resume is not rejected. The external-launch deadline is cleared once passed: e.g.
	 * an intent at T sets T + 300,000 ms, and a resume at T + 400,000 clears it so weather can
	 * refresh.
	 */
	public void resume() {
		if (debugLogEnabled) {
			Logger.info("App.resume(), myIsPreloadig=" + this.isPreloading);
		}
		if (!this.isPaused) {
			Logger.warn("App.resume(), already resumed");
		}
		this.isPaused = false;
		this.onResumeSignal.dispatch(null);
		if (this.resumeDeadlineMs != -1 && Clock.currentTimeMs() > this.resumeDeadlineMs) {
			this.resumeDeadlineMs = -1;
		}
		if (this.isRendererReady) this.resumeLocationMonitor();
		if (!isPreloading) applySelectedLocation(false);
		if (this.isStartedUp) refreshWeatherIfOutdated();
	}

	public Context getContext() {
		return this.appContext;
	}

	public GuideController getMediaController() {
		return this.mediaController;
	}

	/**
	 * The stuck timer restarts from zero unless geo detection is pending; content starts only
	 * after the preload, since afterPreload handles the earlier case.
	 */
	public void onStart() {
		if (debugLogEnabled) {
			Logger.info("App.onStart()");
		}
		if (!this.isStopped) {
			Logger.warn("App.onStart(), already started");
		}
		this.isStopped = false;
		this.onStartSignal.dispatch(null);
		if (launchStuckTimer != null && !isGeoPending) {
			launchStuckTimer.reset();
			launchStuckTimer.start();
		}
		if (!this.isPreloading && !this.isDisposing) this.startContent();
	}

	public Fragment getFragment() {
		return hostFragment;
	}

	/**
	 * The stuck timer stops while the app is not visible. During preload, content is paused later
	 * by afterPreload instead of here.
	 */
	public void onStop() {
		if (debugLogEnabled) {
			Logger.info("App.onStop()");
		}
		if (isStopped) {
			Logger.warn("App.onStop(), already stopped");
		}
		isStopped = true;
		onStopSignal.dispatch(null);
		if (launchStuckTimer != null) launchStuckTimer.stop();
		if (!isPreloading && !isDisposing) {
			pauseContent();
		}
	}

	public GdprController getGdprFlow() {
		return gdprFlow;
	}

	/**
	 * Returns null before the view exists or before its surface is created; callers that may run
	 * earlier check isSurfaceReady first.
	 */
	public ThreadController getThreadController() {
		if (this.appView == null) return null;
		YoGLSurfaceView surfaceView = this.appView.surfaceView;
		if (!surfaceView.isSurfaceCreated) return null;
		return surfaceView.getThreadController();
	}

	/**
	 * isPreloading is set synchronously, so selection calls made before the preload ends throw at
	 * once; afterPreload clears it.
	 */
	public void attachView(ViewGroup container) {
		isPreloading = true;
		AndroidApp.getInstance().mainThreadController.post(() -> onViewAttached(container));
	}

	public InterstitialController getInterstitialController() {
		return this.interstitialController;
	}

	/**
	 * Must run on the GL thread. During preload the task joins glPreloadTask; once that has
	 * finished it is started on its own. The wait page is relabelled with the pending location on
	 * the main thread.
	 */
	public void loadLandscapeTask(String landscapeId, boolean reload) {
		getThreadController().checkThread();
		LandscapeView landscapeView = appView.getLandscapeController().getLandscapeView();
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(landscapeView.context, landscapeId);
		task.onFinishCallback = (event) -> onLandscapeLoadFinished(landscapeView, reload, event);
		this.landscapeLoadTask = task;
		if (!this.glPreloadTask.isFinished()) {
			this.glPreloadTask.add(task, true);
		}
		else {
			task.start();
		}

		ProgressWaitPage waitProgressPage = getView().waitScreenController.getWaitScreen().getProgressPage();
		if (waitProgressPage != null) {
			AndroidApp.getInstance().mainThreadController.enqueue(() -> {
				if (isDisposing) return null;
				waitProgressPage.selectLocation(pendingLocationId);
				return null;
			});
		}
	}

	/**
	 * Created on first use and disposed in dispose.
	 */
	public InterstitialOwner getInterstitialOwner() {
		if (interstitialOwner == null) {
			this.interstitialOwner = new InterstitialOwner(this);
		}
		return interstitialOwner;
	}

	public RewardedVideoOwner getRewardedVideoOwner() {
		if (rewardedVideoOwner == null) {
			this.rewardedVideoOwner = new RewardedVideoOwner(this);
		}
		return rewardedVideoOwner;
	}

	/** Debug store-shot presets, made on first use from the overflow menu. */
	public ScreenshotController getStoreShotsController() {
		if (storeShotsController == null) {
			storeShotsController = new ScreenshotController(this);
		}
		return storeShotsController;
	}

	/** Debug video-capture task list, made on first use from the overflow menu. */
	public TaskRunner getVideoCaptureController() {
		if (videoCaptureController == null) {
			videoCaptureController = new TaskRunner(this);
		}
		return videoCaptureController;
	}

	public MomentModelHolder getModel() {
		return this.appModel;
	}

	public LocationStore getLocationStore() {
		return this.appModel.getMomentModel().locationStore;
	}

	public NativeSplashAdOwner getNativeSplashOwner() {
		if (this.nativeSplashOwner == null) {
			this.nativeSplashOwner = new NativeSplashAdOwner(this);
		}
		return nativeSplashOwner;
	}

	public int getNativeWindowCounter() {
		return this.nativeWindowCounter;
	}

	public ShakeHelper getShakeHelper() {
		if (this.shakeHelper == null) {
			shakeHelper = new ShakeHelper(this);
		}
		return shakeHelper;
	}

	public int getRole() {
		return this.role;
	}

	public StageAdapter getStageAdapter() {
		if (stageAdapter == null) {
			stageAdapter = new StageAdapter(this);
		}
		return stageAdapter;
	}

	public AndroidSoundManager getSoundManager() {
		return soundManager;
	}

	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	public AppView getView() {
		return this.appView;
	}

	/**
	 * Requires no windows counted yet. The counter jumps to count, and the landscape pauses count
	 * times on the GL thread; e.g. count 3 needs three closes to return to 0.
	 */
	public void requestPauseForWindows(int count) {
		if (this.nativeWindowCounter != 0) {
			CrashReporter.setInt("myNativeWindowCounter", this.nativeWindowCounter);
			throw new IllegalStateException("myNativeWindowCounter is not 0");
		}
		this.nativeWindowCounter = count;
		onNativeWindowOpenSignal.dispatch(null);
		getThreadController().post(() -> requestPauseCount(count));
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void notifyGlChanged() {
		onShakeSignal.dispatch(null);
	}

	public void restartResetTimer() {
		this.resetToHomeTimer.reset();
		this.resetToHomeTimer.start();
	}

	/**
	 * Each new intent clears the deadline; an external one sets it to now plus 300,000 ms.
	 */
	public void onNewIntent(Intent intent) {
		this.resumeDeadlineMs = -1;
		if (LaunchIntent.isExternal(intent)) {
			this.resumeDeadlineMs = Clock.currentTimeMs() + 5 * 60 * 1000;
		}
	}

	public void restartIdleTimer() {
		this.idleTimer.reset();
		this.idleTimer.start();
	}

	public boolean isDisposingFlag() {
		return isDisposing;
	}

	public boolean isSurfaceReady() {
		AppView view = this.appView;
		if (view == null) {
			return false;
		}
		return view.surfaceView.isSurfaceCreated;
	}

	public void stopResetTimer() {
		this.resetToHomeTimer.stop();
	}

	public boolean hasNativeWindow() {
		return this.nativeWindowCounter > 0;
	}

	public void stopIdleTimer() {
		this.idleTimer.stop();
	}

	public boolean isPausedFlag() {
		return this.isPaused;
	}

	public boolean isPreloadingFlag() {
		return this.isPreloading;
	}

	/**
	 * Throws if the location has no main info yet. Both weather loaders reload with true; in test
	 * mode a self-reposting runnable is created once and keeps running on the GL thread.
	 */
	public void reloadWeather() {
		Location2 location = getModel().getLocation();
		if (location.getMainInfo() == null) {
			throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + isDisposing);
		}
		LocationWeather weather = location.weather;
		weather.current.reload(true);
		weather.forecast.reload(true);
		// in test mode the current weather is reloaded every 5 seconds
		if (testMode && weatherReloadRunnable == null) {
			weatherReloadRunnable = new Runnable() {
				@Override
				public void run() {
					weather.current.reload(true);
					getThreadController().postDelayed(() -> {
						run();
						return null;
					}, 5000L);
				}
			};
			weatherReloadRunnable.run();
		}
	}

	public AppView getViewManager() {
		return getView();
	}

	public void onPause() {
		pause();
	}

	public void onResume() {
		resume();
	}

	public boolean isGlReady() {
		return isSurfaceReady();
	}

	/**
	 * A page of the host opens over the app: counted as a native window, like a buy dialog.
	 */
	public void pauseGl() {
		beforeNativeWindowOpenDefault();
	}

	/**
	 * Pairs with pauseGl through the native window counter, resuming as a buy dialog close.
	 */
	public void resumeGl() {
		onNativeWindowClosed();
	}

	private void debugStartUp() {
	}

	/**
	 * Subclass shows the system permission request and must call back with the results; the
	 * geo-detection task waits on that callback.
	 */
	public abstract void requestPermissions(String[] permissions, PermissionResultCallback responseHandler);

	/**
	 * This is an opportunity for fragment to init UI based on the mode.
	 */
	protected void initUi() {
	}

	/**
	 * Called on the GL thread at the start of onPreloadComplete, before the stuck timer stops and
	 * startUp is posted.
	 */
	protected abstract void onLandscapeReady();

	public abstract void setColorScheme(int schemeId);

	public abstract void requestPermission(PermissionResultCallback responseHandler);
}
