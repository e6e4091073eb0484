/*
 * Shared screen logic for sky eraser fragments. It fetches photo data from the host activity and
 * shows progress either in the activity's progress view or in a fallback dialog. Saving goes
 * through a storage access check, a runtime permission or storage wizard, and an optional file
 * migration before the shared EraserViewModel is asked to save. registerCallbacks wires the view
 * model's saving signal and three callbacks: save errors become toasts, a finished save sets a
 * stored flag, and denied permission triggers a new save attempt. Transient hints fade in inside a
 * container the caller supplies and are hidden by a delayed task that acts only if no newer hint
 * has been shown since.
 */
package app.landscape.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import yo.valdero.callback.EraseHost;
import app.obrorio.debug.DebugLog;
import app.landscape.util.StatusBarHelper;
import valdero.viewmodel.EraserViewModel;
import lib.android.Platform;
import lib.android.ui.toast.DurationMapper;
import lib.android.util.PathUtils;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;
import yo.app.PageSwitcher;
import yo.app.R;
import yo.host.Host;
import yo.host.StoragePermissionWizard;
import yo.host.migration.LandscapeMoveTask;
import yo.host.ui.landscape.BackPressClickListener;
import yo.host.ui.landscape.organizer.CommenterLiveData;
import yo.host.ui.landscape.menu.action.ErrorMessage;
import yo.host.ui.landscape.menu.action.LandscapeUiState;
import yo.host.ui.landscape.storage.LandscapeMigrationController;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.Landscape2;
import yo.valdero.ui.view.ProgressView;
import yo.valdero.ui.view.TransientNotification;

/**
 * Base fragment for sky eraser screens. The host activity must be a ValdeRoActivity (cast in
 * onAttach) and should implement EraseHost for photo data. Subclasses supply the title and whether
 * a bitmap is required.
 */
public abstract class ValdeRoFragment extends Fragment {
    private static final String TAG = ValdeRoFragment.class.getCanonicalName();

    /**
     * Delayed task posted by showHintInternal. It carries the timestamp of the hint it belongs to
     * and hides the hint only if that hint is still the current one, so an earlier timer cannot
     * cut a later hint short.
     */
    private class HintHideTask implements Runnable {

        private long shownAt;

        @Override
        public void run() {
            // toastShownAt changes with every new hint and is reset to 0 by hideHint, so a
            // mismatch means this timer is stale. For example, hint A is shown at 1000 ms and hint
            // B at 1500 ms; A's timer sees 1500 != 1000 and does nothing.
            if (toastShownAt == shownAt && toastView != null) {
                hideHint();
            }
        }

        private HintHideTask(long shownAt) {
            this.shownAt = shownAt;
        }


    }

    /**
     * Fallback progress UI, used only when onAttach found no progress view. It is null whenever no
     * dialog is showing, and showProgressDialog relies on that to avoid opening a second one.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate and set to null in onDestroy. Its moved-file map is looked up by the
     * photo source id after a migration.
     */
    private LandscapeMigrationController migrationController;
    /**
     * Created in onCreate, so it posts to the main thread's looper. It defers photo delivery and
     * times hint hiding.
     */
    private Handler handler;
    /**
     * Time in ms at which the current hint was shown, or 0 when none is shown; HintHideTask
     * compares against it.
     */
    private long toastShownAt;

    /**
     * Notification view of the current hint; it is null once the hint has been hidden.
     */
    private View toastView;

    /**
     * True only when onCreate received a state bundle carrying the flag written by
     * onSaveInstanceState.
     */
    private boolean restored;

    protected final String logTag;

    /**
     * Every onActivityResult call is forwarded here. It is shared with saveHelper from
     * construction and disposed in onDestroy.
     */
    private PageSwitcher resultDispatcher;

    /**
     * saveHelper is final and built here, so it exists before any save path can run. It shares
     * resultDispatcher, which onActivityResult feeds.
     */
    public ValdeRoFragment(String logTag) {
        this.logTag = logTag;
        resultDispatcher = new PageSwitcher(11);
        saveHelper = new StoragePermissionWizard(this, resultDispatcher);
    }

    /**
     * Shows a dialog to notify that there is not enough memory
     * to continue editing.
     */
    public static void showNotEnoughMemoryDialog(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        String message = ErrorStrings.translate("Not enough memory.");
        message += "\n" + ErrorStrings.translate("Editing is not available.");
        builder.setMessage(message);
        // Because the dialog cannot be cancelled, the only way out is the OK button, whose handler
        // adds nothing beyond the default dismissal.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, id) -> {
        });
        builder.show();
    }

    /**
     * Persistent errors get a long toast and others a short one. The chosen Toast constant is
     * passed through DurationMapper before use.
     */
    private void showToast(ErrorMessage error) {
        int duration = DurationMapper.toToastLength(error.persistent ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        Toast.makeText(getActivity(), error.message, duration).show();
    }

    /**
     * Positive-button handler of the retry dialog; it starts the permission request again with the
     * same finishOnExit.
     */
    private void retryStoragePermission(boolean finishOnExit, DialogInterface dialog, int which) {
        requestStoragePermission(finishOnExit);
    }

    /**
     * After a migration, this points the current photo at its new location if the photo's source
     * id is among the moved files. Photos that were not moved keep their uri.
     */
    private void updatePhotoUriAfterMigration() {
        Landscape2 photoData = getPhotoData();
        Map<String, LandscapeMoveTask.MovedFile> migratedFiles = migrationController.getMigratedFiles();

        String photoId = photoData.getSource().getId();
        if (!migratedFiles.containsKey(photoId)) {
            return;
        }
        LandscapeMoveTask.MovedFile file = migratedFiles.get(photoId);
        Uri uri = file.target.getUri();
        DebugLog.debug(logTag, "updatePhotoDataUriAfterMigration: setting document path to %s", uri.toString());
        photoData.setUri(uri);
    }

    /**
     * Reached when the view model reports denied permission; it retries the save with finishOnExit
     * set to true.
     */
    private Unit onSaveLandscape() {
        saveLandscape(true);
        return null;
    }

    private Unit onLandscapeToast(ErrorMessage message) {
        showToast(message);
        return null;
    }

    /**
     * Only a successful save is acted on. The flag is stored in the activity's BooleanStore and on
     * this fragment, then onLandscapeReady runs; a false result changes nothing.
     */
    private Unit onLandscapeUpdated(Boolean ok) {
        if (ok) {
            getLandscapeActivity().putBoolean("param_landscape_updated",  true);
            setLandscapeUpdated(true);
            onLandscapeReady();
        }
        return null;
    }

    /**
     * These three callbacks are handed to the view model in registerCallbacks. Keeping them as
     * fields means the same instances are set on each registration.
     */
    private final Function0<Unit> saveCallback = new SaveCallbackForwarder(this);

    private final Function1<ErrorMessage, Unit> landscapeCallback = new LandscapeStateForwarder(this);

    private final Function1<Boolean, Unit> landscapeUpdateCallback = new LandscapeUpdateForwarder(this);

    /**
     * Obtained with activity scope, so fragments of the same activity share one instance and its
     * callback fields. Whichever fragment last calls registerCallbacks receives the save results.
     */
    private EraserViewModel viewModel;

    /**
     * Driven by progressObserver: true shows progress and false hides it.
     */
    private void onProgressChanged(Boolean value) {
        if (value) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Listens on viewModel.saving. It is removed when the fragment is hidden or destroyed and
     * added again by registerCallbacks.
     */
    private LibEventListener<Boolean> progressObserver = needsInput -> onProgressChanged(needsInput);
    /**
     * Live data through which the migration controller reports its state. It is observed with this
     * fragment as lifecycle owner.
     */
    private MutableLiveData<LandscapeUiState> landscapeState;

    /**
     * Read from the fragment arguments in onCreate; both are false when the arguments are absent.
     */
    private boolean saveOnExit;
    private boolean finishOnExit;
    /**
     * Set to true after a successful save.
     */
    private boolean landscapeUpdated;

    /**
     * Migration state drives the same progress UI as saving: an enabled state shows progress, and
     * any other state hides it.
     */
    private void onLandscapeState(LandscapeUiState state) {
        if (state.enabled) {
            showProgress();
        } else {
            hideProgress();
        }
    }
    /**
     * Runs once per migration because the listener is added with addOnce. It fixes the photo uri
     * before asking the view model to save.
     */
    private void onMigrationDone(boolean finishOnExit, Object result) {
        updatePhotoUriAfterMigration();
        finishWithViewModel(finishOnExit);
    }
    /**
     * Posted from onViewCreated, so photo data the host already holds is delivered after
     * onViewCreated has fully returned.
     */
    private void deferLoadPhotoData() {
        loadPhotoDataIfAvailable();
    }

    /**
     * Completion callback of the host's requestPhotoData.
     */
    private void onPhotoRequestFinished(Landscape2 photoData) {
        DebugLog.debug(logTag, "onRequestFinished");
        onPhotoDataLoaded(photoData);
    }

    /**
     * Called when storage permission request has finished.
     */
    private void onSaveResult(boolean finishOnExit, StoragePermissionWizard.Result result) {
        // Only an OK wizard result continues; any other result ends the save without a message.
        saveLandscapeIfNeeded(result == StoragePermissionWizard.Result.OK, finishOnExit);
    }

    /**
     * Denied permission opens the retry dialog instead of saving, while a grant goes straight to
     * the view-model save.
     */
    private void onStoragePermissionResult(boolean finishOnExit, boolean isGranted) {
        if (!isGranted) {
            showRetryDialog(finishOnExit);
            return;
        }

        finishWithViewModel(finishOnExit);
    }

    /**
     * Does nothing when the host has no photo data.
     */
    private void loadPhotoDataIfAvailable() {
        Landscape2 photoData = getPhotoData();
        if (photoData != null) {
            onPhotoDataLoaded(photoData);
        }
    }

    /**
     * Migration runs before saving when files still need moving. The listener is added for one
     * dispatch only, so repeated saves do not stack listeners on the signal.
     */
    private void saveLandscapeIfNeeded(boolean allowed, boolean finishOnExit) {
        if (!allowed) {
            return;
        }
        // When nothing needs moving, the save happens at once; otherwise it waits for the
        // migration signal.
        if (!LandscapeMoveTask.needsMigration(getActivity())) {
            finishWithViewModel(finishOnExit);
            return;
        }
        migrationController.migrationSignal.addOnce(value -> onMigrationDone(finishOnExit, value));
        // Started after the listener is attached, so even a completion that fires right away is
        // seen.
        migrationController.startMigration();
    }

    /**
     * Saves directly when landscape storage is already accessible. Otherwise it runs the storage
     * wizard in save mode and continues in onSaveResult.
     */
    private void saveLandscape(boolean finishOnExit) {
        boolean hasPermission = Host.getInstance().getModel().getLandscapeStorage().isStorageAccessible();
        if (hasPermission) {
            finishWithViewModel(finishOnExit);
            return;
        }
        // This value lives in a field because the wizard listener is registered only once and
        // reads it. Each call overwrites it, so the latest call's value is the one used.
        saveResultFinishOnExit = finishOnExit;
        // Prevents a second listener on repeated saves; a duplicate would run onSaveResult twice
        // for each wizard result.
        if (!saveResultListenerAdded) {
            saveHelper.finishSignal.add(result -> onSaveResult(saveResultFinishOnExit, result));
            saveResultListenerAdded = true;
        }
        saveHelper.start(StoragePermissionWizard.Mode.SAVE_LANDSCAPE);
    }

    /**
     * All save paths end here. The view model performs the save and reports back through the
     * callbacks set in registerCallbacks.
     */
    private void finishWithViewModel(boolean finishOnExit) {
        EraserViewModel viewModel = this.viewModel;
        viewModel.saveLandscape();
    }

    /**
     * The result reaches onStoragePermissionResult in one of two ways: at once when the permission
     * is already held or the API level is below 23, or later through onRequestPermissionsResult.
     */
    private void requestStoragePermission(boolean finishOnExit) {
        requestPermission((granted) -> onStoragePermissionResult(finishOnExit, granted),
                "android.permission.WRITE_EXTERNAL_STORAGE", 11);
    }

    /**
     * Needs an R.id.toolbar in the view and an AppCompatActivity host. Navigation clicks go to
     * BackPressClickListener, and setHasOptionsMenu makes onCreateOptionsMenu run.
     */
    private void setupToolbar() {
        View contentView = getView();
        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackPressClickListener(getActivity()));
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);
    }

    /**
     * Hides progress view created with showProgress/showProgressView
     */
    protected void hideProgressView() {
        if (progressView == null) {
            return;
        }
        // The progress view is handled as a FrameLayout here and in the other progress-view
        // methods.
        FrameLayout frameLayout = (FrameLayout) progressView;
        frameLayout.setVisibility(View.GONE);
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    /**
     * Prefers the activity's progress view; the dialog is used only when onAttach found none.
     */
    protected void showProgress() {
        DebugLog.debug(logTag, "showProgress");
        if (progressView != null) {
            showProgressView();
            return;
        }
        showProgressDialog();
    }

    /**
     * Returns false when there is no progress view, so a setup that only uses the dialog never
     * blocks back presses.
     */
    protected boolean isProgressViewVisible() {
        FrameLayout frameLayout = (FrameLayout) progressView;
        if (frameLayout == null) {
            return false;
        }
        return frameLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when detached or when a dialog is already showing, so repeated calls keep a
     * single dialog. The dialog cannot be cancelled and stays until dismissProgressDialog.
     */
    protected void showProgressDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(ErrorStrings.translate("Please wait..."));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public boolean getRestored() {
        return this.restored;
    }

    /**
     * Makes the view visible and resets it to an indeterminate bar with the translated wait text.
     * It needs progress_bar and progress_text children.
     */
    protected void showProgressView() {
        FrameLayout frameLayout = (FrameLayout) progressView;
        if (frameLayout == null) {
            return;
        }
        frameLayout.setVisibility(View.VISIBLE);
        ProgressBar progressBar = frameLayout.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        TextView textView = frameLayout.findViewById(R.id.progress_text);
        CharSequence text = ErrorStrings.translate("Please wait...");
        textView.setText(text);
    }

    /**
     * Skips without error when detached or when the activity has no support action bar. It runs on
     * start and when the fragment is shown again.
     */
    protected void updateActionBarTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getSupportActionBar() == null) {
            return;
        }
        CharSequence title = getTitle();
        activity.getSupportActionBar().setTitle(title);
    }

    /**
     * Called from onCreate and whenever the fragment is shown again. Assigning the three
     * view-model callbacks replaces those of any other fragment sharing the view model, so the
     * visible fragment takes over save results.
     */
    protected void registerCallbacks() {
        this.viewModel.saving.add(progressObserver);
        EraserViewModel viewModel = this.viewModel;
        viewModel.onSaveError = landscapeCallback;
        viewModel.onSaveFinished = landscapeUpdateCallback;
        viewModel.onPermissionDenied = saveCallback;
    }

    /**
     * Hook that runs after a successful save; the base version only hides progress.
     */
    protected void onLandscapeReady() {
        hideProgress();
    }

    /**
     * Subclass hook for delivered photo data; the base version ends the progress shown by
     * requestPhotoData.
     */
    public void onPhotoDataLoaded(Landscape2 photoData) {
        DebugLog.debug(logTag, "onPhotoDataLoaded");
        hideProgress();
    }

    /**
     * Has effect only in subclasses that report full screen. It passes the immersive flag with no
     * inversion.
     */
    public void updateStatusBar(boolean isImmersive) {
        if (isFullScreen()) {
            boolean invert = false;
            Activity activity = getActivity();
            Window window = activity.getWindow();
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            StatusBarHelper.update(activity, decorView, isImmersive, invert);
        }
    }

    /**
     * Receives true when the permission is held or granted, and false when it is denied or the
     * request delivered no results.
     */
    public interface PermissionCallback {
        void onResult(boolean isGranted);
    }

    /**
     * A request waiting for onRequestPermissionsResult, which matches it by permission name and
     * request code.
     */
    private class PermissionRequest {
        private PermissionCallback callback;
        private int requestCode;
        private final String permission;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so the callback runs at once with
     * true; the same happens when the permission is already held. Otherwise only one request is
     * kept pending, and a new call replaces an earlier unanswered one.
     */
    @TargetApi(value = 23)
    public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
            return;
        }
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        pendingPermission = new PermissionRequest(requestCode, callback, permission);
        String[] permissions = new String[] {permission};
        requestPermissions(permissions, requestCode);
    }

    /**
     * Hook called from onDestroyView before progress is hidden; the base version only logs.
     */
    protected void recycleResources() {
        DebugLog.info(logTag, "recycle");
    }

    /**
     * Null when no permission request is waiting.
     */
    private PermissionRequest pendingPermission;

    /**
     * Asks for the photo at index 0.
     */
    public final void requestInitialPhotoData() {
        requestPhotoData(0);
    }

    /**
     * Shows progress, then asks the host for the photo at the given index. requiresBitmap decides
     * whether a bitmap is needed, and progress ends once the result reaches onPhotoDataLoaded.
     */
    public void requestPhotoData(int index) {
        DebugLog.debug(logTag, "requestPhotoData");
        showProgress();
        getDataHolder().requestPhotoData(index, requiresBitmap(), photoData -> onPhotoRequestFinished(photoData));
    }

    /**
     * Cancel only closes the dialog, which drops the save. Retry requests the permission again
     * with the same finishOnExit.
     */
    public void showRetryDialog(boolean finishOnExit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = ErrorStrings.translate(ErrorStrings.translate("New landscape"));
        String message = ErrorStrings.translate("YoWindow requires a permission to store the landscape before using it.");
        builder.setMessage(message).setCancelable(true).setTitle(title).setNegativeButton(ErrorStrings.translate("Cancel"), (dialog, which) -> {
        }).setPositiveButton(ErrorStrings.translate("Retry"), (dialog, which) -> retryStoragePermission(finishOnExit, dialog, which));

        builder.create().show();
    }

    /**
     * Null until onCreate has run.
     */
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * True when the host has nothing usable: no data, empty data, or data without a photo.
     * onViewCreated uses this to choose between requesting data and reusing what the host holds.
     */
    protected boolean requiresPhotoData() {
        Landscape2 photoData = getPhotoData();
        if (photoData == null) {
            return true;
        }
        if (photoData.isEmpty()) {
            return true;
        }
        if (photoData.photo == null) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The storage wizard shares this dispatcher, so results of activities it starts come back
        // through here.
        resultDispatcher.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The progress view is taken from the host activity. A host that is not a ValdeRoActivity
     * throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        ValdeRoActivity valdeRoActivity = (ValdeRoActivity) activity;
        this.progressView = valdeRoActivity.getProgressView();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        DebugLog.info(logTag, "onCreate: state=%s", state);

        // set viewmodel
        FragmentActivity activity = getActivity();
        // Activity scope keeps the instance across configuration changes and shares it with other
        // fragments of the same activity.
        viewModel = ViewModelProviders.of(activity).get(EraserViewModel.class);
        registerCallbacks();
        handler = new Handler();

        // Missing arguments leave both flags false.
        Bundle args = this.getArguments();
        if (args != null) {
            saveOnExit = args.getBoolean("arg_save_on_exit", false);
            finishOnExit = args.getBoolean("arg_finish_on_exit", false);
        }

        // restored is true only when the saved state carries the flag set by onSaveInstanceState;
        // a fresh start leaves it false.
        boolean restored = false;
        if (state != null && state.getBoolean("extra_restored", false)) {
            restored = true;
        }
        this.restored = restored;

        this.landscapeState = new CommenterLiveData<>();
        this.landscapeState.observe(this, (onState) -> onLandscapeState(onState));

        // The controller is given the live data observed above, so its state changes reach
        // onLandscapeState.
        migrationController = new LandscapeMigrationController();
        migrationController.setViewState(landscapeState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onDestroy() {
        DebugLog.info(logTag, "onDestroy");
        resultDispatcher.dispose();
        migrationController.cancelMigration();
        migrationController = null;

        viewModel.saving.remove(progressObserver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.info(logTag, "onDestroyView");
        recycleResources();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        DebugLog.info(logTag, "onHiddenChanged: hidden=%s", hidden);

        super.onHiddenChanged(hidden);

        if (hidden) {
            viewModel.saving.remove(this.progressObserver);
        } else {
            this.registerCallbacks();
            this.updateActionBarTitle();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignored unless a request is pending and the delivered permissions include its
        // permission. The pending request is cleared only when the request code also matches, so
        // results for other codes leave it waiting.
        if (pendingPermission == null) {
            return;
        }
        boolean flag = PathUtils.contains(permissions, pendingPermission.permission);
        if (!flag) {
            return;
        }
        if (pendingPermission.requestCode == requestCode) {
            // an interrupted request delivers no results
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingPermission.callback.onResult(granted);
            pendingPermission = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.debug(logTag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        DebugLog.info(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(state);
        state.putBoolean("extra_restored", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.debug(logTag, "onStart");
        updateActionBarTitle();
    }

    @Override
    public void onStop() {
        DebugLog.debug(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean requiresPhotoData = requiresPhotoData();
        DebugLog.debug(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
        if (requiresPhotoData) {
            requestInitialPhotoData();
        } else {
            handler.post(() -> deferLoadPhotoData());
        }
        Activity activity = getActivity();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The status bar is set from isFullScreen here; later calls to updateStatusBar can change
        // the immersive state.
        boolean fullScreen = isFullScreen();
        boolean invert = false;
        StatusBarHelper.update(activity, decorView, fullScreen, invert);
        setupToolbar();
    }

    /**
     * Subclasses override this to opt into full-screen status bar handling.
     */
    protected boolean isFullScreen() {
        return false;
    }

    /**
     * Passed with every photo data request; it is true unless a subclass overrides it.
     */
    public boolean requiresBitmap() {
        return true;
    }

    /**
     * Returns null when the fragment is detached or the activity does not implement BooleanStore.
     */
    public BooleanStore getLandscapeActivity() {
        Activity activity = getActivity();
        BooleanStore captureActivity = null;
        if (activity instanceof BooleanStore) {
            captureActivity = (BooleanStore)getActivity();
        }
        return captureActivity;
    }

    /**
     * With Platform.scopedStorage set, no runtime write permission is requested and the save goes
     * through the storage access check. Otherwise the write permission is requested first, and a
     * grant leads straight to the save.
     */
    protected void saveLandscapeOrRequestPermission(boolean finishOnExit) {
        if (Platform.scopedStorage) {
            saveLandscape(finishOnExit);
            return;
        }
        requestStoragePermission(finishOnExit);
    }
    /**
     * Returns null when the fragment is detached or the activity does not implement EraseHost.
     */
    protected Landscape2 getPhotoData() {
        Landscape2 photoData = null;
        Activity activity = getActivity();
        if (activity != null && activity instanceof EraseHost) {
            EraseHost dataHolder = (EraseHost) activity;
            photoData = dataHolder.getPhotoData();
        }
        return photoData;
    }
    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) getActivity();
    }

    /**
     * Unlike getPhotoData, this requires the host: a non-null activity that is not an EraseHost
     * fails with a ClassCastException naming its class.
     */
    public synchronized EraseHost getDataHolder() {
        Activity activity = getActivity();
        try {
            return (EraseHost) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement ValdeRoDataHolder");
        }
    }

    protected void setLandscapeUpdated(boolean landscapeUpdated) {
        this.landscapeUpdated = landscapeUpdated;
    }

    protected abstract String getTitle();

    protected EraserViewModel getViewModel() {
        return this.viewModel;
    }

    /**
     * Returns true only while the progress view is visible. Otherwise it returns false, after
     * first cancelling any running sky inference.
     */
    public boolean onBackPressed() {
        EraserViewModel localViewModel;
        boolean progressViewVisible = this.isProgressViewVisible();
        if (progressViewVisible) {
            return true;
        }
        boolean inferenceRunning = this.viewModel.isSkyInferenceRunning();
        if (inferenceRunning) {
            localViewModel = this.viewModel;
            localViewModel.cancelSkyInference();
            return false;
        }
        return false;
    }

    protected boolean getFinishOnExit() {
        return this.finishOnExit;
    }

    public boolean getLandscapeUpdated() {
        return this.landscapeUpdated;
    }

    protected boolean getSaveOnExit() {
        return this.saveOnExit;
    }

    /**
     * toastShownAt is reset first, so any pending HintHideTask becomes stale. The view fades out
     * over 500 ms and becomes invisible at the end, while toastView is cleared at once so a new
     * hint can start during the fade.
     */
    protected void hideHint() {
        this.toastShownAt = 0L;
        if (this.toastView != null) {
            DebugLog.info(logTag, "hideToast");
            final View animationView = this.toastView;
            Context context = animationView.getContext();
            int res = R.anim.fade_out;
            Animation fadeOut = AnimationUtils.loadAnimation(context, res);
            long duration = 500L;
            fadeOut.setDuration(duration);
            Interpolator interpolator = new LinearInterpolator();
            fadeOut.setInterpolator(interpolator);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 4 is View.INVISIBLE, so the view keeps its layout space.
                        animationView.setVisibility(4);
                    }
                });
            animationView.startAnimation(fadeOut);
            this.toastView = null;
        }
    }

    /**
     * Animated hint with no timer: a duration of -1 is not positive, so the hint stays until
     * hideHint runs or a newer hint replaces it.
     */
    protected void showHint(ViewGroup transientView, String message) {
        boolean instantShow = false;
        long duration = -1;
        this.showHintInternal(transientView, message, instantShow, duration);
    }

    /**
     * Both forms of progress are hidden, since either one could be showing. Dismissing the dialog
     * does nothing when none exists.
     */
    protected void hideProgress() {
        DebugLog.debug(logTag, "hideProgress");
        if (progressView != null) {
            hideProgressView();
        }
        dismissProgressDialog();
    }

    /**
     * Animated hint that is hidden after duration ms; for example, 3000 posts a HintHideTask 3 s
     * later. A value of 0 or less keeps the hint up.
     */
    protected void showHintWithDuration(ViewGroup transientView, String message, long duration) {
        boolean instantShow = false;
        this.showHintInternal(transientView, message, instantShow, duration);
    }

    /**
     * Clearing the field lets showProgressDialog create a new dialog next time.
     */
    protected void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.cancel();
        progressDialog = null;
    }

    /**
     * Replaces any current hint, then reuses the container's first child as the notification view,
     * inflating one when the container is empty; the view needs a message child. The shown time
     * serves as the hint's identity for the hide timer.
     */
    protected void showHintInternal(ViewGroup transientView, String message, boolean instant, long durationMS) {
        DebugLog.info(logTag, "showHint: message=%s", message);
        if (toastView != null) {
            hideHint();
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        TransientNotification notificationView = null;
        // The view is inflated with attachToRoot false and added by hand, so later calls find it
        // as child 0.
        if (transientView.getChildCount() == 0) {
            LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            notificationView = (TransientNotification)layoutInflater.inflate(R.layout.view_transient_notification, transientView, false);
            transientView.addView(notificationView);
        } else {
            notificationView = (TransientNotification)transientView.getChildAt(0);
        }
        TextView messageView = notificationView.findViewById(R.id.message);
        messageView.setText(message);
        // Taken after any previous hint was hidden, which zeroed toastShownAt, so this new value
        // marks this hint.
        final long shownAt = System.currentTimeMillis();
        toastShownAt = shownAt;
        Animation showAnimation = AnimationUtils.loadAnimation(notificationView.getContext(), R.anim.fade_in);
        showAnimation.setDuration(500L);
        Interpolator interpolator = new LinearInterpolator();
        showAnimation.setInterpolator(interpolator);
        final TransientNotification finalNotificationView = notificationView;
        final boolean instantShow = instant;
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // The instant flag only chooses how the notification's own display begins; the 500
                // ms fade-in runs either way.
                if (instantShow) {
                    finalNotificationView.showInstantly();
                } else {
                    finalNotificationView.showAnimated();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finalNotificationView.setVisibility(View.VISIBLE);
            }
        });

        notificationView.startAnimation(showAnimation);
        // Stored so that hideHint and the next hint can find this view.
        toastView = notificationView;
        // Durations that are not positive post no timer.
        if (durationMS > 0L) {
            handler.postDelayed(new HintHideTask(shownAt), durationMS);
        }
    }

    /**
     * Set in onAttach from the host; when it is null, the dialog is used instead.
     */
    private ProgressView progressView;
    private final StoragePermissionWizard saveHelper;
    /**
     * Becomes true once the wizard's finish listener is added and is never reset, so that listener
     * lasts for the fragment's lifetime.
     */
    private boolean saveResultListenerAdded;
    private boolean saveResultFinishOnExit;

    /**
     * Entry point for SaveCallbackForwarder; it runs the save with finishOnExit set to true.
     */
    public Unit onSaveCallback() {
        onSaveLandscape();
        return null;
    }

    /**
     * Entry point for LandscapeStateForwarder; it shows the error as a toast.
     */
    public Unit onLandscapeStateChanged(ErrorMessage bundle) {
        onLandscapeToast(bundle);
        return null;
    }

    /**
     * Entry point for LandscapeUpdateForwarder; only a true value changes state.
     */
    public Unit onLandscapeUpdateChanged(Boolean updated) {
        onLandscapeUpdated(updated);
        return null;
    }
}
