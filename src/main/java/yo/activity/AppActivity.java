package yo.activity;

import kotlin.Unit;

import lib.android.AndroidApp;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.App;
import yo.app.PermissionResultCallback;

/**
 * The phone App, hosted by MainFragment: permission requests go to the fragment, and
 * onPreloadSignal fires once the first landscape is ready.
 */
public class AppActivity extends App {
    public EventFlow onPreloadSignal = new EventFlow<>();
    /**
     * The location change signal under the name MainFragment listens to.
     */
    public EventFlow onLocationSignal = onLocationChangedSignal;
    private final MainFragment mainFragment;
    private final FeatureController featureController = new FeatureController();
    private final MenuController menuController = new MenuController();
    private final PopupController popupController = new PopupController();
    private boolean uiEnabled = true;

    public AppActivity(MainFragment fragment) {
        super(fragment.getActivity(), ErrorStrings.getLocale());
        this.mainFragment = fragment;
        this.hostFragment = fragment;
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionResultCallback responseHandler) {
        mainFragment.requestStoragePermissions(permissions, responseHandler);
    }

    @Override
    public void requestPermission(PermissionResultCallback responseHandler) {
        mainFragment.requestWritePermission(responseHandler);
    }

    @Override
    protected void onLandscapeReady() {
        // Called on the GL thread; the fragment's listeners run on the main thread.
        lib.android.AndroidApp.getInstance().mainThreadController.post(() -> { onPreloadSignal.dispatch(null); return kotlin.Unit.INSTANCE; });
    }

    /**
     * The phone screen keeps its own window colors, whatever the GL color scheme.
     */
    @Override
    public void setColorScheme(int schemeId) {
    }

    public FeatureController getFeatureController() {
        return featureController;
    }

    public MenuController getMenuController() {
        return menuController;
    }

    /**
     * The menu key on TV opens the same menu.
     */
    public MenuController getTvController() {
        return menuController;
    }

    public PopupController getPopupController() {
        return popupController;
    }

    /**
     * The activity was paused or resumed. App follows the fragment's own onPause/onResume and
     * onStart/onStop, so nothing more is needed here.
     */
    public void onActivityStateChange() {
    }

    /**
     * The activity is paused with no other page open; App.pause() has already run from onPause.
     */
    public void onApplicationPause() {
    }

    public void onApplicationPaused() {
    }

    /**
     * A modal window over the app (the weather report dialog) takes the input while it is open.
     */
    public void setUiEnabled(boolean enabled) {
        uiEnabled = enabled;
        applyUiInput();
    }

    /**
     * Called with false once the modal window is gone: the HUD takes input again.
     */
    public void setUiVisible(boolean modalVisible) {
        uiEnabled = !modalVisible;
        applyUiInput();
    }

    private void applyUiInput() {
        if (!isSurfaceReady()) {
            return;
        }
        boolean enabled = uiEnabled;
        getThreadController().post(() -> {
            if (getView() != null && getView().screen != null) {
                getView().screen.setInteractive(enabled);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Opens the overflow menu on the main thread (the menu key is handled on the GL thread).
     */
    public final class MenuController {
        public void open() {
            AndroidApp.getInstance().mainThreadController.post(() -> {
                OverflowMenuController controller = mainFragment.getOverflowMenuController();
                if (controller != null) {
                    controller.open();
                }
                return Unit.INSTANCE;
            });
        }

        public void openMenu() {
            open();
        }
    }

    /**
     * Popups over the GL screen that back closes first. The phone screen shows its popups as
     * Android windows, which take back themselves, so there is never one to close here.
     */
    public static final class PopupController {
        public boolean closeTop() {
            return false;
        }
    }
}
