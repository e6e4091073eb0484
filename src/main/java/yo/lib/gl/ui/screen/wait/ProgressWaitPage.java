/*
 * Shows a waiting page with the current location's name, its temperature and weather icon, and a
 * progress bar and label that follow a task held by the wait screen. The page owns its own
 * Location2 and MomentModel. Change events from them and from the task feed the reflect and update
 * methods, which set label text or visibility and call invalidate so that doLayout restacks the
 * controls. Listeners are added in doAttach and removed in doDetach, doTaskChange moves the task
 * listeners when the screen swaps tasks, and doDispose releases the location and the model. The
 * screen must already hold a task when the page is built, because the constructor reads that
 * task's label.
 */
package yo.lib.gl.ui.screen.wait;

import kotlin.jvm.internal.Intrinsics;

import app.core.textures.CoreView;
import app.weather.PrecipitationAmounts;

import app.core.render.text.TextLabel;
import lib.gl.ui.controls.ProgressBar;

import rs.lib.mp.RsRunnable;
import rs.lib.mp.Logger;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.Task2;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;

public final class ProgressWaitPage extends WaitScreenPage {
    private int counter;
    private ProgressBar progressIndicator;
    private TextLabel yowindowTxt;
    private TextLabel taskLabelTxt;
    private TextLabel titleTxt;
    private TextLabel temperatureTxt;
    /**
     * Key passed to ErrorStrings.get for the title while the location has no info; it starts empty
     * until setDefaultMessage is called.
     */
    private String defaultMessage = "";

    private WeatherIcon weatherIcon;
    private MomentModel momentModel;
    private Location2 location;

    private DisplayObjectContainer weatherContainer;


    public ProgressWaitPage(WaitScreen screen, LocationManager locationManager) {
        super(screen);
        // The location and moment model are created and owned here, and doDispose releases them.
        this.location = new Location2(locationManager, "progressWaitPage");
        this.momentModel = new MomentModel(location, "WaitScreen");
        this.titleTxt = new TextLabel(screen.getMediumFontStyle());
        // Caps the title width at 250 units, scaled by the device metrics.
        this.titleTxt.setMaxWidth(250 * DeviceMetrics.getScale());
        addChild(this.titleTxt);

        this.weatherContainer = new DisplayObjectContainer();
        addChild(weatherContainer);

        this.temperatureTxt = new TextLabel(screen.getTemperatureFontStyle());
        this.temperatureTxt.setText( "?");
        this.weatherContainer.addChild(this.temperatureTxt);


        this.yowindowTxt = new TextLabel(screen.getMediumFontStyle());

        this.yowindowTxt.setText( ErrorStrings.get("YoWindow Weather"));
        this.yowindowTxt.setAlpha(0.7f);
        addChild(this.yowindowTxt);

        this.taskLabelTxt = new TextLabel(screen.getMediumFontStyle());
        this.taskLabelTxt.setAlpha(0.7f);
        addChild(this.taskLabelTxt);

        this.progressIndicator = new ProgressBar();
        this.progressIndicator.setColor(0x498cc9);
        this.progressIndicator.setBackgroundColor(0x1f5d94);
        // The bar's minimum is 0, and reflectTaskProgress passes progress as a percentage from 0
        // to 100.
        this.progressIndicator.setMinValue(0);
        addChild(this.progressIndicator);
        setInteractive(true);
        // Needs screen.getTask() to be non-null at this point, or reflectTaskLabel throws.
        reflectTaskLabel();
    }

    private final LibEventListener<DeltaEvent> onMomentModelChange = new LibEventListener<DeltaEvent>() {

        @Override
        public void onEvent(DeltaEvent e) {
            reflectWeather();
        }
    };

    private final LibEventListener<LibEvent> onLocationChange = new LibEventListener<LibEvent>() {

        @Override
        public void onEvent(LibEvent e) {
            updateTitle();
        }
    };

    private final LibEventListener<LibEvent> onTaskProgress = new LibEventListener<LibEvent>() {

        @Override
        public void onEvent(LibEvent e) {
            reflectTaskProgress();
        }
    };

    private final LibEventListener<LibEvent> onTaskLabelChange = new LibEventListener<LibEvent>() {

        @Override
        public void onEvent(LibEvent e) {
            reflectTaskLabel();
            // Only the task label is re-centred here, so a label change does not trigger a full
            // doLayout pass.
            layoutTaskLabel();
        }
    };


    /**
     * Places the task label centred and 8 density units above the progress bar, so it only gives
     * the right position after doLayout has placed the bar. It throws if the page is not on a
     * stage.
     */
    private final void layoutTaskLabel() {
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float density = stage.getUiManager().density;
        TextLabel textLabel = this.taskLabelTxt;
        float x = (float) Math.floor((getWidth() / 2) - (textLabel.getWidth() / 2));
        float y = (float) Math.floor((this.progressIndicator.getY() - (8 * density)) - textLabel.getHeight());
        textLabel.setX(x);
        textLabel.setY(y);
    }

    /**
     * Uses the localized "Loading" text followed by "..." when the task has no label. It throws if
     * the screen holds no task.
     */
    private final void reflectTaskLabel() {
        TextLabel label = this.taskLabelTxt;
        String defaultLabel = Intrinsics.stringPlus(ErrorStrings.get("Loading"), "...");
        Task2 task = screen.getTask();
        if (task == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String taskLabel = task.getLabel();
        if (taskLabel == null) taskLabel = defaultLabel;
        label.setText( taskLabel);
    }

    private final void reflectTaskProgress() {
        Task2 task = screen.getTask();
        // A missing task or a total of 0 hides the bar instead of dividing by zero.
        boolean isIndeterminite = task == null || task.getTotalUnits() == 0;
        progressIndicator.setVisible(!isIndeterminite);
        if (isIndeterminite) {
            return;
        }
        if (task == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float units = task.getUnits();
        // Clamp units to the total, unless the total is unknown (-1).
        if (units > task.getTotalUnits() && task.getTotalUnits() != -1) {
            Logger.logSevere(("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task).toString());
            units = task.getTotalUnits();
        }
        // For example, 30 units of 60 gives 0.5, which sets progress to 50; 70 units of 60 is
        // logged, clamped to 60 and shown as 100.
        float value = units / task.getTotalUnits();
        this.progressIndicator.setProgress(value * 100);
    }

    private final void reflectWeather() {
        boolean weatherKnown = true;
        // Without a selected location id, the temperature text is emptied so that doLayout skips
        // it, and any icon is hidden.
        if (this.location.getId() == null) {
            this.temperatureTxt.setText( "");
            WeatherIcon icon = this.weatherIcon;
            if (icon != null) {
                icon.setVisible(false);
            }
            invalidate();
            return;
        }
        // A NaN temperature or a thunderstorm both count as unknown weather, which hides both the
        // temperature and the icon.
        if (Float.isNaN(this.momentModel.getWeather().temperature.getValue()) || this.momentModel.getWeather().isThunderstorm()) {
            weatherKnown = false;
        }
        this.temperatureTxt.setVisible(weatherKnown);
        if (weatherKnown) {

            String measuredTemperature = PrecipitationAmounts.formatTemperature(this.momentModel.getWeather(), false, false);
            this.temperatureTxt.setText( " " + measuredTemperature);
        }

        WeatherIcon icon = this.weatherIcon;
        // The icon is created lazily on the first call that has a location id, from the UI atlas
        // frames whose names start with the given prefix, and is then reused.
        if (icon == null) {
            // Third argument is left at its default value.
            TextureRegion[] frames = CoreView.Companion.getInstance().getUiAtlas().getTexturesByPrefix("weather_icons_large");
            icon = new WeatherIcon(frames);
            this.weatherIcon = icon;
            this.weatherContainer.addChild(icon);
        }
        icon.setVisible(weatherKnown);
        if (weatherKnown) {
            icon.selectWeather(this.momentModel.getWeather(), this.momentModel.isAstroReady());
        }
        // Visibility and text changes alter the stacking in doLayout, so a relayout is requested.
        invalidate();
    }

    public final String getDefaultMessage() {
        return this.defaultMessage;
    }

    public final void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    private final void updateTitle() {
        LocationInfo location = this.location.getInfo();
        if (location == null) {
            // The default message is looked up as a localized string key, not shown as is.
            this.titleTxt.setText( ErrorStrings.get(defaultMessage));
            return;
        }

        String title = location.getFullName();
        // A hidden name gives an empty title, while the info still exists.
        if (this.location.isNameHidden()) {
            title = "";
        }

        titleTxt.setText( title);
    }

    @Override
    protected void doAttach() {
        invalidate();

        // The model is activated before its listener is added, and the calls at the end catch up
        // on any changes made while the page was detached.
        momentModel.setActive(true);
        this.momentModel.eventDispatcher.add(this.onMomentModelChange);

        this.location.onChange.add(this.onLocationChange);

        Task2 task = screen.getTask();

        if (task != null) {
            task.onProgressSignal.add(this.onTaskProgress);
            task.onLabelChangeSignal.add(this.onTaskLabelChange);
        }

        reflectTaskProgress();
        updateTitle();
        reflectWeather();
    }

    @Override
    protected void doDetach() {
        // Reverses doAttach: listeners are removed and the model is deactivated, so a detached
        // page stops receiving updates.
        this.momentModel.eventDispatcher.remove(this.onMomentModelChange);
        this.location.onChange.remove(this.onLocationChange);
        momentModel.setActive(false);
        Task2 task = screen.getTask();
        if (task != null) {
            task.onProgressSignal.remove(this.onTaskProgress);
            task.onLabelChangeSignal.remove(this.onTaskLabelChange);
        }
    }

    @Override
    protected void doDispose() {
        // Releases the page-owned model and location before the base class disposes the rest.
        this.momentModel.dispose();
        this.location.dispose();
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }

        float density = stage.getUiManager().density;
        float gap = 8 * density;
        TextLabel textLabel = this.titleTxt;

        float x = (float) Math.floor((getWidth() / 2) - (textLabel.getWidth() / 2));
        textLabel.setX(x);

        // The title sits above the middle, with at least one gap from the top. For example, with
        // density 2, height 800 and title height 40, the gap is 16 and y is 400 - 40 - 16 - 128 =
        // 216.
        float y = Math.max(gap, (getHeight() / 2) - textLabel.getHeight() - gap - (64 * density));
        textLabel.setY((float) Math.floor(y));
        float contentY = y;
        contentY += textLabel.getHeight();
        // On phones in landscape the weather block is hidden to save height; otherwise the
        // temperature and icon are stacked below the title, each one gap lower.
        boolean weatherVisible = !(lib.android.DeviceInfo.isPhone && !stage.isPortraitOrientation());
        this.weatherContainer.setVisible(weatherVisible);

        if (this.weatherContainer.isVisible()) {

            TextLabel temperatureText = this.temperatureTxt;
            // An empty temperature means there is no location, so no space is reserved for it.
            if (!Intrinsics.areEqual(temperatureText.getText(), "")) {
                temperatureText.setX((float) Math.floor((getWidth() / 2) - (temperatureText.getWidth() / 2)));
                float temperatureY = contentY + gap;
                temperatureText.setY((float) Math.floor(temperatureY));
                contentY = temperatureY + temperatureText.getHeight();
            }

            WeatherIcon weatherIcon = this.weatherIcon;
            if (weatherIcon != null && weatherIcon.isVisible()) {
                // The icon is centred using its width times the 1.4 scale applied just below.
                float x2 = (float) Math.floor((getWidth() / 2) - ((weatherIcon.getWidth() * 1.4f) / 2));
                weatherIcon.setX(x2);
                float iconY = contentY + gap;
                weatherIcon.setY((float) Math.floor(iconY));
                float scale = 1.4f;
                weatherIcon.setScaleX(scale);
                weatherIcon.setScaleY(scale);
                weatherIcon.setAlpha(0.8f);
                contentY = iconY + weatherIcon.getHeight();
            }
        }

        ProgressBar indicator = this.progressIndicator;
        // The bar starts a quarter of the width in and spans half of it. For example, a width of
        // 400 gives x 100 and a bar width of 200, placed 15 density units above the bottom with a
        // height of one gap.
        float barX = getWidth() / 4;
        float barY = getHeight() - 15 * density;
        indicator.setX(barX);
        indicator.setY(barY);
        indicator.setSize(getWidth() / 2, gap);
        TextLabel taskLabel = this.taskLabelTxt;
        float taskLabelY = (barY - taskLabel.getHeight()) - gap;
        taskLabel.setX((float) Math.floor((getWidth() / 2) - (taskLabel.getWidth() / 2)));
        taskLabel.setY((float) Math.floor(taskLabelY));
        TextLabel nameLabel = this.yowindowTxt;
        // The product name label is stacked one gap above the task label, which is itself one gap
        // above the bar.
        float nameLabelY = (taskLabelY - nameLabel.getHeight()) - gap;
        nameLabel.setX((float) Math.floor((getWidth() / 2) - (nameLabel.getWidth() / 2)));
        nameLabel.setY((float) Math.floor(nameLabelY));
    }

    /**
     * Moves the progress and label listeners from the previous task to the new one.
     */
    @Override
    protected void doTaskChange(Task2 task, Task2 prevTask) {
        if (prevTask != null) {
            EventFlow<LibEvent> eventFlow = prevTask.onProgressSignal;
            if (eventFlow != null) {
                eventFlow.remove(this.onTaskProgress);
            }
            prevTask.onLabelChangeSignal.remove(this.onTaskLabelChange);
        }
        if (task != null) {
            EventFlow<LibEvent> eventFlow2 = task.onProgressSignal;
            if (eventFlow2 != null) {
                eventFlow2.add(this.onTaskProgress);
            }
            task.onLabelChangeSignal.add(this.onTaskLabelChange);
            // The new task's label is shown at once, and the listener keeps it in step afterwards.
            reflectTaskLabel();
        }
        reflectTaskProgress();
        invalidate();
    }

    public final void resetLocation() {
        this.location.reset();
    }

    public final void selectLocation(String id) {
        this.location.select(id, new RsRunnable() {
            @Override
            public void run() {
                // Runs once the selection completes, so the title and weather reflect the newly
                // selected location.
                updateTitle();
                reflectWeather();
            }
        });
    }
}
