/*
 * Hosts the main screen. Before creation it may finish itself and relaunch as a new task root. It
 * then shows the TV root fragment, a location onboarding fragment or MainFragment. Lifecycle
 * callbacks go to the current fragment and to public event dispatchers for configuration, pause,
 * resume, state change and keys. Alarm launches and alarm mode keep the window on over the lock
 * screen through a shared wake lock holder, which exitAlarmMode and doDestroy release. Static
 * fields track the number of live instances and whether a non-redirecting instance was destroyed.
 */
package yo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import rs.lib.mp.Logger;
import lib.android.Platform;
import lib.android.event.EventDispatcher;
import rs.lib.android.KeyEventArgs;
import lib.android.system.helper.IntentUtils;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.system.util.PermissionUtil;
import lib.android.util.PathUtils;

import n.e.host.HostActivity;

import rs.lib.mp.Analytics;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;

import yo.activity.location.LocationOnboardingController;
import yo.alarm.lib.FullWakeLockHolder;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.host.Host;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.DebugConfig;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.mp.model.location.LocationManager;
import yo.tv.TvRootFragment;

public class MainActivity extends HostActivity {
    /**
     * Incremented in doCreate and decremented in doDestroy; when it returns to 0, a wake lock that
     * is still held gets reported.
     */
    private static int instanceCounter = 0;
    /**
     * Shared by all instances: cleared when a task-root or alarm instance passes doBeforeCreate,
     * and set again when a non-redirecting instance is destroyed.
     */
    private static boolean ourIsDestroyed = true;
    /**
     * Set in doDestroy so that getOwnFragment returns null from then on.
     */
    private boolean isDestroyed;
    public EventDispatcher configEvents = new EventDispatcher<OrientationEvent>();
    public EventDispatcher pauseEvents = new EventDispatcher();
    public EventDispatcher resumeEvents = new EventDispatcher();
    /**
     * Dispatched on every pause and resume.
     */
    public EventDispatcher onStateChange = new EventDispatcher();
    private boolean alarmMode;
    /**
     * Event dispatched from onKeyDown().
     */
    public EventDispatcher<KeyEventArgs> keyEvents = new EventDispatcher<KeyEventArgs>();
    private LocationOnboardingController onboarding;
    /**
     * Starts as true so the first onResume dispatches resume events; onResume ignores a resume
     * that is not preceded by a pause.
     */
    private boolean paused = true;
    /**
     * A single shared holder, so its held state spans all instances of this activity.
     */
    private FullWakeLockHolder wakeLock = FullWakeLockHolder.INSTANCE;
    private PermissionUiController permissionHelper;
    /**
     * Set when this instance finishes itself to relaunch as task root; doCreateFragment and
     * doDestroy check it.
     */
    private boolean isRedirecting;

    static {
        // Runs once per class load, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        ourIsDestroyed = true;
    }

    public MainActivity() {
        super(Host.getInstance().hostContext, R.id.dock);
        permissionHelper = new PermissionUiController(this);
        isNavBarThemesSupported = false;
    }

    private Fragment createInitialFragment() {
        // TV builds skip every onboarding check and show the TV root fragment.
        if (Platform.isTv) {
            return new TvRootFragment();
        }

        RemoteConfigController remoteConfig = Host.getInstance().getWidgetPreferences();
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        // All four must hold; any location stored before skips onboarding.
        boolean locationOnboardingRequired =
                // Location onboarding was not completed
                !HostPrefs.getBoolean("pref_location_onboarding_seen", false) &&
                        // And we have no permission to use current location
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) &&
                        // And current location feature is not disabled
                        LocationSettingsNavigator.isLocationFeatureEnabled(this) && remoteConfig.getFlag("location_onboarding") &&
                        // And location info not set: no locations were stored before this start (the
                        // host selects "#home" at every load, so the selected id is never null here)
                        locationManager.isLocationsEmpty;
        // Logged whenever geolocation is off on API 23+ and a download is allowed today, whether
        // or not onboarding is shown.
        if (!locationManager.isGeoLocationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && RemoteConfigController.canDownloadToday()) {
            Analytics.logEvent("onboarding_perms_rcd", null);
        }

        if (locationOnboardingRequired) {
            // start location onboarding
            LocationOnboardingController tempOnboarding = new LocationOnboardingController(this);
            // The controller was just created, so this only checks that it has not started on its
            // own.
            PathUtils.check(!tempOnboarding.isStarted(), "Already started");
            // Registered before start(); when onboarding finishes, onOnboardingFinished replaces
            // the fragment with MainFragment and disposes the controller.
            tempOnboarding.getChangeSignal().add(this::onOnboardingFinished);
            Fragment result = tempOnboarding.getOnboardingFragment();
            // Kept so that onBackPressed can pass back presses to onboarding and doDestroy can
            // dispose it.
            onboarding = tempOnboarding;

            // Do not show location onboarding second time!
            HostPrefs.setBoolean("pref_location_onboarding_seen", true);
            tempOnboarding.start();
            return result;
        }

        return new MainFragment();
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        // A redirecting instance is finishing, so it creates no fragment; onboarding does not
        // start and the seen flag is not saved.
        if (isRedirecting) return null;

        Fragment result = createInitialFragment();
        Logger.infof("MainActivity", "doCreateFragment: %s", result);
        return result;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.main_activity);

        // Logs the count as it was before this instance is added.
        Logger.debug("MainActivity", "doCreate: ourInstanceCounter=" + instanceCounter);
        instanceCounter++;
        if (Flags.isDebug) {
            // enable Debug Console through an intent extra
            boolean enableDcFromShortcut = getIntent().getBooleanExtra("DC_ENABLED", false);
            if (enableDcFromShortcut) {
                Logger.info("MainActivity", "doCreate: DC_ENABLED!!!");
                Host.getInstance().getModel();
                DebugConfig.enabled = true;
                ServerUrlPrefs.setEnabled(true);
                HostPrefs.setReleaseMode(false);
            }
        }
    }

    private void handleIntent(Intent intent) {
    }

    @Override
    protected void doBeforeCreate(Bundle savedInstanceState) {
        if (Platform.isTv) {
            setTheme(R.style.YoTvTheme);
        }

        handleIntent(getIntent());

        boolean isTaskRoot = isTaskRoot();
        boolean isBroughtToFront = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        boolean wasDestroyed = ourIsDestroyed;
        String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", Boolean.valueOf(isTaskRoot),
                Boolean.valueOf(isBroughtToFront), Boolean.valueOf(ourIsDestroyed));
        // An alarm launch is recognized by the intent action alone; such launches skip the
        // task-root relaunch.
        boolean isAlarmTriggered = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(getIntent().getAction());

        // Not the task root: relaunch as a new task, unless started by an alarm
        if (!isTaskRoot) {
            if (!isAlarmTriggered) {
                // Set before finish() so that doCreateFragment returns null and doDestroy leaves
                // the shared destroyed flag alone.
                isRedirecting = true;
                Logger.log("MainActivity.doBeforeCreate(): + " + getIntent());
                Logger.log("MainActivity.doBeforeCreate(): finishing ... ");
                // try to grant read permission on the intent data
                Uri uri = getIntent().getData();
                if (uri != null) {
                    try {
                        // Grants read access on the data URI to this app's own package. A failure
                        // is logged and reported, and the relaunch still goes ahead.
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.logException(e);
                    }
                }
                // Finishes this instance and starts a copy of the intent with
                // Intent.FLAG_ACTIVITY_NEW_TASK and Intent.FLAG_ACTIVITY_CLEAR_TASK, so the new one
                // becomes the task root.
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentUtils.copy(getIntent(), intent);
                startActivity(intent);
                // Returning here skips clearing ourIsDestroyed and the screen-on setup below.
                return;
            }
        }

        // Reached by the task-root instance and by an alarm launch.
        ourIsDestroyed = false;

        // The wake lock taken here counts as held, so a later enterAlarmMode does not request it a
        // second time.
        if (isAlarmTriggered) {
            // this is alarm launch, keep screen awake.
            keepScreenOn();
        }
    }

    @Override
    protected void doDestroy() {
        Logger.info("MainActivity", "doDestroy: ourInstanceCounter=" + instanceCounter);
        instanceCounter--;
        // This instance's hold is released first, so the check below only fires when the lock is
        // still held after this release.
        if (wakeLock.isHeld()) {
            wakeLock.releaseWakeLock();
        }
        if (instanceCounter == 0) {
            if (wakeLock.isHeld()) {
                // Strict builds fail at once; other builds report the problem and continue.
                if (Flags.isStrict) {
                    throw new IllegalStateException("Wake lock NOT released");
                }
                else {
                    CrashReporter.logException(new IllegalStateException("Wake lock NOT released"));
                }
            }
        }
        isDestroyed = true;
        // An instance that only relaunched itself does not mark the shared state as destroyed.
        if (!isRedirecting) {
            ourIsDestroyed = true;
        }

        // Disposes any onboarding that is still running, so its listener does not outlive the
        // activity.
        disposeOnboarding();
    }

    public void keepScreenOn() {
        // These five flags are the ones releaseScreenOn clears; keep the two lists in step.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // The wake lock is requested in addition to the window flags; releaseScreenOn releases it.
        wakeLock.requestWakeLock();
    }

    public boolean isAlarmMode() {
        return alarmMode;
    }

    /**
     * A ringing alarm shows the window over the lock screen and keeps it on until exitAlarmMode.
     */
    public void enterAlarmMode() {
        alarmMode = true;
        // An alarm launch already keeps the screen on (doBeforeCreate): one hold, which exitAlarmMode frees.
        if (!wakeLock.isHeld()) {
            keepScreenOn();
        }
    }

    public void exitAlarmMode() {
        alarmMode = false;
        // Clears the flags and releases the wake lock even if the hold came from the alarm launch
        // rather than from enterAlarmMode.
        releaseScreenOn();
    }

    private void disposeOnboarding() {
        if (onboarding != null) {
            onboarding.dispose();
            onboarding = null;
        }
    }

    private BaseMainFragment getOwnFragment() {
        // After doDestroy it returns null instead of the fragment.
        if (isDestroyed) return null;
        // The cast expects a BaseMainFragment; callers check the fragment type before using the
        // result.
        return (BaseMainFragment) getFragment();
    }

    private void onOnboardingFinished(Boolean value) {
        // The Boolean result is ignored: MainFragment is shown whatever way onboarding ended.
        showMainFragment();
        disposeOnboarding();
    }

    private void showMainFragment() {
        showFragment(new MainFragment());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("MainActivity.onActivityResult(), requestCode=" + requestCode);
    }

    public LocationOnboardingController getOnboarding() {
        return onboarding;
    }

    @Override
    public void onBackPressed() {
        // Running onboarding gets the back press first, then MainFragment's own handler; a paused
        // activity finishes rather than taking the default back handling.
        if (onboarding != null && onboarding.onBackPressed()) {
            return;
        }
        if (getFragment() == null) {
            return;
        }
        if (getFragment() instanceof MainFragment && getOwnFragment().handleBackPressed()) {
            return;
        }
        if (paused) {
            finish();
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Listeners get the new configuration wrapped in an OrientationEvent.
        configEvents.dispatch(new OrientationEvent(newConfig));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Listeners get the key event together with its down time.
        KeyEventArgs e = new KeyEventArgs(event, event.getDownTime());
        keyEvents.dispatch(e);
        // Listeners cannot consume the key; the default handling always runs after dispatch.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The fragment must be a BaseMainFragment attached to an activity before the new intent is
        // handed to it.
        if (getFragment() != null && getFragment() instanceof BaseMainFragment && getOwnFragment().getActivity() != null) {
            getOwnFragment().handleIntent(intent);
        }
    }

    public void onPause() {
        super.onPause();
        // Set before dispatch, so listeners that call isPaused see true.
        paused = true;
        pauseEvents.dispatch(null);
        onStateChange.dispatch(null);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (getFragment() == null) return;
        if (getFragment() instanceof BaseMainFragment) {
            // The fragment refreshes after every resume, once the activity has finished resuming.
            getOwnFragment().refresh();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Requests started by the permission controller are answered there; all others go to the
        // default handling.
        if (permissionHelper.isOwnRequest(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log("MainActivity.onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes resume events fire once per pause, even if onResume runs again without a pause
        // between.
        if (!paused) return;
        paused = false;
        resumeEvents.dispatch(null);
        onStateChange.dispatch(null);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (getFragment() == null) return;
        if (getFragment() instanceof BaseMainFragment) {
            // Window focus is passed to the fragment as its visibility.
            getOwnFragment().onVisibilityChanged(hasFocus);
        }
    }

    public PermissionUiController getPermissionHelper() {
        return permissionHelper;
    }

    public boolean isWakeLockHeld() {
        return wakeLock.isHeld();
    }

    public boolean isPaused() {
        return paused;
    }

    public void releaseScreenOn() {
        Logger.log(this + ".releaseAlarmWakeLock()");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Released after the window flags are cleared, matching the order in keepScreenOn.
        wakeLock.releaseWakeLock();
    }
}
