/*
 * Sets up and holds the app's process-wide host. The constructor runs once through create and
 * publishes itself as the static instance. It fixes build flags and logging, wires analytics and
 * crash reporting, and registers the screen-state receiver and alarm callbacks. The heavy start
 * comes later: startLoad launches a LoadTask whose finish calls onModelLoaded, which needs a model
 * given earlier through setModel. onModelLoaded builds the HTTP client, remote config, location
 * options, notifications and the work scheduler, then posts a StartupTask. Listeners registered
 * there feed save and weather tasks into a watcher task, so whenWorkFinished can defer code until
 * that work drains, while a busy counter and a screen flag drive the signals other code subscribes
 * to.
 */
package yo.host;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import androidx.work.WorkManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import lib.android.AndroidApp;
import lib.android.BuildFlags;
import lib.android.Platform;
import lib.android.event.EventDispatcher;
import yo.lib.mp.model.location.store.LocationStore;
import lib.android.system.settings.LocationSettingsNavigator;
import app.text.MemoryFormatter;
import lib.android.util.StringUtil;

import app.logging.Log2;
import core.engine.StoreConfig;
import core.engine.host.HostLifecycle;
import core.engine.host.Lifecycle;
import app.session.AppGlobals;
import app.weather.Weather;
import app.weather.WeatherManager;
import app.obrorio.debug.DebugLog;
import app.landscape.catalog.LandscapeCatalog;

import rs.lib.android.bitmap.BitmapLoadTask;
import rs.lib.mp.Analytics;
import rs.lib.mp.AnalyticsService;
import rs.lib.mp.Callback;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.LoadDelegate;
import rs.lib.mp.Logger;
import rs.lib.mp.LogBuffer;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.http.Http;
import rs.lib.mp.http.HttpPolicy;
import rs.lib.mp.http.HttpTimeouts;
import rs.lib.mp.location.LocationOptions;
import rs.lib.mp.cache.Cache;
import rs.lib.mp.strings.ThreadAssert;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.alarm.AlarmMonitor;
import yo.alarm.lib.AlarmCallback;
import yo.alarm.lib.AlarmConfig;
import yo.alarm.lib.AlarmOptions;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmSetup;
import yo.alarm.lib.AlarmStateManager;
import yo.app.App;
import yo.host.billing.BillingState;
import yo.host.selection.DaySelection;
import yo.host.prefs.ForecastSupport;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.ServerUrlPrefs;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.DebugConfig;
import yo.host.settings.LoadTask;
import yo.host.settings.PurchaseConfig;
import yo.host.startup.StartupHelper;
import yo.host.work.WeatherDownloadController;
import yo.host.data.HostDataStore;
import yo.host.service.OngoingNotificationService;
import yo.host.ui.landscape.category2.AuthorLandscapeRepository;
import yo.host.ui.landscape.category2.ImportedLandscapeRepository;
import yo.lib.model.landscape.LoadShowcaseTask;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationSelector;
import yo.notification.LandscapeNotificationController;
import yo.notification.channels.NotificationInit;
import yo.notification.rain.RainNotificationController;
import yo.notification.rain.WeatherUpdateWorker;
import yo.notification.temperatureleap.TemperatureLeapController;
import yo.wallpaper.view.WallpaperController;
import yo.widget.WidgetController;
import yo.widget.WidgetHost;

public class Host {
    /**
     * Set at the very start of the constructor, so getInstance works even while construction is
     * still running; null until create is called.
     */
    public static Host instance;
    private final YoWindowApplication application;
    private DownloadEventLogger hostState;
    private StateHolder stateHolder;
    private HostResources resources;
    /**
     * All four public fields point to the same HostResources object as resources, assigned in one
     * chained statement in the constructor.
     */
    public HostResources hostContext, workDelegate, mainController, startupSignal;
    private DataStore dataStore;
    /**
     * The model, accepted once through setModel; onModelLoaded throws if it is still null when the
     * load finishes.
     */
    private yo.host.settings.DebugConfig model;
    /**
     * Remote config controller returned by all three remote-config getters; its values reach the
     * app through applyStoredSettings.
     */
    private RemoteConfigController widgetPrefs;
    private WidgetHost widgetController;
    private DaySelection widgetState;
    /**
     * Created in onModelLoaded but started only by syncWorkState, so it is null before the load
     * finishes.
     */
    private yo.host.work.WeatherDownloadController workScheduler;
    private DownloadConditions guiState;
    /**
     * Set only by initWeatherProvider, which initWidgets calls only when Flags.debug is on;
     * otherwise it stays null.
     */
    public Weather weatherProvider;
    /**
     * Source id the main moment's weather starts with; null leaves it to the weather loaders.
     */
    public String weatherSource;
    /**
     * Source id of the main moment's licence state; null until a source is known.
     */
    public String licenseSource;
    /**
     * Clock time of the last endBusy(true); 0 until then.
     */
    private long resumeTime;
    private LoadCompleteFlag loadCompleteFlag;
    /**
     * Toggled only by pauseWork and resumeWork, neither of which sends a signal.
     */
    private boolean paused = false;
    /**
     * Nesting depth of beginBusy/endBusy pairs; pausedSignal fires when it goes from 0 to 1 and
     * when it comes back to 0.
     */
    private int busyCount = 0;
    /**
     * Created by the first startLoad and never reassigned here, so later calls reuse the same task
     * and the model loads at most once per process.
     */
    private yo.host.settings.LoadTask loadTask;
    /**
     * Last state applied by updateOngoingService, compared so the service is started or stopped
     * only on a change.
     */
    private boolean serviceRunning;
    private BillingState billingState;
    public AppEventsLogger eventsLogger;
    private LifecycleCallbacks lifecycleCallbacks;
    /**
     * Screen state as last seen by screenReceiver, seeded in the constructor from the live display
     * state.
     */
    private boolean screenOn;
    private yo.notification.rain.RainNotificationController rainNotifier;
    private yo.notification.temperatureleap.TemperatureLeapController temperatureLeapNotifier;
    /**
     * Server URL the location options were last built for; preferencesListener rebuilds them only
     * when the stored URL differs from it.
     */
    private String currentKey;
    private LandscapeNotificationController notificationController;
    private AlarmMonitor alarmState;
    public AnalyticsService stateMaps;
    public Crashlytics mapInstance;
    /**
     * Subscribed to the remote config change signal in onModelLoaded, so every config change
     * reapplies the stored settings.
     */
    private LibEventListener modelLoadListener = event -> onSettingsChanged(event);
    /**
     * Fires screenOnSignal or screenOffSignal only when the stored flag really changes, so
     * repeated broadcasts of the same state stay silent.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On SCREEN_ON the display is queried again instead of trusting the broadcast, so
            // either signal may follow: if the query reports off while the flag was on, the off
            // signal fires.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                boolean screenOn = LocationSettingsNavigator.isScreenOn(Host.this.getContext());
                if (Host.this.screenOn != screenOn) {
                    Host.this.screenOn = screenOn;
                    if (screenOn) {
                        screenOnSignal.fire();
                    } else {
                        screenOffSignal.fire();
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // SCREEN_OFF is taken as is and fires only when the flag was on, so a second OFF
                // in a row does nothing.
                if (Host.this.screenOn) {
                    Host.this.screenOn = false;
                    screenOffSignal.fire();
                }
            }
        }
    };
    /**
     * Runs on every change of the read options. The ongoing service is re-evaluated each time, but
     * location options are rebuilt only when the server URL changed; an edit to an unrelated
     * option leaves them alone.
     */
    private LibEventListener preferencesListener = new LibEventListener() {
        @Override
        public void onEvent(Object event) {
            updateOngoingService();

            String key = ServerUrlPrefs.getServerUrl();
            if (!StringUtil.areEqual(currentKey, key)) {
                currentKey = key;
                LocationSelector locationSelector = getModel().getLocationManager().getLocationSelector();
                LocationOptions options = weatherCalculator.createLocationOptions(application, currentKey);
                locationSelector.setOptions(options);
            }
        }
    };
    private int orientation;
    /**
     * Added to WeatherManager's task launch signal; each weather task joins myWorkWatcher, so
     * whenWorkFinished also waits for it.
     */
    private LibEventListener workStartListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            Task2 task = ((TaskEvent)event).getTask();
            myWorkWatcher.add(task);
        }
    };
    /**
     * Subscribed to options save launches. Each save task joins the watcher, and once it finishes
     * it restarts the idle timer through workDoneListener.
     */
    private LibEventListener workFinishListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            Task2 task = ((TaskEvent)event).getTask();
            myWorkWatcher.add(task);
            task.onFinishSignal.once(workDoneListener);
        }
    };
    /**
     * Parent task in watcher mode, created in onModelLoaded. The three task listeners add children
     * to it and whenWorkFinished waits on its finish signal, so it must exist before any of them
     * run.
     */
    private ParentTask myWorkWatcher;
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    /**
     * Added to the start signal of the weather loader's current task in onModelLoaded.
     */
    private LibEventListener<LibEvent> modelStartListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            Task2 task = ((TaskEvent)event).getTask();
            myWorkWatcher.add(task);
        }
    };
    private Timer workTimer;
    /**
     * Debounces idle detection. The timer is made once, then stopped and started again on every
     * finished save, so loadCompleteFlag.onWorkIdle runs only after a full 20000 delay with no
     * newer save finishing. For example, saves finishing at t and t+5000 give a single tick at
     * t+25000.
     */
    private LibEventListener workDoneListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            if (workTimer == null) {
                workTimer = new Timer(20000, 1);
                workTimer.onTick.add(tick -> onTimerTick(tick));
            }
            workTimer.stop();
            workTimer.start();
        }

        private void onTimerTick(LibEvent event) {
            loadCompleteFlag.onWorkIdle();
        }

    };
    private LibEventListener noopListener = (LibEventListener<Object>) event -> {};
    /**
     * Lets shared code query and trigger the load through the singleton without holding a
     * reference to Host.
     */
    public LoadDelegate loadDelegate = new LoadDelegate() {
        @Override
        public boolean isFinished() {
            return getInstance().isLoadFinished();
        }

        @Override
        public void start(Callback onFinish) {
            getInstance().startLoad(onFinish);
        }
    };
    /**
     * Factory for the analytics service, crashlytics, remote config source and location options;
     * it is initialised with the field so the constructor can already use it.
     */
    public ServiceFactory weatherCalculator = new ServiceFactory();
    public String appId;
    public SettingsStore settingsStore = new SettingsStore();
    public HostDataStore hostDataStore = new HostDataStore();
    /**
     * Dispatched by updateOngoingService after it starts or stops the service.
     */
    public EventDispatcher busyChangeSignal = new EventDispatcher();
    /**
     * Dispatched when busyCount leaves zero or returns to zero.
     */
    public EventDispatcher pausedSignal = new EventDispatcher();
    public EventDispatcher screenOnSignal = new EventDispatcher();
    public EventDispatcher screenOffSignal = new EventDispatcher();
    public LocationStore locationStore;
    private boolean traceEnabled = false;
    private boolean traceStartup = false;
    public static long startTimeMillis;
    /**
     * Non-null when the float check in the constructor failed; the constructor then returns early
     * and leaves most fields unset.
     */
    public Exception startupError;
    public boolean debugMode = false;
    public boolean locationPermissionForNotification;
    public final ReviewHelperFactory reviewHelperFactory = new ReviewHelperFactory();

    /**
     * Runs once through create. Flags are fixed before anything reads them, and analytics and
     * crash reporting are wired before AndroidApp.init and the startup log line. The DataStore is
     * published to AppGlobals before lifecycle callbacks and the screen receiver are registered.
     */
    private Host(YoWindowApplication application) {
        instance = this;
        this.application = application;

        DebugConfig.edition = DebugConfig.Edition.UNLIMITED;
        // The build's licence type is its edition (the package check of incoming intents reads it).
        DebugConfig.licenseType = DebugConfig.LicenseType.UNLIMITED;

        // The store is assigned twice; the second assignment wins, so the store read below is
        // BETA.
        PurchaseConfig.enabled = Boolean.TRUE;
        PurchaseConfig.store = DebugConfig.StoreVendor.PLAY_STORE;

        Flags.test = false;
        PurchaseConfig.store = DebugConfig.StoreVendor.BETA;

        Host.startTimeMillis = System.currentTimeMillis();

        if (traceEnabled) {
            android.os.Debug.startMethodTracing("/sdcard/host_start.trace", 0x5000000);
        }
        // Two times negated NaN must stay NaN; if the platform's float math says otherwise,
        // startup stops here and startupError carries the reason.
        this.startupError = checkFloatMath();
        if (this.startupError != null) {
            return;
        }

        // Portrait is the fallback when resources or configuration are missing; those cases are
        // sent to crash reporting instead of failing.
        orientation = Configuration.ORIENTATION_PORTRAIT;
        Resources resources = application.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                orientation = configuration.orientation;
            } else {
                CrashReporter.logException(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
            }
        } else {
            CrashReporter.logException(new IllegalStateException("myApplication.getResources() is null"));
        }

        // With the values set above, enabled is TRUE and store is BETA, so Flags.debug becomes
        // false and Flags.beta true. The later Flags.debug and Flags.beta branches follow from
        // these two values.
        Flags.debug = !PurchaseConfig.enabled;
        Flags.beta = PurchaseConfig.store == DebugConfig.StoreVendor.BETA || !PurchaseConfig.enabled;

        MainFragment.debug = !Flags.test;

        HostLifecycle.DEBUG_LIFECYCLE = false;
        Lifecycle.DEBUG_LIFECYCLE = false;
        App.debugLogEnabled = false;
        WallpaperController.debugEnabled = true;
        AlarmOptions.debugEnabled = true;

        DebugLog.enabled = true;

        if (Flags.debug) {
            initDebugFlags();
        }

        if (Flags.beta) {
            LogBuffer.enabled = true;
        }

        String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Scoped storage is used from API 29; the device-id comparison is reached only when
        // Flags.test is true, and it was set to false above.
        Logger.useScopedStorage = Build.VERSION.SDK_INT >= 29 || Flags.test && "866d1704505fc53e".equals(androidId);

        WidgetController.debugMode = Flags.beta;

        // With both flags false as set above, Log2 starts disabled.
        Log2.INSTANCE.setEnabled(Flags.debug || Flags.test);
        if (Flags.beta) {
            initNotificationState();
        }

        // Analytics and crash reporting get their services here, before AndroidApp.init and the
        // startup summary is logged.
        Logger.getLogSignal().subscribe(this.noopListener);
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;
        stateMaps = weatherCalculator.createAnalyticsService();
        Analytics.setServiceFor(stateMaps);

        mapInstance = weatherCalculator.createCrashlytics();
        CrashReporter.setCrashlyticsFor(mapInstance);

        AndroidApp.init(application);

        // One HostResources object is shared by resources and the four public aliases; assigning
        // any one of them later would not update the others.
        this.resources = hostContext = workDelegate = mainController = startupSignal = new HostResources();
        locationStore = hostDataStore.createLocationStore();
        String text = "Host.onCreate()";
        text += ", manufacturer=" + android.os.Build.MANUFACTURER + ", model=" + android.os.Build.MODEL;
        text += ", Android: " + Build.VERSION.SDK_INT;
        // Dividing by 0x100000 turns bytes into whole megabytes, e.g. 268435456 / 1048576 = 256.
        // The text labelled total memory carries maxMemory, and memory consumed carries
        // totalMemory.
        long maxMemMB = Runtime.getRuntime().maxMemory() / 0x100000;
        long memTotalMB = Runtime.getRuntime().totalMemory() / 0x100000;
        text += ", total memory: " + maxMemMB + "MB";
        text += ", memory consumed: " + memTotalMB + "MB";
        text += ", flavor: unlimitedBeta";
        // The startup summary is logged only outside test mode.
        if (!Flags.test) {
            String arch = System.getProperty("os.arch");
            text += ", arch: " + arch;
            Logger.log(text);
        }
        // The landscape repositories get a context provider rather than a context, so each read
        // goes through AndroidApp at call time.
        AuthorLandscapeRepository.INSTANCE.setUseMyLandscapes(Logger.useScopedStorage);
        AuthorLandscapeRepository.INSTANCE.setContextProvider(() -> AndroidApp.getInstance().getContext());
        ImportedLandscapeRepository.INSTANCE.setContextProvider(() -> AndroidApp.getInstance().getContext());

        // Published to AppGlobals.session right away; getDataStore and getLocationManager both
        // return this same object.
        this.dataStore = new DataStore();
        AppGlobals.session = dataStore;

        widgetPrefs = new RemoteConfigController(weatherCalculator.createRemoteConfigSource());

        lifecycleCallbacks = new LifecycleCallbacks();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // subscribe is called immediately, so the conditions track changes from construction on.
        guiState = new DownloadConditions();
        guiState.subscribe();

        // Seeded before the receiver is registered, so the first broadcast is compared against the
        // real state.
        screenOn = LocationSettingsNavigator.isScreenOn(application.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        application.getApplicationContext().registerReceiver(screenReceiver, filter);

        // Alarm entry points can start the process without any UI. Routing them to startLoad makes
        // sure the model is loaded, or being loaded, and the alarm's callback runs only after the
        // load finishes.
        AlarmCallback callback = new AlarmCallback() {
            @Override
            public void onAlarm(Callback callback) {
                startLoad(callback);
            }
        };

        AlarmService.debugEnabled = Flags.debug;
        AlarmService.callback = callback;
        AlarmInitReceiver.callback = callback;

        AlarmStateManager.callback = callback;
        AlarmStateManager.debugEnabled = Flags.debug;
        // Maps the alarm's category, action and label to one analytics event that carries action
        // and label as parameters.
        AlarmStateManager.eventLogger = (category, action, label) -> {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("action", action);
            parameters.put("label", label);
            Analytics.logEvent(category, parameters);
        };

        AlarmSetup.registerActivity(MainActivity.class);
        AlarmConfig.Provider.setAuthority("yo.app.deskclock.provider");

        if (traceEnabled) {
            android.os.Debug.stopMethodTracing();
        }

        // A non-null key names the first resource that failed to load. Storing it in
        // AndroidApp.failedResourceKey later keeps syncWorkState and the ongoing service from
        // starting.
        String resourceKey = checkIconResources();
        if (resourceKey != null) {
            AndroidApp.failedResourceKey = resourceKey;
            Logger.logTagged("Host", "init: failedToLoadResources!");
        }

        NotificationInit.init(application);

        // Beta builds log the count and ids of notifications still showing; getActiveNotifications
        // needs API 23 (M), so older devices skip it.
        if (Flags.beta) {
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                if (notifications != null) {
                    Logger.logFormat("Host", "init: active notifications count %d", notifications.length);
                    for(int i = 0; i < notifications.length; i++) {
                        Logger.logFormat("Host", "init: active notification: id=%d", notifications[i].getId());
                    }
                }
            }
        
        }
        // Picasso's singleton can be set only once per process, which this single-run constructor
        // satisfies.
        Picasso.Builder builder = new Picasso.Builder(this.application);
        Picasso.setSingletonInstance(builder.build());
		Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis));
    }

    /**
     * Throws instead of returning null, so callers that run before create fail at once; geti
     * behaves the same way.
     */
    public static Host getInstance() {
        Host result = instance;
        if (result == null) {
            throw new IllegalStateException("ourInstance is null");
        }
        return result;
    }

    private void initDebugFlags() {
        Flags.verbose = false;
        Logger.trace = false;
        Logger.timestamps = false;
        RemoteConfigController.testMode = false;
        PurchaseConfig.enabled.booleanValue();
        Logger.debug = true;
    }

    /**
     * Called only on first launch; it clears the whole cache tree and invalidates the write
     * options.
     */
    private void clearCaches() {
        Cache.clear(Cache.getRoot());
        Options.getWrite().invalidate();
    }

    public static Host geti() {
        return getInstance();
    }

    public static void create(YoWindowApplication application) {
        new Host(application);
    }

    public static boolean isCreated() {
        return instance != null;
    }

    private void onSettingsChanged(Object event) {
        applyStoredSettings();
    }

    /**
     * Does nothing when a resource check failed. Otherwise it re-evaluates the ongoing service and
     * starts the work scheduler, which needs onModelLoaded to have run first. The Unit result is
     * always null.
     */
    private Unit syncWorkState() {

        if (AndroidApp.failedResourceKey != null) return null;

        updateOngoingService();

        this.workScheduler.start();

        return null;
    }

    private void onModelFinished(TaskEvent event) {
        onModelLoaded(event.getTask());
    }

    /**
     * The block is always posted to the main thread, never run inline, even when the watcher has
     * already finished; otherwise it waits, once, for the watcher's next finish. myWorkWatcher is
     * created in onModelLoaded, so this must not run before the load completes.
     */
    private Unit whenWorkFinished(Function0 block) {
        Logger.log("myWorkWatcher.isFinished()="+myWorkWatcher.isFinished());
        if (myWorkWatcher.isFinished()) {
            AndroidApp.getInstance().mainThreadController.post(block);
            return null;
        }

        this.myWorkWatcher.onFinishSignal.once((e) -> {
            Logger.log("myWorkWatcher.onFinishSignal()");
            AndroidApp.getInstance().mainThreadController.post(block);
        });

        return null;
    }

    /**
     * Finish handler of the LoadTask. It rethrows a load error as IllegalStateException and
     * requires setModel to have been called. It runs on the main thread and builds the rest of the
     * host in a fixed order, ending with a posted StartupTask.
     */
    private void onModelLoaded(Task2 task) {
        LoadTask loadTask = (LoadTask) task;
        if (loadTask.getError() != null) {
            throw new IllegalStateException(loadTask.getError().toString());
        }
        ThreadAssert.assertMainThread();


        if (this.model == null) throw new IllegalStateException("myModel is null");

        if (traceStartup) {
            android.os.Debug.startMethodTracing("/sdcard/host_start.trace", 0x5000000);
        }
        System.currentTimeMillis();

        Clock.setTimeSettings(HostPrefs.getTimeSettings());

        // Tracks upgrades. A stored 690 with a current 700 stores 700 and resets the remote config
        // download attempt. On a fresh install the stored -1 is only replaced, with no reset, and
        // a current code of -1 changes nothing.
        int newVersionCode = LocationSettingsNavigator.getVersionCode(this.application);
        int oldVersionCode = HostPrefs.getInt("last_version_code", -1);
        if (newVersionCode != -1 && newVersionCode != oldVersionCode) {
            HostPrefs.putInt("last_version_code", newVersionCode);
            if (oldVersionCode != -1) {
                RemoteConfigController.resetDownloadAttempt();
            }
        }

        // The watcher is created before any listener below can add tasks to it.
        myWorkWatcher = new ParentTask();
        myWorkWatcher.setWatcher(true);

        // The client id is read through a lambda, so the server gets the value stored at the time
        // of each read.
        LocationServer.init(this.application.getApplicationContext(), () -> HostPrefs.getString("client_id"));

        // Http.client is built first and then handed to AndroidNetworking, so both share one
        // OkHttp client with the same timeouts and logging.
        Http.client = buildHttpClient();
        AndroidNetworking.initialize(this.application.getApplicationContext(), Http.client);

        if (Flags.debug) {
            StartupHelper.prepare(this.application);
        }
        // Debug builds outside the store this check excludes log the messaging token; a failure is
        // logged unless running on an emulator.
        if (Flags.debug && PurchaseConfig.store != DebugConfig.StoreVendor.HUAWEI) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> {
                if (!task1.isSuccessful()) {
                    if (!LocationSettingsNavigator.isEmulator()) {
                        Logger.logError("Firebase.getInstanceId failed", task1.getException());
                    }
                    return;
                }

                String token = task1.getResult();

                String msg = "Firebase token: " + token;
                Logger.log(msg);
            });
        }
        // A failure while reading the licence state is reported, but it does not stop startup.
        try {
            Analytics.setUserProperty("subscription_powered", MemoryFormatter.formatBoolean(this.model.getLicenseManager().isSubscriptionPowered()));
        }
        catch (Exception e) {
            CrashReporter.logException(e);
        }
        FacebookSdk.sdkInitialize(this.application);
        AppEventsLogger.activateApp(this.application);
        this.eventsLogger = AppEventsLogger.newLogger(this.application);

        // Direct loading is on for API 21 and up, and below that for every manufacturer except the
        // one named in the check.
        BitmapLoadTask.useDirectLoad =  Build.VERSION.SDK_INT >= 21 || !"MOTOROLA".equalsIgnoreCase(Build.MANUFACTURER);

        // Config is started, then subscribed, then applied once right away, so current values take
        // effect without waiting for a change event.
        this.widgetPrefs.start();
        this.widgetPrefs.configChangedSignal.subscribe(this.modelLoadListener);
        applyStoredSettings();
        // Billing state exists only when billing is supported; both billing getters return null
        // otherwise.
        if (DebugConfig.isBillingSupported()) {
            this.billingState = new BillingState();
            this.billingState.start();
        }

        boolean testMode = Flags.test;
        hostState = new DownloadEventLogger();
        hostState.startLogging();

        this.model.getLicenseManager().start();
        WeatherManager.getInstance().onTaskLaunch.add(workStartListener);

        LocationManager info = model.getLocationManager();

        // Created before stateHolder starts and before any save can finish, because
        // workDoneListener's timer calls onWorkIdle on it.
        loadCompleteFlag = new LoadCompleteFlag();
        this.stateHolder = new StateHolder();
        stateHolder.start();
        // preferencesListener fires on option changes, and workFinishListener hears of each save
        // task launch.
        Options.getRead().onChange.subscribe(this.preferencesListener);
        Options.getRead().onSaveTaskLaunch.subscribe(workFinishListener);

        info.weatherLoader.getCurrentTask().onStartSignal.add(modelStartListener);
        // currentKey is seeded here, so preferencesListener rebuilds the location options only
        // after a later URL change.
        currentKey = ServerUrlPrefs.getServerUrl();
        LocationOptions options = weatherCalculator.createLocationOptions(this.application, currentKey);
        LocationSelector locationSelector = info.getLocationSelector();
        locationSelector.setOptions(options);

        // A stored install version of -1 means none has been saved yet; the same value is also
        // copied into Logger.installVersionCode.
        boolean firstLaunch = (Logger.installVersionCode = HostPrefs.getInstallVersionCode()) == -1;

        model.init();

        // First launch records the install version when it is known, clears the caches and logs
        // one analytics event.
        if (firstLaunch) {
            if (newVersionCode != -1) {
                HostPrefs.setInstallVersionCode(newVersionCode);
                LoadShowcaseTask.ourInstallVersionCode = newVersionCode;
            }
            clearCaches();
            Analytics.logEvent("host_first_launch", null);
        }

        // displayed is true only when the forecast notification is enabled, is shown, and
        // notifications are allowed for the app.
        boolean displayed = ForecastSupport.isEnabled()
            && ForecastSupport.isShown()
            && NotificationManagerCompat.from(AndroidApp.getInstance().getContext()).areNotificationsEnabled();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("displayed", MemoryFormatter.formatBoolean(displayed));
        Analytics.logEvent("temperature_notification", parameters);
        // The home location is selected before the work scheduler is created and before the model
        // starts.
        info.selectLocation("#home", true);

        // Created but not started here; syncWorkState starts it.
        this.workScheduler = new WeatherDownloadController();
        AppGlobals.startup();

        model.start();


        dataStore.init();

        if (Flags.debug) {
            this.initWidgets();
        }

        this.widgetState = new DaySelection();

        this.getWidgetController().start();
        StoreConfig config = StoreConfig.getInstance();
        config.store = DebugConfig.getStore();

        notificationController = new LandscapeNotificationController(application);
        // When BuildFlags.disableBackgroundWork is set, the notification controllers are built but
        // not started, and queued rain and temperature work is cancelled. Rain notifications are
        // also skipped on TV.
        if (!BuildFlags.disableBackgroundWork) {
            notificationController.start();
        }
        alarmState = new AlarmMonitor();

        this.rainNotifier = new yo.notification.rain.RainNotificationController(application);
        if (BuildFlags.disableBackgroundWork) {
            WeatherUpdateWorker.cancel(application);
        } else if (!Platform.isTv) {
            this.rainNotifier.start();
        }

        this.temperatureLeapNotifier = new TemperatureLeapController(this.application);

        if (BuildFlags.disableBackgroundWork) {
            WorkManager.getInstance(this.application).cancelUniqueWork("temperature_change_check");
        } else {
            this.temperatureLeapNotifier.start();
        }

        // Posted, so the startup task runs on a later main-thread turn, after this method and the
        // rest of the finish handling return.
        AndroidApp.getInstance().mainThreadController.post(new StartupTask(this));

        if (traceStartup) {
            android.os.Debug.stopMethodTracing();
        }
    }

    /**
     * Pushes three remote config values into the location manager, the HTTP policy and the weather
     * manager. It is called at load and on each config change, and it needs the model to be set.
     */
    private void applyStoredSettings() {
        this.model.getLocationManager().setTransientWeatherRadius(widgetPrefs.getLong("transient_weather_radius_meters"));
        HttpPolicy.setInternetAccessLocked(widgetPrefs.isInternetAccessLocked());
        WeatherManager.firstHomeProviderIsDefault = widgetPrefs.getFlag("first_home_weather_provider_is_default");
    }

    /**
     * On API 21 and below the internet permission is checked and reported if missing, but the
     * client is built either way.
     */
    private OkHttpClient buildHttpClient() {
        if (Build.VERSION.SDK_INT <=21) {
            boolean hasInternetPermission = ContextCompat.checkSelfPermission(this.application, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
            Logger.logFormat("Host", "buildOkHttpClient: hasInternetPermission=%b", hasInternetPermission);
            if (!hasInternetPermission) {
                CrashReporter.logException(new IllegalStateException("Internet permission missing"));
            }
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Logger.logDebug("OkHttp", message));
        // Body logging in debug, headers in beta, none otherwise; with the flags set in the
        // constructor the level is HEADERS.
        loggingInterceptor.setLevel(Flags.debug
                ? HttpLoggingInterceptor.Level.BODY
                : (Flags.beta
                        ? HttpLoggingInterceptor.Level.HEADERS
                        : HttpLoggingInterceptor.Level.NONE));
        // In debug, POSTs to one upload endpoint, except URLs ending in done, go to a headers-only
        // logger so their bodies are not logged. Every other request goes through
        // loggingInterceptor.
        builder.addInterceptor(new Interceptor() {
            public boolean debugLogging = Flags.debug;

            private HttpLoggingInterceptor headerLogger = new HttpLoggingInterceptor();

            {
                headerLogger.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            }

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                if (debugLogging) {
                    String url = chain.request().url().toString();
                    // Sky mask uploads only get header logging
                    if (url.startsWith("https://ml.skyapp.example/q_sky_mask") && !url.endsWith("done") && chain.request().method().equals("POST")) {
                        return headerLogger.intercept(chain);
                    }
                    return loggingInterceptor.intercept(chain);
                }
                return loggingInterceptor.intercept(chain);
            }
        });
        // The timeouts come from HttpTimeouts and are read as milliseconds.
        builder
                .connectTimeout(HttpTimeouts.connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(HttpTimeouts.readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpTimeouts.writeTimeoutMs, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /**
     * Returns the key of the first resource that fails, or null when all of them load. errorKey is
     * updated before each lookup, so an exception while loading a drawable reports that drawable's
     * key; e.g. a missing app icon returns ic_app_icon. The last step looks up a raw resource by
     * name, where an id of 0 means absent and returns uiAtlas.
     */
    private String checkIconResources() {
        String errorKey = "settings";
        try {
            Drawable drawable = ContextCompat.getDrawable(this.application, yo.app.R.drawable.ic_settings_grey600_24dp);
            if (drawable == null) {
                return errorKey;
            }

            errorKey = "ic_app_icon";
            if (ContextCompat.getDrawable(this.application, yo.app.R.drawable.ic_yowindow) == null) {
                return errorKey;
            }

            errorKey = "weatherIcon";
            drawable = ContextCompat.getDrawable(this.application, yo.app.R.drawable.weather_icons_color_large_01);
            if (drawable == null) {
                return errorKey;
            }

            errorKey = "temperatureIcon";
            drawable = ContextCompat.getDrawable(this.application, yo.app.R.drawable.t0);
            if (drawable == null) {
                return errorKey;
            }

        }
        catch (Exception e) {
            return errorKey;
        }

        String packageName = getContext().getPackageName();
        String name = "xhdpi_ui_bin";

        int result = getContext().getResources().getIdentifier(name, "raw", packageName);
        if (result == 0) {
            return "uiAtlas";
        }

        return null;
    }

    private void initWidgets() {

        initWeatherProvider();
    }

    private Exception checkFloatMath() {
        float a = 2.f;
        float c = Float.NaN;
        float d = a * -c;
        if (!Float.isNaN(d)) {
            return new RuntimeException("NaN test failed");
        }

        return null;
    }

    private void initWeatherProvider() {
        this.weatherProvider = new Weather();
    }

    /**
     * The service should run only when background work is allowed, the forecast notification is
     * enabled and no resource check failed; below API 21 it must also be shown. Nothing happens
     * unless the wanted state differs from serviceRunning. From API 26 the service is started as a
     * foreground service.
     */
    private void updateOngoingService()
    {
        boolean toBeEnabled = !BuildFlags.disableBackgroundWork && ForecastSupport.isEnabled() && AndroidApp.failedResourceKey == null;
        if (Build.VERSION.SDK_INT < 21) toBeEnabled = toBeEnabled && ForecastSupport.isShown();
        if (this.serviceRunning == toBeEnabled) {
            return;
        }
        this.serviceRunning = toBeEnabled;
        Context context = getContext();
        Intent intent = new Intent(context, OngoingNotificationService.class);
        if (toBeEnabled) {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            }
            else {
                context.startService(intent);
            }
        }
        else {
            context.stopService(intent);
        }
        // Listeners hear of the change only after the service has been started or stopped.
        this.busyChangeSignal.dispatch(null);

    }

    public RemoteConfigController getWidgetPreferences() {
        return widgetPrefs;
    }

    public RemoteConfigController getRemoteConfig() {
        return widgetPrefs;
    }

    public RemoteConfigController getRemoteConfigController() {
        return widgetPrefs;
    }

    public RainNotificationController getRainNotifier() {
        return rainNotifier;
    }

    public RainNotificationController getRainNotificationController() {
        return rainNotifier;
    }

    public TemperatureLeapController getTemperatureLeap() {
        return temperatureLeapNotifier;
    }

    public long getResumeTimeMillis() {
        return resumeTime;
    }

    /**
     * Created on the first call and reused after that; onModelLoaded starts it.
     */
    public WidgetHost getWidgetController() {
        if (widgetController == null) {
            widgetController = new WidgetHost(application);
        }
        return widgetController;
    }

    public DaySelection getWidgetState() {
        return widgetState;
    }

    /**
     * Accepts the model once; a second call throws.
     */
    public void setModel(yo.host.settings.DebugConfig model) {
        if (this.model != null) throw new IllegalStateException("myModel is already assigned");
        this.model = model;
    }

    private void initNotificationState() {

    }

    /**
     * False until startLoad has created the task and that task has finished.
     */
    public boolean isLoadFinished() {
        return loadTask != null && loadTask.isFinished();
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    public boolean serviceRunning() {
        return serviceRunning;
    }

    /**
     * True while the system's live wallpaper is one of this app's.
     */
    public boolean isWallpaperRunning() {
        android.app.WallpaperInfo info = android.app.WallpaperManager.getInstance(application).getWallpaperInfo();
        return info != null && application.getPackageName().equals(info.getPackageName());
    }

    public boolean hasPendingTasks() {
        return busyCount != 0;
    }
    public boolean isPaused() {
        return paused;
    }

    /**
     * The host lives as long as its process, so it is never seen shutting down.
     */
    public boolean isShuttingDown() {
        return false;
    }

    /**
     * resources always get the new configuration. Listeners are called only when the orientation
     * value changes, with true for portrait and false for any other value.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        this.resources.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        if (newOrientation == orientation) {
            return;
        }
        orientation = newOrientation;
        for (OrientationListener listener: orientationListeners) {
            listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    public void removeOrientationListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    /**
     * Listeners are kept in a set, so adding the same one twice registers it only once.
     */
    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    /**
     * Goes through startLoad, so calling it also starts the load if it has not started yet.
     */
    public LoadTask getLoadTask() {
        return startLoad(null);
    }

    /**
     * Must run on the main thread. The first call creates and starts the LoadTask. If the task has
     * finished, onFinish runs synchronously before returning; otherwise it runs once on the finish
     * signal. For example, two calls made during loading both get their callbacks when the single
     * task finishes.
     */
    public LoadTask startLoad(Callback onFinish) {
        ThreadAssert.assertMainThread();
        if (loadTask == null) {
            // The built-in landscapes are registered here, on the main thread (their manifests are
            // main-thread objects), before the load reads locations and landscapes; the landscape
            // repository's load thread then has none left to register.
            LandscapeCatalog.INSTANCE.registerAll();
            // loadNativeLandscapeInfos is replaced with a lambda that only returns Unit.
            AppGlobals.instance.getLandscapes().loadNativeLandscapeInfos = () -> kotlin.Unit.INSTANCE;
            loadTask = new LoadTask();
            // The finish callback leads to onModelFinished and then onModelLoaded.
            loadTask.onFinishCallback = e -> onModelFinished((TaskEvent)e);
            loadTask.start();
        }

        if (loadTask.isFinished()) {
            if (onFinish != null) {
                onFinish.run();
            }
            return loadTask;
        }

        if (onFinish != null) {
            loadTask.onFinishSignal.once(event -> onFinish.run());
        }
        if (!loadTask.isStarted()) {
            loadTask.start();
        }
        return loadTask;
    }

    public LoadTask requestLoad(java.lang.Runnable onFinish) {
        return startLoad(onFinish::run);
    }

    public LoadTask whenReady(java.lang.Runnable onFinish) {
        return startLoad(onFinish::run);
    }

    /**
     * Posts through ForwardingAction, so the block runs on a later main-thread turn even when
     * called from the main thread; runAction below runs its action inline on the caller's thread.
     */
    public void runOnUiThread(Function0<Unit> block) {
        AndroidApp.getInstance().mainThreadController.post(new ForwardingAction(this, block));
    }

    public void runAction(Function0 action) {
        action.invoke();
    }

    public LifecycleCallbacks getAppStateMonitor() {
        return lifecycleCallbacks;
    }

    /**
     * Pairs with beginBusy: begin, begin, end, end dispatches pausedSignal only at the first begin
     * and the last end. With timestamp true, the resume time is taken before the count drops.
     */
    public void endBusy(boolean timestamp) {
        if (timestamp) {
            resumeTime = Clock.now();
        }
        busyCount--;
        if (busyCount == 0) {
            pausedSignal.dispatch(null);
        }

    }

    public BillingState getBackgroundState() {
        return billingState;
    }

    public BillingState getBillingController() {
        return billingState;
    }

    public AlarmMonitor getAlarmMonitor() {
        return alarmState;
    }
    /**
     * Like pauseWork, this only flips the flag; no signal is sent.
     */
    public void resumeWork() {
        if (!paused) {
            return;
        }
        paused = false;
    }

    public Context getContext() { return this.application; }

    public void beginBusy() {
        busyCount++;
        if (busyCount == 1) {
            pausedSignal.dispatch(null);
        }
    }

    public WeatherDownloadController getWorkScheduler() {
        return workScheduler;
    }

    public DataStore getDataStore() {

        return this.dataStore;
    }

    /**
     * Returns the same DataStore as getDataStore.
     */
    public DataStore getLocationManager() {
        return this.dataStore;
    }

    public Options getOptions() {
        return Options.getRead();
    }

    public SettingsStore getSettings() {
        return settingsStore;
    }

    public HostResources getResources2() {
        return this.resources;
    }

    public DownloadConditions getBootState() {
        return guiState;
    }

    public DebugConfig getModel() {
        return model;
    }

    public void pauseWork() {
        if (paused) {
            return;
        }

        paused = true;
    }

    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }

    /**
     * Public wrapper around syncWorkState; it returns null.
     */
    public Unit syncWorkStateAsync() {

        syncWorkState();

        return null;
    }

    public Unit whenWorkFinishedAsync(Function0 block) {
        whenWorkFinished(block);
        return null;
    }

    /**
     * Makes the map of the stations map screen.
     */
    public yo.host.ui.weather.map.MapViewFactory mapFactory = yo.host.ui.weather.map.StandInMapView.FACTORY;
}
