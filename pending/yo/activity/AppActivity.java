package yo.activity;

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
    private final MainFragment mainFragment;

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
        onPreloadSignal.dispatch(null);
    }

    /**
     * The phone screen keeps its own window colors, whatever the GL color scheme.
     */
    @Override
    public void setColorScheme(int schemeId) {
    }
}
