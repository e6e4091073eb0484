package yo.tv;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.App;
import yo.app.PermissionResultCallback;

/**
 * The TV App, hosted by TvFragment: permission requests go to the fragment, and onPreloadSignal
 * fires once the first landscape is ready.
 */
public class TvApp extends App {
    public EventFlow onPreloadSignal = new EventFlow<>();
    private final TvFragment tvFragment;

    public TvApp(TvFragment fragment) {
        super(fragment.getActivity(), ErrorStrings.getLocale());
        this.tvFragment = fragment;
        this.hostFragment = fragment;
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionResultCallback responseHandler) {
        tvFragment.requestPermissions(permissions, responseHandler);
    }

    @Override
    public void requestPermission(PermissionResultCallback responseHandler) {
        tvFragment.requestStoragePermission(responseHandler);
    }

    @Override
    protected void onLandscapeReady() {
        // Called on the GL thread; the fragment's listeners touch its views on the main thread.
        lib.android.AndroidApp.getInstance().mainThreadController.post(() -> { onPreloadSignal.dispatch(null); return kotlin.Unit.INSTANCE; });
    }

    /**
     * The TV screen has no window colors to follow the GL color scheme.
     */
    @Override
    public void setColorScheme(int schemeId) {
    }
}
