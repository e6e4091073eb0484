package yo.valdero.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import app.landscape.preview.BlurFragment;
import app.landscape.preview.BooleanStore;
import app.landscape.preview.CropFragment;
import app.landscape.preview.EraserChoiceFragment;
import app.landscape.preview.HorizonLevelFragment;
import app.landscape.preview.PropertiesFragment;
import app.landscape.preview.RotateFragment;
import app.landscape.preview.SkyEditorFragment;
import app.landscape.preview.ValdeRoFragment;
import kotlin.Unit;
import app.obrorio.thumbnail.LandscapeInfoReader;
import rs.lib.mp.Logger;
import valdero.viewmodel.ControlMode;
import valdero.viewmodel.EraserViewModel;
import yo.app.R;
import yo.host.prefs.ValdeRoPrefs;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.valdero.callback.EraseHost;
import yo.valdero.core.Landscape2;
import yo.valdero.core.io.ContentStreamOpener;
import yo.valdero.ui.view.ProgressView;

/**
 * The photo landscape editor's activity. ACTION_OPEN_NEW_PHOTO makes a new landscape from the
 * picture at the intent's data; ACTION_OPEN_LANDSCAPE edits the saved landscape at the data
 * (EXTRA_SCREEN names the screen to start on). It holds the photo data for the editor's screens,
 * loads its bitmaps on request, collects the result flags and answers RESULT_OK with the
 * landscape's id as data. The screens are ValdeRoFragments, one a ControlMode, switched as the
 * shared EraserViewModel asks; a new photo starts on ROTATE, a saved landscape on the requested
 * screen (SKY_EDITOR when none), which then saves on back and finishes when done.
 */
public class ValdeRoActivity extends AppCompatActivity implements EraseHost, BooleanStore {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO";
    public static final String ACTION_OPEN_LANDSCAPE = "yo.valdero.activity.ACTION_OPEN_LANDSCAPE";
    public static final String EXTRA_SCREEN = "EXTRA_SCREEN";
    private static final String TAG = "ValdeRoActivity";

    private Landscape2 photoData;
    private ProgressView progressView;
    private PhotoLoadTask photoLoadTask;
    private final Bundle resultExtras = new Bundle();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EraserViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valdero_activity);
        this.progressView = findViewById(R.id.valdero_progress_view);
        if (savedInstanceState != null) {
            this.photoData = savedInstanceState.getParcelable("extra_photo_data");
            Bundle extras = savedInstanceState.getBundle("extra_result");
            if (extras != null) {
                this.resultExtras.putAll(extras);
            }
        }
        if (this.photoData == null) {
            this.photoData = createPhotoData(getIntent());
        }
        if (this.photoData == null) {
            Logger.logError(TAG, "onCreate: nothing to edit, intent=" + getIntent());
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        initViewModel();
        if (savedInstanceState == null) {
            showScreen(getFirstScreen(), false);
        }
    }

    /**
     * The view model outlives a configuration change and keeps the photo data the screens edit.
     */
    private void initViewModel() {
        EraserViewModel model = ViewModelProviders.of(this).get(EraserViewModel.class);
        this.viewModel = model;
        if (model.getPhotoData() == null) {
            model.setPhotoData(this.photoData);
        }
        Bundle extras = getIntent().getExtras();
        model.onViewCreated(extras != null ? extras : new Bundle());
        model.setScreenListener(screen -> {
            showScreen(screen, true);
            return Unit.INSTANCE;
        });
        model.getScreen().observe(screen -> {
            if (screen != null) {
                showScreen(screen, true);
            }
            return Unit.INSTANCE;
        });
        model.setOnBack(() -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return Unit.INSTANCE;
        });
        // Skipping the sky leaves the photo as it is: only its frame is left to choose.
        model.setOnSkip(() -> {
            showScreen(ControlMode.CROP, true);
            return Unit.INSTANCE;
        });
        model.setOnFinish(() -> {
            finishWithResult();
            return Unit.INSTANCE;
        });
        // Back to an earlier screen: the model's screen follows, so moving forward again
        // from it changes the value and is seen.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.valdero_fragment_container);
            if (current == null) {
                return;
            }
            for (ControlMode mode : ControlMode.values()) {
                if (mode.getId().equals(current.getTag())) {
                    model.getScreen().setValue(mode);
                }
            }
        });
    }

    private ControlMode getFirstScreen() {
        if (ACTION_OPEN_NEW_PHOTO.equals(getIntent().getAction())) {
            return ControlMode.ROTATE;
        }
        String id = getRequestedScreen();
        for (ControlMode mode : ControlMode.values()) {
            if (mode.getId().equals(id)) {
                return mode;
            }
        }
        return ControlMode.SKY_EDITOR;
    }

    private static ValdeRoFragment createScreen(ControlMode screen) {
        switch (screen) {
            case ROTATE:
                return new RotateFragment();
            case ERASER_CHOICE:
                return new EraserChoiceFragment();
            case SKY_EDITOR:
                return new SkyEditorFragment();
            case HORIZON_LEVEL:
                return new HorizonLevelFragment();
            case CROP:
                return new CropFragment();
            case OUTLINE:
                return new BlurFragment();
            default:
                return new PropertiesFragment();
        }
    }

    /**
     * Shows the fragment of a screen unless it is already shown. Later screens go on the back
     * stack, so back returns to the screen before. The first screen of a saved landscape saves
     * on back and finishes the editor once saved.
     */
    private void showScreen(ControlMode screen, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.valdero_fragment_container);
        if (current != null && screen.getId().equals(current.getTag())) {
            return;
        }
        ValdeRoFragment fragment = createScreen(screen);
        Bundle args = new Bundle();
        boolean singleScreen = !addToBackStack && ACTION_OPEN_LANDSCAPE.equals(getIntent().getAction());
        args.putBoolean("arg_save_on_exit", singleScreen);
        args.putBoolean("arg_finish_on_exit", singleScreen);
        fragment.setArguments(args);
        if (fm.isStateSaved()) {
            return;
        }
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction()
                .replace(R.id.valdero_fragment_container, fragment, screen.getId());
        if (addToBackStack && current != null) {
            transaction.addToBackStack(screen.getId());
        }
        transaction.commit();
    }

    /**
     * The shown screen may keep back for itself (a running save or detection); otherwise back
     * returns to the screen before, and from the first screen leaves the editor without a result.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.valdero_fragment_container);
        if (current instanceof ValdeRoFragment && ((ValdeRoFragment) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * A new photo gets a "#new" picture landscape; a saved landscape is read from its archive.
     * Null when the intent names nothing that can be opened.
     */
    private Landscape2 createPhotoData(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        if (ACTION_OPEN_LANDSCAPE.equals(intent.getAction())) {
            LandscapeInfoReader reader = new LandscapeInfoReader();
            LandscapeInfo info = "content".equals(uri.getScheme())
                    ? reader.read(new ContentStreamOpener(this), uri)
                    : reader.load(uri.toString());
            if (info == null) {
                return null;
            }
            return new Landscape2(info, null);
        }
        LandscapeInfo info = new LandscapeInfo("#new");
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setType("picture");
        info.setManifest(manifest);
        Landscape2 data = new Landscape2(info, null);
        data.photoUri = uri;
        return data;
    }

    /**
     * The screen a launch asked for (a ControlMode id), or null for the editor's first screen.
     */
    public String getRequestedScreen() {
        return getIntent().getStringExtra(EXTRA_SCREEN);
    }

    public ProgressView getProgressView() {
        return this.progressView;
    }

    /**
     * Editor funnel events are sent only while a new landscape is being made.
     */
    public boolean isAnalyticsEnabled() {
        return ACTION_OPEN_NEW_PHOTO.equals(getIntent().getAction());
    }

    /**
     * The view model's data once it has some: an undo or a fresh copy replaces it there.
     */
    @Override
    public Landscape2 getPhotoData() {
        if (this.viewModel != null && this.viewModel.getPhotoData() != null) {
            return this.viewModel.getPhotoData();
        }
        return this.photoData;
    }

    public void setPhotoData(Landscape2 photoData) {
        this.photoData = photoData;
        if (this.viewModel != null) {
            this.viewModel.setPhotoData(photoData);
        }
    }

    /**
     * Data whose bitmaps are loaded (or not wanted) is delivered on the next loop pass; otherwise
     * the photo is decoded first, sampled to the screen width. A request replaces a running one.
     */
    @Override
    public void requestPhotoData(int index, boolean requiresBitmap, PhotoDataCallback callback) {
        Landscape2 data = getPhotoData();
        if (!requiresBitmap || data.photo != null) {
            handler.post(() -> callback.onPhotoData(data));
            return;
        }
        if (this.photoLoadTask != null) {
            this.photoLoadTask.onFinishSignal.removeAll();
            this.photoLoadTask.cancel();
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        PhotoLoadTask task = new PhotoLoadTask(data, width, false);
        this.photoLoadTask = task;
        task.onFinishSignal.add(e -> {
            this.photoLoadTask = null;
            if (!task.isSuccess()) {
                Logger.logError(TAG, "requestPhotoData: " + task.getError());
            }
            callback.onPhotoData(task.getResult());
        });
        task.start();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        this.resultExtras.putBoolean(key, value);
    }

    /**
     * RESULT_OK with the landscape's id as data, the flags put so far (a saved change also as
     * "extra_has_changes", as the organizer's edit requests read it) and the editor's prefs under
     * "extra_params"; then finishes.
     */
    public void finishWithResult() {
        Intent data = new Intent();
        data.setData(Uri.parse(getPhotoData().getSource().getId()));
        data.putExtras(this.resultExtras);
        data.putExtra("extra_has_changes", this.resultExtras.getBoolean("param_landscape_updated"));
        Bundle params = new ValdeRoPrefs().toBundle();
        if (params != null) {
            data.putExtra("extra_params", params);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model writes the photo data (kept as a backup unless the editor is closing).
        if (this.viewModel != null) {
            this.viewModel.saveState(outState, !isFinishing());
        } else {
            outState.putParcelable("extra_photo_data", getPhotoData());
        }
        outState.putBundle("extra_result", this.resultExtras);
    }

    @Override
    protected void onDestroy() {
        if (this.photoLoadTask != null) {
            this.photoLoadTask.onFinishSignal.removeAll();
            this.photoLoadTask.cancel();
            this.photoLoadTask = null;
        }
        // A save still running when the editor closes finishes on its own and then frees the data.
        if (isFinishing() && this.viewModel != null && this.viewModel.isSaving()) {
            this.viewModel.detachSaveTask();
        }
        super.onDestroy();
    }
}
