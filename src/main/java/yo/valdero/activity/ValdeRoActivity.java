package yo.valdero.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.landscape.preview.BooleanStore;
import app.obrorio.thumbnail.LandscapeInfoReader;
import rs.lib.mp.Logger;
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
 * landscape's id as data.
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
        }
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

    @Override
    public Landscape2 getPhotoData() {
        return this.photoData;
    }

    public void setPhotoData(Landscape2 photoData) {
        this.photoData = photoData;
    }

    /**
     * Data whose bitmaps are loaded (or not wanted) is delivered on the next loop pass; otherwise
     * the photo is decoded first, sampled to the screen width. A request replaces a running one.
     */
    @Override
    public void requestPhotoData(int index, boolean requiresBitmap, PhotoDataCallback callback) {
        Landscape2 data = this.photoData;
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
     * RESULT_OK with the landscape's id as data, the flags put so far and the editor's prefs under
     * "extra_params"; then finishes.
     */
    public void finishWithResult() {
        Intent data = new Intent();
        data.setData(Uri.parse(this.photoData.getSource().getId()));
        data.putExtras(this.resultExtras);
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
        outState.putParcelable("extra_photo_data", this.photoData);
        outState.putBundle("extra_result", this.resultExtras);
    }

    @Override
    protected void onDestroy() {
        if (this.photoLoadTask != null) {
            this.photoLoadTask.onFinishSignal.removeAll();
            this.photoLoadTask.cancel();
            this.photoLoadTask = null;
        }
        super.onDestroy();
    }
}
