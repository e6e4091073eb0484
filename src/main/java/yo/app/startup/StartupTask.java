/*
 * Timer script that stays paused after start while a chain of actions moves through the main step
 * sequence: StartAction, ShowStepAction, LoadStepAction, StepAction and then FinishAction. Each
 * action after the first is posted by the one before it, and a frame is requested before
 * StartAction and before ShowStepAction. FinishAction turns play on and records the start time.
 * Subclasses supply prepare, begin and timer logic. openLandscape opens a landscape, waits for it
 * and for any season load, sets up video capture and then calls begin.
 */
package yo.app.startup;

import kotlin.Unit;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.script.TimerScript;
import rs.lib.mp.sequence.StepSequence;
import rs.lib.mp.sequence.StepSequenceFactory;
import rs.lib.mp.task.Task2;

import yo.app.App;
import yo.app.hud.LandscapeScreen;
import yo.app.model.MomentModelHolder;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Base startup task.
 */
public class StartupTask extends TimerScript {
	protected TaskRunner taskRunner;
	/**
	 * Shared by all instances; when set, openLandscape does nothing.
	 */
	protected static boolean started;
	/**
	 * Season id applied to the moment model's day once the landscape has loaded; null leaves the
	 * season unchanged.
	 */
	private String sourceName;
	protected float startTime;
	private LibEventListener onLoadedListener = new LibEventListener<LibEvent>() {
		public void onEvent(LibEvent e) {
			StartupTask.this.onLoaded(e);
		}
	};

	public StartupTask(TaskRunner taskRunner) {
		this.taskRunner = taskRunner;
	}

	private Unit playNow() {
		this.startTime = (float)System.currentTimeMillis();
		this.setPlay(true);
		return null;
	}

	private Unit addFinishAction(StepSequence stepSequence) {
		stepSequence.post(new FinishAction(this));
		return null;
	}

	private Unit addStep(StepSequence stepSequence) {
		stepSequence.post(new StepAction(this, stepSequence));
		return null;
	}

	private Unit addLoadStep(StepSequence stepSequence) {
		stepSequence.post(new LoadStepAction(this, stepSequence));
		return null;
	}

	private Unit addShowStep(StepSequence stepSequence) {
		stepSequence.requestFrame();
		stepSequence.post(new ShowStepAction(this, stepSequence));
		return null;
	}

	private void onLoaded(LibEvent e) {
		startAfterLoad();
	}

	public Unit startPlaying() {
        playNow();
        return null;
    }

	/**
	 * Runs once the landscape is open. If its season is still loading, setupCapture waits for
	 * onSeasonLoadFinish, and the listener removes itself so it fires only once.
	 */
	private void startAfterLoad() {
		App app = this.taskRunner.getApp();
		if (this.sourceName != null) {
			MomentModelHolder mm = app.getModel();
			mm.getLocation();
			MomentModel momentModel = mm.getMomentModel();
			momentModel.day.setSeasonId(this.sourceName);
		}

		LandscapeScreen screen = app.getView().screen;
		app.getModel().getMomentModel().invalidate();
		final Landscape landscape = screen.getLandscape();
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new LibEventListener<LibEvent>() {
				public void onEvent(LibEvent e) {
					landscape.onSeasonLoadFinish.remove(this);
					StartupTask.this.setupCapture();
				}
			});
			return;
		}

		this.setupCapture();
	}

	private void setupCapture() {
		Landscape landscape = this.taskRunner.getApp().getView().screen.getLandscape();
		landscape.setupVideoCapture("daySwipe");
		this.begin();
	}

	public Unit addFrameStep(StepSequence stepSequence) {
        addFinishAction(stepSequence);
        return null;
    }

	public Unit addDelayStep(StepSequence stepSequence) {
        addStep(stepSequence);
        return null;
    }

	public Unit addWaitStep(StepSequence stepSequence) {
        addLoadStep(stepSequence);
        return null;
    }

	public Unit addFinishStep(StepSequence stepSequence) {
        addShowStep(stepSequence);
        return null;
    }

	protected void openLandscape(String id, String videoName) {
		if (started) {
			return;
		}

		App app = this.taskRunner.getApp();
		this.sourceName = videoName;
		// With no id, or no task returned for it, loading counts as done and the rest runs
		// synchronously.
		if (id != null) {
			Task2 task = app.openLandscapeTask(id, true);
			if (task != null) {
				task.onFinishSignal.add(this.onLoadedListener);
				return;
			}
		}
		this.startAfterLoad();
	}

	@Override
	public void start() {
		super.start();
		// Kept paused until FinishAction calls startPlaying at the end of the posted chain;
		// prepare runs before that chain starts.
		this.setPlay(false);
        this.prepare();
        // playing starts after a chain of sequence steps
        StepSequence sq = StepSequenceFactory.getInstance().getMainSequence();
        sq.requestFrame();
        sq.post(new StartAction(this, sq));
    }

	protected void prepare() {
	}

	protected void begin() {
	}
}
