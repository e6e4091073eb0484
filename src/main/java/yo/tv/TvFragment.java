/*
 * Runs the TV landscape app: onCreateView builds a TvApp, wires its landscape, location and
 * preload signals, and attaches it to the layout, while the lifecycle callbacks forward to it
 * until onDestroy disposes it. Once the landscape signal arrives, keys from the GL surface view
 * are copied and posted to the app's thread controller. There dispatchKey gives the stage first
 * pick and otherwise turns keys into swipes or back handling. Work bound for the Android queue or
 * the app thread is posted as task objects that call back through the public Callback methods.
 */
package yo.tv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;

import lib.android.AndroidApp;
import lib.android.DeviceProfile;
import rs.lib.mp.Logger;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.event.EventDispatcher;
import lib.android.json.JsonUtil;
import app.ui.button.FocusManager;
import yo.app.hud.HudSwipeController;
import lib.android.util.PathUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.time.Moment;
import rs.lib.mp.ui.manager.UiSubscription;

import yo.activity.ActivityInput;
import yo.activity.BackStackController;
import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.app.landscape.LandscapeViewManager;
import yo.app.hud.LandscapeScreen;
import yo.app.hud.UiController;
import yo.host.Host;
import yo.host.nav.UnlockNavigator;
import yo.host.settings.DebugConfig;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.SoundPrefs;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.tv.hud.TvHudController;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;

public class TvFragment extends Fragment {
    /**
     * Dispatched once after an orientation change, when the view's width has actually changed.
     */
    public EventDispatcher layoutChanged = new EventDispatcher<>();
    /**
     * True after onPause until onResume; it forces the sound volume to 0, and onCreate can seed it
     * from a hosting MainActivity's paused state.
     */
    private boolean wasPaused;
    private TvApp app;
    private BackStackController organizer;
    private boolean exitPending;
    /**
     * Set at the start of onDestroy and never cleared; queued tasks and callbacks check it so they
     * do nothing on a torn-down fragment.
     */
    private boolean destroyRequested;
    /**
     * Last orientation seen by onConfigurationChanged; it starts at 0, so the first call with a
     * defined orientation counts as a change.
     */
    private int orientation;
    private View splashView;
    /**
     * Listeners are kept in fields so onDestroy can remove the same instances it added.
     */
    private LibEventListener stageReadyListener = (LibEventListener<LibEvent>) e -> onStageReady(e);
    private LibEventListener volumeListener = (LibEventListener<LibEvent>) e -> onVolumeEvent(e);
    private LibEventListener inputListener = (LibEventListener<LibEvent>) e -> onInputEnabled(e);
    /**
     * Gate for dispatchKey: keys are dropped until startStage sets this.
     */
    private boolean stageStarted = false;
    private LibEventListener screenListener = (LibEventListener<LibEvent>) e -> onScreenReady(e);
    private UiSubscription uiListener;

    private Unit subscribeUi() {
        uiListener = app
                .getView()
                .getStage()
                .getUiManager()
                .getSubscription();
        uiListener.getEvents().add(screenListener);
        return null;
    }

    private Unit exitActivity() {
        if (destroyRequested) return null;
        getActivity().onBackPressed();
        return null;
    }

    private Unit goToLanding() {
        getRootFragment().showLanding();
        return null;
    }

    private PermissionUiController permissionRequester;

    private void onStageReady(LibEvent e) {
        setupInput();
    }

    private void onVolumeEvent(LibEvent e) {
        onVolumeChanged();
    }

    private void onInputEnabled(LibEvent e) {
        enableInput();
    }

    private Unit returnToLanding() {
        getRootFragment().showLanding();
        return null;
    }

    private void onScreenReady(LibEvent e) {
        AndroidApp.getInstance().events.post(new ScreenReadyTask(this));
    }

    private void handleActivityResult(int requestCode, Intent data, int resultCode) {
        // 2 is the landscape selection request
        if (requestCode == 2) {
            applySelectedLandscape(data);
            // Refresh only when the app reports a nonzero native window count, pairing with the
            // hideScreen call made before the organizer was launched.
            if (app.getNativeWindowCounter() != 0) refreshScreen();
            // A result code of 12 additionally opens the settings page through UnlockNavigator.
            if (resultCode == 12) {
                UnlockNavigator.openSettings(getActivity());
            }
        }
    }

    /**
     * A failed native library load and any other load error lead to different error pages, each
     * also logged as a crash report.
     */
    private void showLoadError() {
        if (AndroidApp.nativeLoadFailed) {
            UnlockNavigator.openErrorPage(getActivity(), "tv-rslib");
            CrashReporter.logException(new RuntimeException("TV, Rslib load error reported"));
        } else {
            UnlockNavigator.openErrorPage(getActivity(), "tv-res");
            CrashReporter.logException(new RuntimeException("TV, Resource NOT found dialog shown"));
        }
    }

    private Unit openLocation(String id) {
        if (app.isDisposingFlag()) return null;
        app.openLandscapeTask(id, false);
        return null;
    }

    /**
     * Selects the location only when its id differs from the current one, so opening the location
     * already shown does nothing.
     */
    private Unit openLocationIfChanged(String id) {
        if (destroyRequested) return null;
        String homeId = app.getModel().getLocation().getId();
        if (PathUtils.equalsSafe(homeId, id)) return null;
        app.atomicSelectLocation(id, false);
        return null;
    }

    private Unit setExitPending() {
        exitPending = true;
        return null;
    }

    private void handleViewIntent(Intent intent) {
        String data = intent.getDataString();
        if (PathUtils.equalsSafe(data, "error")) {
            return;
        }

        String id = null;
        try {
            // The data string is parsed as JSON and the location id is read from geoname_id. A
            // parse failure is logged and leaves id null, so nothing is opened.
            id = JsonUtil.getString(new JSONObject(data), "geoname_id");
        } catch (JSONException e) {
            Logger.error(e);
        }

        if (id == null) {
            return;
        }
        app.getThreadController().post(new OpenLocationTask(this, id));
    }

    /**
     * Gives the stage UI manager's focus manager focus, then posts the rest of screen preparation
     * to the Android event queue; the cast requires the subscription to be a FocusManager.
     */
    private void prepareScreen() {
        if (destroyRequested) return;
        LandscapeViewManager manager = app.getView();
        TvHudController hud = (TvHudController) manager.screen;
        FocusManager focusManager = (FocusManager) manager.getStage().getUiManager().getSubscription();
        focusManager.requestFocus();
        AndroidApp.getInstance().events.post(new PrepareScreenTask(this));
    }

    private void onVolumeChanged() {
        updateVolume();
    }

    /**
     * Runs on the landscape signal: hides the splash, routes the GL view's keys into keyListener,
     * posts input setup to the app thread, then prepares the screen.
     */
    private void setupInput() {
        splashView.setVisibility(View.GONE);
        GLSurfaceView view = app.getView().renderer;
        view.setOnKeyListener(keyListener);
        app.getThreadController().post(new SetupInputTask(this));
        prepareScreen();
    }

    /**
     * stageStarted is set before the role check, so keys are accepted even when role 2 skips the
     * focus setup below.
     */
    private void startStage() {
        if (destroyRequested) return;
        stageStarted = true;
        if (app.getRole() == 2) return;
        TvHudController hud = (TvHudController) app.getView().screen;
        // Runs on the GL thread (stageStarted is read there by the key handler).
        app.getThreadController().checkThread();
        // Home locations start with the UI controller active and focused; other locations focus
        // the forecast panel view.
        if (app.getModel().getLocation().isHome()) {
            UiController controller = hud.getUiController();
            controller.activate();
            controller.setFocused(true);
        } else {
            hud.getForecastPanelController().getView().setFocused(true);
        }
    }

    /**
     * Back leaves through BackKeyTask only when the moment is live or forceBackExit is set; with a
     * non-live moment it refreshes the location store instead.
     */
    private void handleBackKey() {
        Moment m = app.getModel().getMomentModel().moment;
        if (Flags.forceBackExit || m.isLive()) {
            AndroidApp.getInstance().events.post(new BackKeyTask(this));
        } else {
            app.getLocationStore().refresh();
        }
    }

    /**
     * Runs on the app thread for each posted key event; without a stage, or before startStage,
     * nothing happens.
     */
    private void dispatchKey(KeyEvent event, long when) {
        int code = event.getKeyCode();
        AndroidYoStage stage = app.getView().getStage();
        if (stage == null) {
            return;
        }
        if (!stageStarted) {
            return;
        }
        // While the swipe sits at its edge, only key-down events act and the stage never sees the
        // key. Back goes to handleBackKey, left posts SwipeLeftTask, and any other key calls
        // swipe(0).
        if (isSwipeAtEdge()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (code == KeyEvent.KEYCODE_BACK) {
                    handleBackKey();
                } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) AndroidApp.getInstance().events.post(new SwipeLeftTask(this));
                else app.getView().screen.getHud().getSwipeController().swipe(0);
            }
            return;
        }
        if (stage.onKeyEvent(event, when)) {
            return;
        }

        // Key-downs the stage left unconsumed: select-type keys (center, A, enter, right thumb)
        // call swipe(1), and back goes to handleBackKey.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER ||
                    code == KeyEvent.KEYCODE_BUTTON_A ||
                    code == KeyEvent.KEYCODE_ENTER ||
                    code == KeyEvent.KEYCODE_BUTTON_THUMBR) {

                app.getView().screen.getHud().getSwipeController().swipe(1);
            } else if (code == KeyEvent.KEYCODE_BACK) {
                handleBackKey();
            }
        }
    }

    /**
     * A missing screen is treated as a fatal error, not as a false result.
     */
    private boolean isSwipeAtEdge() {
        LandscapeScreen screen = app.getView().screen;
        if (screen == null) {
            throw new RuntimeException(
                    "screen is null, most likely preload is not over yet, " +
                            "listen to it, myIsStartedInGlThread="+ stageStarted +
                            ", myIsDestroyRequested="+destroyRequested
            );
        }
        HudSwipeController swipe = screen.getHud().getSwipeController();
        int direction = swipe.getDirection();
        float offset = swipe.getOffset();
        // && binds before ||, so the edge is direction 1 at offset 0, or any negative offset. For
        // example, direction 1 with offset 0 gives true, offset -0.4 gives true in any direction,
        // and direction 1 with offset 0.3 gives false.
        return direction == 1 && offset == 0 || offset < 0;
    }

    private Unit startStageCallback() {
        startStage();
        return null;
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        private Unit forwardKey(KeyEvent event, long millis) {
            dispatchKey(event, millis);
            return null;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The event is copied so the posted task holds its own object after this callback
            // returns; the time is wall-clock, taken here rather than on the app thread.
            final KeyEvent copy = new KeyEvent(event);
            long millis = System.currentTimeMillis();
            app.getThreadController().post(new KeyEventTask(this::onKeyWithTime, copy, millis));
            // Left and back are reported as consumed so the view system does not also move focus
            // or go back. The real handling happens later on the app thread, so this answer cannot
            // depend on it.
            boolean handled = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_BACK;
            return handled;
        }

        public Unit onKeyWithTime(KeyEvent event, long when) {
            forwardKey(event, when);
            return null;
        }
    };

    /**
     * These public Callback methods let posted task objects reach the private actions; each
     * returns null as its Unit value.
     */
    public Unit startStageCallbackPublic() {
        startStageCallback();
        return null;
    }

    public Unit subscribeUiCallback() {
        subscribeUi();
        return null;
    }

    public Unit exitActivityCallback() {
        exitActivity();
        return null;
    }

    public Unit goToLandingCallback() {
        goToLanding();
        return null;
    }

    public Unit returnToLandingCallback() {
        returnToLanding();
        return null;
    }

    public Unit openLocationCallback(String id) {
        openLocation(id);
        return null;
    }

    public Unit openLocationIfChangedCallback(String id) {
        openLocationIfChanged(id);
        return null;
    }

    public Unit setExitPendingCallback() {
        setExitPending();
        return null;
    }

    /**
     * Reports the native window as closed to the app; counterpart of hideScreen.
     */
    public void refreshScreen() {
        app.onNativeWindowClosed();
    }

    /**
     * Pops one entry from the organizer's back stack and returns whether it did, so calling this
     * changes the back stack.
     */
    public boolean isOrganizerActive() {
        if (this.organizer.popBackStack()) {
            return true;
        }
        return false;
    }

    /**
     * Both organizer launchers call this right before starting their activity.
     */
    public void hideScreen() {
        app.beforeNativeWindowOpenDefault();
    }

    /**
     * Missing data or a missing selectedLandscapeId extra leaves everything unchanged.
     */
    void applySelectedLandscape(Intent data) {
        if (data == null) return;
        String id = data.getStringExtra("selectedLandscapeId");
        if (id == null) return;
        // The stored landscape selection is always cleared; it is stored again only when the id
        // starts with the prefix checked below.
        HostPrefs.clearLandscapeSelection();
        if (id.indexOf("com.yowindow.") == 0) {
            HostPrefs.setSelectedLandscape(id);
        }

        Location2 location = getScreen().getModel().getLocation();
        LocationManager locationManager = location.locationManager;
        LocationInfo info = LocationInfoCollection.requireInfo(locationManager.resolveId(location.getLocationId()));
        // An automatic location stores the landscape on the geo location info, any other on the
        // resolved location info. Both paths then apply the info and the manager.
        if (location.isAuto()) {
            locationManager.getGeoLocationInfo().setLandscape(id);
        } else {
        	info.setLandscapeId(id);
        }
        info.apply();
        locationManager.notifyChanged();
        locationManager.apply();
        // The app-side switch to the new landscape is posted to the thread controller after the
        // model changes are applied.
        app.getThreadController().post(new ApplySelectedLandscapeTask(this, id));
    }

    /**
     * Request code 2 matches the check in handleActivityResult; the extras open the organizer in
     * selection mode with opening and camera disabled.
     */
    public void openLandscapeOrganizer(String landscapeId) {
        Intent intent = new Intent(getActivity(), TvLandscapeOrganizerActivity.class);
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        hideScreen();
        startActivityForResult(intent, 2);
    }

    public void openLandscapeOrganizerLegacy(String landscapeId) {
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        hideScreen();
        startActivityForResult(intent, 2);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermission(PermissionCallback callback) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionRequester.requestPermission(2, permissions, callback);
    }

    public void updateVolume() {
        float volume = SoundPrefs.getVolume();
        // Stored volume is scaled to a fifth, so 0.5 becomes 0.1, and it is forced to 0 while
        // paused.
        volume *= 0.2f;
        if(wasPaused) volume = 0;
        app.getSoundManager().setVolume(volume);
    }

    /**
     * Runs on the preload signal: makes the GL view focusable so it can take key focus, then posts
     * Landscape2 to the app thread unless the edition check below diverts to the unlock page.
     */
    public void enableInput() {
        if (destroyRequested) return;
        GLSurfaceView view = app.getView().renderer;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // In the UNLIMITED edition, unless skipFreeAppCheck is set, having the named package
        // installed opens the unlock page and stops input setup.
        if (DebugConfig.edition == DebugConfig.Edition.UNLIMITED && !Flags.skipFreeAppCheck && LocationSettingsNavigator.isAppInstalled(getActivity(), "yo.app.free")) {
            UnlockNavigator.openUnlock(getActivity());
            return;
        }
        app.getThreadController().post(new Landscape2(this));
        if (Flags.skipFreeAppCheck) {
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Runnable runnable = () -> handleActivityResult(requestCode, data, resultCode);
        // Results can arrive before startup finishes; in that case the handler waits for the next
        // preload signal and runs once.
        if (app.isStartedUpFlag()) {
            runnable.run();
            return;
        }
        app.onPreloadSignal.addOnce(e -> runnable.run());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int newOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if (orientation != newOrientation) {
            orientation = newOrientation;
            final View view = getView();
            ViewTreeObserver vto = view.getViewTreeObserver();
            // Width is captured at change time, and the listener ignores layout passes until the
            // width differs. For example, a width still at 1920 keeps it waiting, while 1080 makes
            // it remove itself and dispatch layoutChanged once.
            final int width = view.getWidth();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int w = view.getWidth();
                    if (w == width) {
                        return;
                    }
                    ViewTreeObserver obs = view.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    layoutChanged.dispatch();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the TV flag here too, for hosts other than TvActivity.
        DeviceProfile.setTv(true);
        FragmentActivity activity = getActivity();
        permissionRequester = new PermissionUiController(this);
        // When hosted by MainActivity rather than TvActivity, wasPaused starts from that
        // activity's paused state, so the first onResume resumes the app.
        if (!(activity instanceof TvActivity)) {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                wasPaused = mainActivity.isPaused();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        View view = inflater.inflate(R.layout.tv_fragment, container, false);

        // On a native load failure or error, only the view is returned and app stays null; the
        // null checks in onDestroy, onPause, onResume, onStart and onStop then skip their work.
        if (AndroidApp.nativeLoadFailed || AndroidApp.nativeLoadError != null) {
            Host.getInstance().startLoad(() -> showLoadError());
            return view;
        }

        splashView = view.findViewById(R.id.splash_view);
        FrameLayout mainContent = (FrameLayout) view.findViewById(R.id.main_content);

        ActivityInput activityInput = new ActivityInput();
        try {
            // A bad intent only shows a toast; startup continues with whatever activityInput
            // holds.
            activityInput.parse(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(getActivity(), ErrorStrings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }

        app = new TvApp(this);
        app.setRootView(container);
        app.activityInput = activityInput;
        app.setRole(3);
        // Listeners are added before app.onCreate and attachView, so signals fired during them
        // reach this fragment.
        app.onLandscapeSignal.add(stageReadyListener);
        app.onLocationChangedSignal.add(volumeListener);
        app.onPreloadSignal.add(inputListener);
        app.onCreate();
        app.attachView(mainContent);

        organizer = new BackStackController(app, getRootFragment());
        String id = activityInput.locationId;
        if (id != null) {
            organizer.changeRootLocation(id);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before any early return, so queued tasks see it even when app was never created.
        destroyRequested = true;
        if (app == null) return;
        permissionRequester.dispose();
        permissionRequester = null;
        app.onLandscapeSignal.remove(stageReadyListener);
        app.onLocationChangedSignal.remove(volumeListener);
        app.onPreloadSignal.remove(inputListener);
        LandscapeViewManager manager = app.getView();
        if (manager == null) return;
        GLSurfaceView view = manager.renderer;
        if (view != null) view.setOnKeyListener(null);

        if (uiListener != null) {
            uiListener.getListeners().remove(screenListener);
            uiListener = null;
        }
        // The organizer is released before app.dispose, then app is nulled so later lifecycle
        // calls return early.
        organizer.release();
        app.dispose();
        app = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("TvActivity.onPause()");
        // Volume is recomputed only once preloading is over; with wasPaused set it becomes 0.
        if (destroyRequested || app == null) return;
        wasPaused = true;
        app.pause();
        if (app.isPreloadingFlag()) return;
        updateVolume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("TvActivity.onResume()");
        if (destroyRequested || app == null) return;
        // Resume runs only after a matching pause, or after onCreate copied a paused MainActivity
        // state.
        if (!wasPaused) return;
        wasPaused = false;
        app.resume();
        if (app.isPreloadingFlag()) return;
        updateVolume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (app == null) return;
        app.onStart();
        Logger.info("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (app == null) return;
        app.onStop();
        Logger.info("TvActivity.onStop()");
    }

    public App getScreen() {
        return app;
    }

    public BackStackController getOrganizer() {
        return organizer;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String[] requestedPermissions, PermissionCallback callback) {
        permissionRequester.requestPermission(2, requestedPermissions, callback);
    }

    /**
     * The parent fragment must be a TvRootFragment; the cast throws otherwise.
     */
    public TvRootFragment getRootFragment() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        TvRootFragment fragment = (TvRootFragment) getParentFragment();
        return fragment;
    }

    public void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) handleViewIntent(intent);
    }

}
