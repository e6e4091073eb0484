/*
 * Drives a debug menu that stages preset scenes and saves PNG screenshots for each city entry in
 * CityCatalog. A menu choice is posted to the host thread controller and routed by handleCommand:
 * a number applies a preset (clock, moment, weather assets, location name and landscape), and
 * other values reset the context, toggle play or start the shots process. The shots process walks
 * listIndex over the cities. For each city it applies the locale, loads the landscape, waits for
 * the wait screen and any season load, captures a frame and saves it, then advances. Steps hop
 * between host.getThreadController() and AndroidApp's mainThreadController through post or run
 * calls.
 */
package yo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import app.landscape.region.LandscapeUrls;
import app.calendar.HolidayVisibility;
import landscape.sky.classic.SkyModel;
import n.e.host.MenuAdapter;
import app.waitscreen.WaitScreenController;

import lib.android.AndroidApp;
import lib.android.DeviceConfig;
import rs.lib.mp.Logger;

import rs.lib.android.bitmap.BitmapUtils;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.file.FileUtils;
import rs.lib.mp.layout.box.Box;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;

import yo.app.landscape.LandscapeViewManager;
import yo.app.hud.LandscapeScreen;
import yo.host.settings.DebugConfig;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;

public class ScreenshotController {
    /**
     * Built on the first applyPreset call; list positions 0 to 12 are the numeric menu values.
     */
    private ArrayList<Preset> presets;
    private final App host;
    /**
     * Stays -1 until a preset is applied, and startShotsProcess does nothing while it is -1. It
     * also selects the name and code slot and the number in the shot file name.
     */
    private int presetIndex = -1;
    private boolean pendingFlag = false;
    /**
     * Set by enableSkyOverride so that clearCachedGate knows a sun point must be cleared.
     */
    private boolean skyOverridden = false;
    /**
     * The play state saved when the menu opens and reapplied when it is dismissed.
     */
    private boolean isPlaying = false;
    /**
     * Position in CityCatalog.getCities() for the current shot.
     */
    private int listIndex = 0;
    /**
     * Guards runNextShot against starting a second shot before the current one is saved, cancelled
     * or refused.
     */
    private boolean shotInProgress = false;
    /**
     * Lets advanceShotIndex chain on to the next city; it is cleared after the last city.
     */
    private boolean shotsProcessActive = false;
    private AlertDialog progressDialog;
    private AlertDialog selectionDialog;
    private boolean captureAborted;
    /**
     * A path relative to the export folder, stored before the permission request so
     * saveScreenshotFile can read it later.
     */
    private String screenshotPath;
    private DialogInterface.OnCancelListener cancelListener = dialogInterface -> {
    };

    public ScreenshotController(App app) {
        this.host = app;
    }

    Unit applyPlayState() {
        LandscapeViewManager lvm = host.getView();
        lvm.screen.getLandscape().setPlay(Boolean.valueOf(isPlaying));
        return null;
    }

    /**
     * Renders one frame by calling the renderer directly, then reads a stage-sized bitmap from
     * 0,0. The captureAborted flag is checked between steps, and a null result leads to
     * cancelShot.
     */
    private Bitmap captureBitmap() {
        LandscapeViewManager v = host.getView();
        if (this.captureAborted) {
            return null;
        }
        v.getRenderer().onDrawFrame(null);
        if (this.captureAborted) {
            return null;
        }
        Stage stage = v.getStage();
        Bitmap bitmap = BitmapUtils.createBitmap(0, 0, stage.getWidth(), stage.getHeight());
        if (this.captureAborted) {
            return null;
        }
        // Marks the bitmap as opaque before it is encoded.
        bitmap.setHasAlpha(false);
        return bitmap;
    }

    private Unit captureFrameOnce() {
        sendCapturedFrame();
        return null;
    }

    /**
     * Clears the guard but leaves listIndex unchanged, so a running shots process does not go on
     * to the next city.
     */
    private Unit cancelShot() {
        this.shotInProgress = false;
        Toast.makeText(host.getFragment().getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
        this.progressDialog.hide();
        return null;
    }

    Unit dispatchCommand(String command) {
        handleCommand(command);
        return null;
    }

    private Unit advanceAndContinue() {
        advanceShotIndex();
        return null;
    }

    /**
     * Builds the full path from the public Downloads folder, DebugConfig's folder name and
     * screenshotPath. For example, a screenshotPath of "store_shots/de/p1.png" gives the folder
     * ".../store_shots/de", which mkdirs creates along with any missing parent folders.
     */
    Unit saveScreenshotFile(Bitmap bitmap) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                + DebugConfig.getFolderName() + "/" + this.screenshotPath;
        int slashIndex = path.lastIndexOf("/");
        if (slashIndex == -1) {
            throw new RuntimeException("Unexpected path, \"/\" missing");
        }
        String folderPath = path.substring(0, slashIndex);
        File folder = new File(folderPath);
        folder.mkdirs();
        try {
            Logger.debug("exportBitmap(), path=" + path);
            writeBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, path);
        } catch (Exception e) {
            Logger.error("file save error...\n" + e);
        }
        // The bitmap is recycled after writing and must not be used again.
        bitmap.recycle();
        this.progressDialog.hide();
        // Advancing is posted back to the host thread controller, where runNextShot can start the
        // next city.
        this.host.getThreadController().post(() -> advanceAndContinue());

        return null;
    }

    Unit showSkippedToast() {
        Toast.makeText(host.getFragment().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Records whether the landscape was playing before pausing it, so that applyPlayState can
     * restore that state on dismissal.
     */
    Unit stopPlaybackOnce() {
        LandscapeViewManager v = host.getView();
        Landscape playControl = v.screen.getLandscape();
        this.isPlaying = playControl.isPlay();
        if (playControl.isPlay()) {
            playControl.setPlay(Boolean.valueOf(false));
        }
        return null;
    }

    private void onDialogDismissed(DialogInterface dialog) {
        this.host.getThreadController().post(() -> applyPlayState());
    }

    @SuppressLint({"NewApi"})
    public void showCommandList() {
        // Posted on every open, so the play state is saved each time the menu appears.
        this.host.getThreadController().post(() -> stopPlaybackOnce());
        // The dialog is built once and reused, so its items reflect HolidayVisibility.forceVisible
        // at the first open.
        if (this.selectionDialog == null) {
            View view = ((LayoutInflater) this.host.getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_list_layout, null);
            ArrayList<MenuAdapter.MenuItem> items = new ArrayList<>();
            // Only the labels of values "0" and "1" change here; buildPresets swaps the first two
            // presets on the same flag.
            if (HolidayVisibility.forceVisible) {
                items.add(new MenuAdapter.MenuItem("New Year, night", "0"));
                items.add(new MenuAdapter.MenuItem("New Year, day", "1"));
            } else {
                items.add(new MenuAdapter.MenuItem("Village, Current, Summer, day", "0"));
                items.add(new MenuAdapter.MenuItem("Village, Summer, night", "1"));
            }
            // Values go unchanged to handleCommand. The numeric values are preset indexes, listed
            // out of numeric order (10 to 12 come before 2).
            items.add(new MenuAdapter.MenuItem("Village, Autumn, rain", "10"));
            items.add(new MenuAdapter.MenuItem("Village, New Year, night", "11"));
            items.add(new MenuAdapter.MenuItem("Town, New Year night", "12"));
            items.add(new MenuAdapter.MenuItem("Airport, Summer, night", "2"));
            items.add(new MenuAdapter.MenuItem("Seaside, nice weather", "3"));
            items.add(new MenuAdapter.MenuItem("Oriental, Winter", "4"));
            items.add(new MenuAdapter.MenuItem("Town, Rain", "5"));
            items.add(new MenuAdapter.MenuItem("Americana, Winter", "6"));
            items.add(new MenuAdapter.MenuItem("Valley, Autumn", "7"));
            items.add(new MenuAdapter.MenuItem("Photo, fair", "8"));
            items.add(new MenuAdapter.MenuItem("Station", "9"));
            items.add(new MenuAdapter.MenuItem("Reset landscape context", "resetLandscapeContext"));
            items.add(new MenuAdapter.MenuItem("Play/Pause", "pause"));
            items.add(new MenuAdapter.MenuItem("Start shots process", "shotsProcess"));
            ListView list = (ListView) view.findViewById(R.id.list);
            list.setAdapter(new MenuAdapter(this.host.getFragment().getActivity(), R.layout.simple_list_item, R.id.simple_list_item, items.toArray(new MenuAdapter.MenuItem[items.size()])));
            list.setOnItemClickListener((parent, itemView, position, id) -> {
                onItemClick(list, parent, itemView, position, id);
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getFragment().getActivity());
            builder.setView(view);
            builder.setOnDismissListener((dialogInterface) -> {
                onDialogDismissed(dialogInterface);
            });
            this.selectionDialog = builder.create();
        }
        this.selectionDialog.show();
    }

    private void onItemClick(ListView list, AdapterView<?> adapterView, View view, int position, long id) {
        // The value is read from the adapter item and handled later on the host thread controller.
        String value = ((MenuAdapter.MenuItem) list.getAdapter().getItem(position)).value;
        this.host.getThreadController().post(() -> dispatchCommand(value));
    }

    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getFragment().getActivity());
        builder.setMessage(ErrorStrings.localize("Please wait...")).setCancelable(true).setTitle("Taking screenshot");
        builder.setOnCancelListener(this.cancelListener);
        this.progressDialog = builder.create();
        this.progressDialog.show();
    }

    Unit startScreenshotFlow(String path) {
        requestPermissionAndShoot(path);
        return null;
    }

    /**
     * Places the sun at 0.58 of getWidth2() and at 200 vector-scaled units above getHeight(). For
     * example, a vector scale of 1.5 lifts it 300 units above that height.
     */
    public void enableSkyOverride() {
        this.skyOverridden = true;

        Landscape landscape = this.host.getView().screen.getLandscape();
        SkyModel sm = landscape.getView().getSkyModel();
        sm.setSunPoint(new PointF(sm.getWidth2() * 0.58f, sm.getHeight() - (landscape.getView().getVectorScale() * 200.0f)));
        sm.invalidate();
        sm.validate();
    }

    /**
     * A null id skips loading and goes straight to runAfterSeasonLoad. The photo id is replaced by
     * a web URL built from the current city's code slot for presetIndex. For example, the German
     * entry at preset 8 uses "266", and an empty slot uses "640".
     */
    private void loadResourceThenRun(String resourceId, Runnable onReady) {
        if (resourceId != null) {
            if ("photo_lansdcape".equals(resourceId)) {
                CityCatalog.CityEntry city = CityCatalog.getCities().get(this.listIndex);
                String code = city.codes[this.presetIndex];
                if (code == null) {
                    code = "640";
                }
                resourceId = LandscapeUrls.getLandscapeWebUrl(code);
            }
            Task2 task = this.host.openLandscapeTask(resourceId, true);
            // When no task is returned, nothing waits and the flow continues to
            // runAfterSeasonLoad.
            if (task != null) {
                // addOnce keeps a later finish signal from running onReady a second time.
                task.onFinishSignal.addOnce((e) -> {
                    onSignalReceived(onReady, e);
                });
                return;
            }
        }
        runAfterSeasonLoad(onReady);
    }

    /**
     * After the landscape task finishes, this also waits for a running wait screen to signal its
     * finish before the season check.
     */
    private void onSignalReceived(Runnable runnable, LibEvent e) {
        ((TaskEvent) e).dispose();
        WaitScreenController waitScreenController = this.host.getView().getWaitScreenController();
        if (waitScreenController.isRunning()) {
            waitScreenController.finishSignal.addOnce(o -> {
                onLoaded(runnable, o);
            });
        } else {
            runAfterSeasonLoad(runnable);
        }
    }

    private void onLoaded(Runnable runnable, Object o) {
        runAfterSeasonLoad(runnable);
    }

    /**
     * Applies the city's locale, then on the main thread sets the location name, then starts the
     * landscape load for the current preset.
     */
    private void applyCityAndRun(int index, Runnable onReady) {
        App hostViewController = this.host;
        MomentModel momentModel = hostViewController.getModel().getMomentModel();
        Location2 location = momentModel.location;
        CityCatalog.CityEntry city = CityCatalog.getCities().get(index);
        CityCatalog.applyCityLocale(city);

        Preset preset = this.presets.get(this.presetIndex);
        if (this.presetIndex != -1) {
            AndroidApp.getInstance().mainThreadController.run(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Preset 1 reuses name slot 0. For example, the German entry gets "München"
                    // for both preset 0 and preset 1.
                    int index = ScreenshotController.this.presetIndex == 1 ? 0 : ScreenshotController.this.presetIndex;
                    LocationInfo info = location.getInfo();
                    String name = city.names[index];
                    // If the slot is empty, the preset's cityName is used. That is null for
                    // presets 0, 1, 10 and 11, so the name is set to null.
                    if (name == null) {
                        name = preset.cityName;
                    }
                    info.setName(name);
                    LocationInfoCollection infoCollection = LocationInfoCollection.INSTANCE;
                    infoCollection.invalidate();
                    infoCollection.apply();
                    return null;
                }
            });
        }
        loadResourceThenRun(preset.locationId, onReady);
    }

    /**
     * The file name is built from the preset number (presetIndex + 1), the device type and the
     * holiday flag. For example, presetIndex 0 on a tablet with holidays forced, at listIndex 0,
     * gives "store_shots/de/t1_ny.png".
     */
    private void requestStoreShot() {
        int shotNumber = this.presetIndex + 1;
        String path = "store_shots/" + CityCatalog.getCities().get(this.listIndex).localeCode;
        // "p" marks a phone and "t" a tablet; a TV uses "tv" even if it also reports as a tablet.
        String folder = DeviceConfig.isTablet ? "t" : "p";
        if (DeviceConfig.isTv) {
            folder = "tv";
        }
        String shotPath = path + "/" + folder + shotNumber + (HolidayVisibility.forceVisible ? "_ny" : "") + ".png";
        AndroidApp.getInstance().mainThreadController.post(() -> startScreenshotFlow(shotPath));
    }

    /**
     * The progress dialog is shown first; the frame capture is then posted to the host thread
     * controller.
     */
    private void showProgressAndCapture() {
        showProgressDialog();
        this.host.getThreadController().post(() -> captureFrameOnce());
    }

    /**
     * Waits for any season load to finish, so the shot does not show a season change partway
     * through. The listener removes itself so it fires only
     * once.
     */
    private void runAfterSeasonLoad(Runnable runnable) {
        LandscapeViewManager v = host.getView();
        Landscape landscape = v.screen.getLandscape();
        if (landscape.isSeasonLoading()) {
            landscape.onSeasonLoadFinish.add(new LibEventListener<LibEvent>() {
                @Override
                public void onEvent(LibEvent event) {
                    landscape.onSeasonLoadFinish.remove(this);
                    ScreenshotController.this.setupAndRun(runnable);
                }
            });
        } else {
            setupAndRun(runnable);
        }
    }

    private void setupAndRun(final Runnable runnable) {
        final Landscape landscape = host.getView().screen.getLandscape();
        // Passes presetIndex as text, for example "8", along with a callback that runs after
        // setupScreenshot.
        String message = "" + this.presetIndex;
        landscape.setupScreenshot(message, new Runnable() {
            @Override
            public void run() {
                // Only preset 2 moves the sun. clearCachedGate undoes this on the next applyPreset
                // or reset.
                if (presetIndex == 2) {
                    enableSkyOverride();
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * The result is handed to the main thread: a null bitmap cancels the shot, and any other
     * bitmap is saved.
     */
    private void sendCapturedFrame() {
        Bitmap bitmap = captureBitmap();
        if (bitmap == null) {
            AndroidApp.getInstance().mainThreadController.post(() -> cancelShot());
        } else {
            AndroidApp.getInstance().mainThreadController.post(() -> saveScreenshotFile(bitmap));
        }
    }

    private void captureNextShot() {
        requestStoreShot();
    }

    /**
     * Android's PNG encoding ignores the quality value, so 0 does not lower image quality. The
     * toast shows the full path that was written.
     */
    protected void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, String pathToSave) throws IOException {
        FileOutputStream outputStream = new FileOutputStream(pathToSave);
        bitmap.compress(compressFormat, quality, outputStream);
        outputStream.flush();
        outputStream.close();
        Toast.makeText(this.host.getFragment().getActivity(), "shot taken, path: " + pathToSave, Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs a preset to be applied first and always starts from the first city.
     */
    public void startShotsProcess() {
        if (this.presetIndex == -1) {
            return;
        }
        this.shotsProcessActive = true;
        this.listIndex = 0;
        runNextShot();
    }

    /**
     * The path is stored before the permission request, because the result callback reads it
     * later. Only a first result of PERMISSION_GRANTED goes on to capture.
     */
    public void requestPermissionAndShoot(String path) {
        this.screenshotPath = path;
        this.host.requestPermission(new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showProgressAndCapture();
                    return;
                }
                // A refusal clears the guard without advancing, so the shots process stops at this
                // city.
                ScreenshotController.this.shotInProgress = false;
                Toast.makeText(ScreenshotController.this.host.getFragment().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The preset list is built lazily, once, so holiday mode is fixed on first use. The clock is
     * set to the preset start. A nonzero endTime pins the moment, and 0 means live time. The
     * time-zone offset is converted from hours to milliseconds before it is subtracted.
     */
    public void applyPreset(final int pIndex, Runnable runnable) {
        if (this.presets == null) {
            this.presets = buildPresets();
        }
        this.presetIndex = pIndex;
        // Removes a sun override left by preset 2 before the new scene is set up.
        clearCachedGate();
        final Preset preset = this.presets.get(pIndex);
        final App hostViewController = this.host;
        LandscapeViewManager v = hostViewController.getView();
        LandscapeScreen landscapeScreen = v.screen;
        MomentModel momentModel = hostViewController.getModel().getMomentModel();
        final Location2 location = momentModel.location;
        float timeZone = momentModel.moment.getTimeZone();
        // Fractional zones keep their fraction here; for example, 5.5 becomes 5.5 hours in ms.
        long timeZoneOffset = (long) (timeZone * 3600000.0);
        // For example, a time zone of 2.0 subtracts 7,200,000 ms from startTime.
        Clock.setTime(preset.startTime - timeZoneOffset);
        if (preset.endTime != 0) {
            momentModel.moment.setGmt(preset.endTime - timeZoneOffset);
        } else {
            momentModel.moment.resetGmt();
        }
        // A null cityName leaves the current name in place; applyCityAndRun below sets the name
        // again from the city entry.
        AndroidApp.getInstance().mainThreadController.run(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                LocationInfo info = location.getInfo();
                if (preset.cityName != null) {
                    info.setName(preset.cityName);
                }
                LocationInfoCollection infoCollection = LocationInfoCollection.INSTANCE;
                infoCollection.invalidate();
                infoCollection.apply();
                return null;
            }
        });
        long now = Clock.now();
        JsonObject weather = null;
        // Assets are named from the preset ids, for example "weather/currentSummerDay.js". A read
        // error is printed, and the resulting null then throws.
        String weatherName = "weather/" + preset.currentWeatherId + ".js";
        try {
            weather = FileUtils.readJsonAsset(weatherName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (weather == null) {
            throw new RuntimeException("json load error, path: " + weatherName);
        }
        // The current record's start is moved to Clock.now(), which was just set from the preset.
        // The forecast is adjusted by the time zone instead.
        weather = DebugWeatherUtil.adjustCurrentDomStartTime(weather, now);
        location.weather.current.readJson(weather);
        String forecastName = "weather/" + preset.forecastWeatherId + ".js";
        try {
            weather = FileUtils.readJsonAsset(forecastName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (weather == null) {
            throw new RuntimeException("json load error, path: " + forecastName);
        }
        weather = DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
        location.weather.forecast.readJson(weather);
        // The moment model is invalidated and restarted only after both weather records are read.
        momentModel.invalidate();
        momentModel.moment.invalidate();
        momentModel.start();
        momentModel.moment.apply();
        // A TV always opens the inspector folder; a tablet uses openByDefault and a phone uses
        // openWhenNight.
        boolean open = true;
        if (!DeviceConfig.isTv) {
            if (DeviceConfig.isTablet) {
                open = preset.openByDefault;
            } else {
                open = preset.openWhenNight;
            }
        }
        landscapeScreen.getInspectorFolderController().getFolder().setOpen(open);
        // The empty callback means a menu choice stages the scene without capturing it; only
        // runNextShot passes a capture step.
        applyCityAndRun(this.listIndex, () -> {
        });
    }

    /**
     * Builds 13 presets whose list positions are the menu values, the CityEntry name slots and the
     * shot numbers. Only the first two depend on HolidayVisibility.forceVisible. Presets that
     * leave endTime at 0 run on live time.
     */
    private ArrayList<Preset> buildPresets() {
        ArrayList<Preset> presets = new ArrayList<>();
        Preset preset;
        if (!HolidayVisibility.forceVisible) {
            preset = new Preset();
            preset.currentWeatherId = "currentSummerDay";
            preset.forecastWeatherId = "forecastSummer";
            preset.startTime = Clock.create(2015, 6, 10, 6, 20, 0);
            preset.forecastStartTime = Clock.create(2015, 1, 10, 9, 30, 0);
            preset.openByDefault = true;
            preset.openWhenNight = true;
            preset.locationId = "com.yowindow.village";
            presets.add(preset);
            preset = new Preset();
            preset.currentWeatherId = "currentSummerDay";
            preset.forecastWeatherId = "forecastSummer";
            preset.startTime = Clock.create(2015, 6, 1, 19, 50, 0);
            preset.forecastStartTime = Clock.create(2015, 1, 10, 9, 30, 0);
            preset.endTime = Clock.create(2015, 6, 1, 19, 50, 0);
            preset.forecastEndTime = Clock.create(2015, 1, 10, 19, 50, 0);
            preset.openWhenNight = true;
            preset.openByDefault = false;
            preset.locationId = "com.yowindow.village";
            presets.add(preset);
        } else {
            preset = new Preset();
            preset.currentWeatherId = "currentWinter";
            preset.forecastWeatherId = "forecastWinter";
            preset.startTime = Clock.create(2017, 1, 11, 10, 30, 0);
            preset.endTime = Clock.create(2017, 1, 11, 18, 30, 0);
            preset.openByDefault = true;
            preset.locationId = "com.yowindow.town";
            presets.add(preset);
            preset = new Preset();
            preset.currentWeatherId = "currentWinter";
            preset.forecastWeatherId = "forecastWinter";
            preset.startTime = Clock.create(2017, 1, 11, 10, 30, 0);
            preset.openByDefault = false;
            preset.locationId = "com.yowindow.town";
            presets.add(preset);
        }
        preset = new Preset();
        preset.currentWeatherId = "currentSummerNight";
        preset.forecastWeatherId = "forecastSummer";
        preset.startTime = Clock.create(2015, 6, 2, 0, 35, 0);
        preset.openByDefault = false;
        preset.locationId = "com.yowindow.airport";
        preset.cityName = "New York";
        presets.add(preset);
        preset = new Preset();
        preset.openByDefault = true;
        preset.locationId = "com.yowindow.seaside";
        preset.cityName = "Bali";
        preset.currentWeatherId = "currentSummerDay";
        preset.forecastWeatherId = "forecastSummer";
        preset.startTime = Clock.create(2015, 5, 10, 9, 15, 0);
        preset.endTime = Clock.create(2015, 5, 11, 18, 54, 0);
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentWinter";
        preset.forecastWeatherId = "forecastWinter";
        preset.startTime = Clock.create(2015, 12, 25, 11, 12, 0);
        preset.openByDefault = true;
        preset.locationId = "com.yowindow.oriental";
        preset.cityName = "Tokyo";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentThunderstorm";
        preset.forecastWeatherId = "forecastThunderstorm";
        preset.startTime = Clock.create(2014, 7, 22, 14, 5, 0);
        preset.forecastStartTime = Clock.create(2014, 2, 10, 8, 30, 0);
        preset.openWhenNight = true;
        preset.openByDefault = true;
        preset.locationId = "com.yowindow.town";
        preset.cityName = "Prague";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentWinter";
        preset.forecastWeatherId = "forecastWinter";
        preset.startTime = Clock.create(2015, 1, 1, 11, 12, 0);
        preset.locationId = "com.yowindow.americana";
        preset.openWhenNight = true;
        preset.openByDefault = true;
        preset.cityName = "Mansfield";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentAutumnDay";
        preset.forecastWeatherId = "forecastAutumn";
        preset.startTime = Clock.create(2015, 10, 10, 17, 15, 0);
        preset.locationId = "com.yowindow.valley";
        preset.openWhenNight = false;
        preset.openByDefault = true;
        preset.cityName = "Innsbruck";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentFair";
        preset.forecastWeatherId = "forecastThunderstorm";
        preset.startTime = Clock.create(2015, 10, 10, 16, 30, 0);
        // A placeholder id that loadResourceThenRun replaces with a city-specific web URL.
        preset.locationId = "photo_lansdcape";
        preset.openWhenNight = false;
        preset.openByDefault = true;
        preset.cityName = "New York";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentSummerDay";
        preset.forecastWeatherId = "forecastSummer";
        preset.startTime = Clock.create(2015, 5, 10, 9, 15, 0);
        preset.endTime = Clock.create(2015, 5, 12, 7, 35, 0);
        preset.locationId = "com.yowindow.station";
        preset.openWhenNight = false;
        preset.openByDefault = false;
        preset.cityName = "Budapest";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentAutumnDay";
        preset.forecastWeatherId = "forecastAutumn";
        preset.startTime = Clock.create(2017, 10, 11, 10, 30, 0);
        preset.endTime = Clock.create(2017, 10, 14, 14, 15, 0);
        preset.openByDefault = true;
        preset.locationId = "com.yowindow.village";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentWinter";
        preset.forecastWeatherId = "forecastWinter";
        preset.startTime = Clock.create(2017, 1, 11, 18, 30, 0);
        preset.endTime = Clock.create(2017, 1, 13, 19, 0, 0);
        preset.openByDefault = false;
        preset.locationId = "com.yowindow.village";
        presets.add(preset);
        preset = new Preset();
        preset.currentWeatherId = "currentWinter";
        preset.forecastWeatherId = "forecastWinter";
        preset.startTime = Clock.create(2017, 1, 11, 18, 30, 0);
        preset.endTime = Clock.create(2017, 1, 13, 20, 27, 0);
        preset.openByDefault = false;
        preset.locationId = "com.yowindow.town";
        preset.cityName = "Prague";
        presets.add(preset);
        return presets;
    }

    /**
     * Text that is not a number leaves preocID at -1, so only the named commands below can match.
     * A numeric command applies that preset and matches none of them.
     */
    private void handleCommand(String command) {
        int preocID = -1;
        try {
            preocID = Integer.parseInt(command);
        } catch (NumberFormatException e) {
        }
        if (preocID != -1) {
            applyPreset(preocID, null);
        }
        if (command.equals("resetLandscapeContext")) {
            resetContext();
        } else if (command.equals("pause")) {
            togglePlay();
        } else if (command.equals("shotsProcess")) {
            startShotsProcess();
        }
    }

    /**
     * Because the stored flag is flipped, applyPlayState on dismissal keeps the new state instead
     * of the one saved when the menu opened.
     */
    private void togglePlay() {
        LandscapeViewManager v = host.getView();
        isPlaying = !isPlaying;
        v.screen.getLandscape().setPlay(isPlaying);
    }

    /**
     * Reverses a preset: removes any sun override, resets the clock and moment time, clears both
     * weather records and the location name, then restarts the moment model.
     */
    private void resetContext() {
        clearCachedGate();
        Clock.setTime(0);
        MomentModel momentModel = host.getModel().getMomentModel();
        Location2 location = momentModel.location;
        momentModel.moment.resetGmt();
        momentModel.moment.invalidate();
        location.weather.current.setRecord(null);
        location.weather.forecast.setRecord(null);
        location.getInfo().setName(null);
        momentModel.invalidate();
        momentModel.start();
    }

    /**
     * Rejects re-entry while a shot is pending. The flag is cleared in advanceShotIndex, and also
     * when permission is denied or a capture is cancelled.
     */
    public void runNextShot() {
        if (this.shotInProgress) {
            AndroidApp.getInstance().mainThreadController.run(() -> showSkippedToast());
            return;
        }
        this.shotInProgress = true;
        // captureNextShot runs only at the end of the load chain, after setupScreenshot has called
        // back.
        applyCityAndRun(this.listIndex, () -> captureNextShot());
    }

    /**
     * For example, with two cities, index 0 goes to 1 and the next shot runs. Index 1 then goes to
     * 2, which equals the size, so it wraps to 0 and the process stops. With only the German
     * entry, a single shot is taken.
     */
    private void advanceShotIndex() {
        this.shotInProgress = false;
        this.listIndex++;
        if (this.listIndex == CityCatalog.getCities().size()) {
            this.listIndex = 0;
            this.shotsProcessActive = false;
        } else if (this.shotsProcessActive) {
            runNextShot();
        }
    }

    public void disableSkyOverride() {
        this.skyOverridden = false;
        SkyModel skyModel = host.getView().screen.getLandscape().getView().getSkyModel();
        // A null sun point removes the position set by enableSkyOverride.
        skyModel.setSunPoint(null);
    }

    private void clearCachedGate() {
        if (this.skyOverridden) {
            disableSkyOverride();
        }
    }

    /**
     * endTime 0 means live time in applyPreset. openWhenNight applies to phones and openByDefault
     * to tablets when the inspector folder is opened.
     */
    private static class Preset {
        public String currentWeatherId;
        public String forecastWeatherId;
        String cityName;
        boolean openWhenNight = false;
        boolean openByDefault = false;
        String locationId;
        long startTime;
        long forecastStartTime;
        long endTime;
        long forecastEndTime;
    }
}
