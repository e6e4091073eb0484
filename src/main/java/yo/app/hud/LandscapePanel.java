/*
 * Shows how loading of the current landscape's content is going: an error message with a retry
 * button, or a "Loading landscape..." message with a progress bar, and hides the panel when
 * neither applies. Listeners on the content task's start, error and finish signals call update(),
 * which rebuilds the text and the visibility of the children and the panel; the progress listener
 * only moves the bar. While the task holds an error, an AutoRepeater retries if the app is online,
 * and a connectivity receiver waits for the network if it is offline. On a landscape switch the
 * listeners move from the old content task to the new one, and doDispose detaches everything.
 */
package yo.app.hud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.core.textures.CoreView;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.Platform;
import app.ui.button.ButtonWidget;
import lib.android.ui.widget.Container;
import lib.android.ui.widget.Panel;
import lib.gl.ui.controls.ProgressBar;
import lib.android.ui.widget.layout.BoxLayout;
import lib.android.util.PathUtils;

import rs.lib.mp.AutoRepeater;
import rs.lib.mp.Callback;
import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.task.Task2;

import yo.lib.gl.stage.LandscapeChangeEvent;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * Landscape panel - error label with 'Retry' button and progress handling.
 * Used to display errors while loading landscape
 *
 */
public class LandscapePanel extends Panel {
    /**
     * A new run of the content task cancels any retry the repeater was still waiting to fire, so
     * the timer does not resume a task that is already running.
     */
    private final LibEventListener onContentStartListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            if (LandscapePanel.this.updateTask.isTimerRunning()) {
                LandscapePanel.this.updateTask.cancelRetry();
            }
            LandscapePanel.this.update();
        }
    };

    private final LibEventListener onContentProgressListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            Task2 task = LandscapePanel.this.landscape.getContentTask();

            // The progress is units over total units, scaled to percent: 3 of 12 units gives 25.
            // With 0 of 0 units the division yields NaN, which is reset to 0.
            float progress = (float) task.getUnits() / task.getTotalUnits();
            if(Float.isNaN(progress)) {
                progress = 0;
            }
            progress *= 100;
            LandscapePanel.this.progressBar.setProgress(progress);
        }
    };

    private final LibEventListener onContentErrorListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            // The connectivity receiver is adjusted first, so that an offline error is picked up
            // by a network change rather than by the timer.
            LandscapePanel.this.updateConnectivityReceiver();
            Task2 task = LandscapePanel.this.landscape.getContentTask();
            if (task.getError() != null) {
                // An error with no error event counts as a broken state of the task, and it is
                // raised immediately.
                if (task.getErrorEvent() == null) throw new IllegalStateException("contentTask.getErrorEvent() is null, error=" + task.getError() + ", contentTask.isFinished()=" + task.isFinished());
                // if app is online, reschedule retry, if offline, retry will be performed on connectivity change
                boolean isOnline = AndroidApp.getInstance().isOnline();
                // Only an online app schedules the next timed retry, which runs
                // errorCheckRunnable; when offline, retrying waits for onConnectivityChanged.
                if (isOnline) {
                    LandscapePanel.this.updateTask.scheduleNextRetry();
                }
            }
            LandscapePanel.this.update();
        }
    };

    private final LibEventListener onContentFinishListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            Task2 task = LandscapePanel.this.landscape.getContentTask();


            // Once the task finishes, queued work on the panel's thread controller is dropped, the
            // retry schedule is reset and the receiver is released, because no further retries are
            // needed.
            LandscapePanel.this.getThreadController().cancelAll();

            LandscapePanel.this.updateTask.reset();
            if (LandscapePanel.this.connectivityReceiverRegistered) {
                LandscapePanel.this.connectivityReceiverRegistered = false;
                AndroidApp.getInstance().getAppContext().unregisterReceiver(LandscapePanel.this.connectivityReceiver);
            }
            // A cancelled task leaves the panel as it was, without a refresh.
            if (task.isCancelled()) {
                return;
            }

            LandscapePanel.this.update();
        }
    };

    /**
     * The receiver is used to resume loading after device comes online (connected to a network)
     */
    private boolean connectivityReceiverRegistered;
    /**
     * Only CONNECTIVITY_ACTION broadcasts are passed on; any other action is ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChanged(context);
            }
        }
    };
    /**
     * Always forces the content tasks to resume. The Unit result is always null.
     */
    private kotlin.Unit resumeLoading() {
        resumeTasks(true);
        return null;
    }

    /**
     * The receiver is one-shot: once the device is connected it is unregistered, and a
     * ResumeLoadingTask is queued on the stage's thread controller. A broadcast that still reports
     * no connection leaves it registered.
     */
    private void onConnectivityChanged(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isOnline = (networkInfo != null && networkInfo.isConnected());
        if (isOnline) {
            if (this.connectivityReceiverRegistered) {
                connectivityReceiverRegistered = false;
                AndroidApp.getInstance().getAppContext().unregisterReceiver(this.connectivityReceiver);
            }
            getStage().getThreadController().enqueue(new ResumeLoadingTask(this));
        }
    }

    /**
     * When true, update() keeps the panel invisible even if a message or progress would otherwise
     * be shown.
     */
    protected boolean hidden = false;
    private ProgressBar progressBar;
    private ButtonWidget messageLabel;
    private LandscapeHost landscapeHost;
    /**
     * The repeater drives errorCheckRunnable. It is null after doDispose.
     */
    protected AutoRepeater updateTask;
    private final ButtonWidget retryButton;
    private Landscape landscape;

    /**
     * Adds the message label, the progress bar and the retry button in that order to the box
     * layout, then subscribes to landscape switches and to the current content task. The panel
     * starts invisible until update() decides.
     */
    public LandscapePanel(LandscapeHost landscapeHost) {
        super(new Container(createPanelLayout(landscapeHost.getStage())));
        this.landscapeHost = landscapeHost;
        name = "landscapePanel";
        setVisible(false);
        UiManager uiManager = landscapeHost.getStage().getUiManager();
        float scale = uiManager.dpiScale;

        // A non-interactive button widget serves as a plain text label for error and loading
        // messages.
        ButtonWidget error = new ButtonWidget();
        error.name = "yo-transparent-button";
        error.setAlphaKey("alpha");
        error.setColorKey("color");
        error.setInteractive(false);
        error.init();
        error.ensureLabel().setFontStyle(uiManager.getStyles().getSmallFontStyle());
        error.setVisible(false);
        getContent().addChild(error);
        this.messageLabel = error;

        ProgressBar progressBar = new ProgressBar();
        progressBar.setForegroundColor(0xffffff);
        progressBar.setBackgroundColor(0xffffff);
        progressBar.setFillAlpha(0.8f);
        progressBar.setBackgroundAlpha(0.2f);
        progressBar.setHeight(8 * scale);
        getContent().addChild(progressBar);
        this.progressBar = progressBar;

        ButtonWidget retryButton = new ButtonWidget();
        retryButton.name = "yo-transparent-button";
        retryButton.setAlphaKey("alpha");
        retryButton.setColorKey("color");
        retryButton.init();
        ButtonWidget retry = retryButton;
        retry.ensureLabel().setFontStyle(uiManager.getStyles().getSmallFontStyle());
        retry.ensureLabel().setText(ErrorStrings.localize("Retry"));
        retry.setAlignment(ButtonWidget.ALIGN_RIGHT);
        if (Platform.focusSupported) {
            retry.setFocusable(true);
        }
        retry.propagateTouch = true;
        retry.clickSignal.add(this.retryClickListener);

        // The retry button shows the "reload" texture from the UI atlas rather than only its
        // label.
        retry.setContent(CoreView.getThreadInstance().uiAtlas.getTexture("reload"));
        float padding = 0.0f * scale;
        retry.setPivotX(padding);
        retry.setPivotY(padding);
        // The minimum touch area is 44 dp on each side, for example 88 px at a dpi scale of 2.
        retry.minTouchHeight = retry.minTouchWidth = 44 * scale;
        retry.setVisible(false);
        getContent().addChild(retry);
        this.retryButton = retry;
        landscapeHost.onLandscapeSwitch.add(this.landscapeSwitchListener);
        // Stores the host's current landscape and takes its content task in one expression, so the
        // field and the subscriptions refer to the same landscape.
        Task2 task = (this.landscape = landscapeHost.getLandscape()).getContentTask();
        task.onStartSignal.add(this.onContentStartListener);
        task.onProgressSignal.add(this.onContentProgressListener);
        task.onErrorSignal.add(this.onContentErrorListener);
        task.onFinishSignal.add(this.onContentFinishListener);
        // The repeater is created only after the listeners are attached, and its name carries the
        // stage name so it can be told apart.
        this.updateTask = new AutoRepeater(this.errorCheckRunnable);
        this.updateTask.name = "LandscapePanel, stage=" + landscapeHost.getStage().name;
    }

    private static BoxLayout createPanelLayout(Stage stage) {
        UiManager uiManager = stage.getUiManager();
        float scale = uiManager.dpiScale;
        BoxLayout boxLayout = new BoxLayout();
        boxLayout.setAlignment(5);
        boxLayout.setGap(4 * scale);
        return boxLayout;
    }

    /**
     * Moves all four listeners from the old landscape's content task to the new one. The old
     * landscape's remaining content tasks are resumed with (false, true). The retry schedule
     * starts over for the new landscape, and a new task that already holds an error is resumed at
     * once with force.
     */
    private LibEventListener landscapeSwitchListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            LandscapeChangeEvent event = (LandscapeChangeEvent)e;

            Landscape oldLandscape = event.oldLandscape;
            if (oldLandscape != null) {
                Task2 task = oldLandscape.getContentTask();
                task.onStartSignal.remove(LandscapePanel.this.onContentStartListener);
                task.onProgressSignal.remove(LandscapePanel.this.onContentProgressListener);
                task.onErrorSignal.remove(LandscapePanel.this.onContentErrorListener);
                task.onFinishSignal.remove(LandscapePanel.this.onContentFinishListener);

                if (oldLandscape.haveContentTasks()) {
                    oldLandscape.resumeContentTasks(false, true);
                }
            }
            Task2 task = event.newLandscape.getContentTask();
            task.onStartSignal.add(LandscapePanel.this.onContentStartListener);
            task.onProgressSignal.add(LandscapePanel.this.onContentProgressListener);
            task.onErrorSignal.add(LandscapePanel.this.onContentErrorListener);
            task.onFinishSignal.add(LandscapePanel.this.onContentFinishListener);
            LandscapePanel.this.landscape = event.newLandscape;
            LandscapePanel.this.updateTask.reset();
            if (task.getError() != null) {
                // in the case current content was loaded with error, resume tasks
                LandscapePanel.this.resumeTasks(true);
            }
            LandscapePanel.this.update();
        }
    };

    /**
     * Public entry that performs the same forced resume as resumeLoading().
     */
    public kotlin.Unit retry() {
        resumeLoading();
        return null;
    }

    /**
     * A manual retry resets the repeater before forcing a resume, so the timed schedule starts
     * again from the beginning.
     */
    private LibEventListener retryClickListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            LandscapePanel.this.updateTask.reset();
            LandscapePanel.this.resumeTasks(true);
        }
    };

    /**
     * Resumes the content tasks while the content task still has an error.
     */
    private final Callback errorCheckRunnable = new Callback() {
            @Override
            public void run() {
                Task2 task = LandscapePanel.this.landscape.getContentTask();
                // Does nothing once the error has cleared; otherwise resumes without force.
                if(task.getError() == null) return;
                LandscapePanel.this.resumeTasks(false);
            }
    };

    /**
     * Always passes true as the first argument, with force as given, and then refreshes the panel.
     */
    private void resumeTasks(boolean force) {
        this.landscape.resumeContentTasks(true, force);
        update();
    }

    /**
     * Keeps the receiver registered exactly while the task holds an error and the app is offline.
     * The flag pairs every register with one unregister, since Android throws on unregistering a
     * receiver that is not registered.
     */
    private void updateConnectivityReceiver() {
        if(this.landscape == null) return;
        Task2 task = this.landscape.getContentTask();
        boolean hasError = task.getError() != null;
        if (hasError && !AndroidApp.getInstance().isOnline()) {
            if (!this.connectivityReceiverRegistered) {
                connectivityReceiverRegistered = true;
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                AndroidApp.getInstance().getAppContext().registerReceiver(this.connectivityReceiver, filter);
            }
        }
        else {
            if (this.connectivityReceiverRegistered) {
                connectivityReceiverRegistered = false;
                AndroidApp.getInstance().getAppContext().unregisterReceiver(this.connectivityReceiver);
            }
        }
    }

    /**
     * Message cases: with an error it builds 'Landscape "name"', followed by a newline and the
     * localized error message, or by " Error" when the message is empty, e.g. 'Landscape "x"
     * Error'. A running task without an error shows "Loading landscape..."; otherwise the message
     * is hidden.
     */
    private void update() {
        if(this.landscape == null) return;
        Task2 task = this.landscape.getContentTask();

        LandscapeHost host = this.landscapeHost;
        // The name comes from the host's current landscape, while the task comes from the tracked
        // landscape field.
        Landscape landscape = host.getLandscape();

        Stage stage = host.getStage();
        UiManager uiManager = stage.getUiManager();

        float scale = uiManager.dpiScale;

        // The label wraps at the screen width minus 20 dp.
        this.messageLabel.getLabel().setMaxWidth(Platform.getScreenWidth() - 20 * scale);
        RsError error = task.getError();
        String id = null;
        if(landscape.getInfo() != null) {
            id = landscape.getInfo().getManifest().getName();
        }

        boolean messageIsVisible;
        if (error != null) {
            String text = ErrorStrings.localize("Landscape");
            if (id != null) {
                text += " \"" + ErrorStrings.localize(id) + "\"";
            }
            if (!TextUtils.isEmpty(error.getErrorMessage())) {
                text += "\n" + ErrorStrings.localize(error.getErrorMessage());
            }
            else {
                text += " " + ErrorStrings.localize("Error");
            }

            this.messageLabel.setText(text);
            messageIsVisible = true;
        } else if (task.isRunning()) {
            String text = ErrorStrings.localize("Loading landscape...");
            this.messageLabel.setText(text);
            messageIsVisible = true;
        } else {
            messageIsVisible = false;
        }
        this.messageLabel.setVisible(messageIsVisible);

        boolean progressIsVisible;
        // The bar shows only while the task runs without an error; its value uses the same
        // NaN-to-zero rule as the progress listener.
        progressIsVisible = task.isRunning() && error == null;
        this.progressBar.setVisible(progressIsVisible);
        float unitProgress = (float) task.getUnits() / task.getTotalUnits();
        float progress = Float.isNaN(unitProgress) ? 0 : unitProgress;
        progress *= 100;
        this.progressBar.setProgress(progress);
        // An error without an error event throws in debug builds. Otherwise it logs a warning that
        // includes the error's construction stack and the current log.
        if (error != null && task.getErrorEvent() == null) {
            String s = "error=" + error + ", contentTask.isFinished()=" + task.isFinished() + ", landscape=" + this.landscape + ", error.constructionStack...\n" + PathUtils.formatStack(error.getConstructionStack()) + "\nlog..." + "\n" + Logger.getLog();
            if (Flags.debug) {
                throw new IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + s);
            }
            Logger.warn("LandscapePanel, contentTask.getErrorEvent() is null", s);
        }

        // The retry button appears exactly when the task holds an error.
        boolean retryButtonIsVisible = error != null;
        if (!retryButtonIsVisible) {
            this.updateTask.isTimerRunning();
        }

        this.retryButton.setVisible(retryButtonIsVisible);
        // The panel is visible only when it is not hidden and either the message or the progress
        // bar is visible.
        setVisible(!this.hidden ? messageIsVisible || progressIsVisible : false);
        invalidate();
        apply();
    }

    /**
     * Unsubscribes from the host and from the content task, resumes any remaining content tasks
     * with (false, true), and clears the landscape so that later update() calls return early. It
     * also stops and drops the repeater and unregisters the receiver if it is registered.
     */
    @Override
    public void doDispose() {
        this.landscapeHost.onLandscapeSwitch.remove(this.landscapeSwitchListener);
        if (this.landscape != null) {
            Task2 task = this.landscape.getContentTask();
            task.onStartSignal.remove(this.onContentStartListener);
            task.onProgressSignal.remove(this.onContentProgressListener);
            task.onErrorSignal.remove(this.onContentErrorListener);
            task.onFinishSignal.remove(this.onContentFinishListener);

            if (this.landscape.haveContentTasks()) {
                this.landscape.resumeContentTasks(false, true);
            }
        }

        this.landscape = null;
        this.updateTask.stop();
        this.updateTask = null;
        if (this.connectivityReceiverRegistered) {
            connectivityReceiverRegistered = false;
            AndroidApp.getInstance().getAppContext().unregisterReceiver(this.connectivityReceiver);
        }
        super.doDispose();
    }

    /**
     * When the panel is added to the stage, checks the content task again and resumes the tasks
     * if the running content task has an error.
     */
    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The receiver state is checked again on every stage add, since the network may have
        // changed while the panel was detached.
        updateConnectivityReceiver();
        if(this.landscape != null) {
            Task2 task = this.landscape.getContentTask();
            RsError error = task.getError();
            if(error != null) {
                // Only a task that is still running is resumed; an errored task that is not
                // running is just logged.
                if(task.isRunning()) {
                    resumeTasks(true);
                }
                else {
                    Logger.info("contentTask.getError() != null, but task not running, contentTask.getError()=" + error);
                }
            }
        }
        update();
    }
}
