/*
 * Runs a minigame over the app view in which touches drag a shoe and a single ball falls from the
 * top centre; goals and lost balls drive the score, the lives and the difficulty. doStart builds
 * the shoe, starts a 16 ms frame timer and slides every widget in. Each timer tick turns the
 * elapsed wall time into steps for advanceFrame, which moves the ball, spawns the next ball once
 * nextBallTime has passed and spins the life icons. The public onGoalScored and onBallLost update
 * the score and lives, and losing the last life runs gameOver, which brings in Start and Share.
 * doDispose slides everything out, and doFinish waits for those slides before running the finish
 * callback.
 */
package yo.app.football;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import rs.lib.mp.Analytics;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.AbstractEvent;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import rs.lib.mp.layout.box.Box;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiTheme;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.sound.SoundScript;

import androidx.appcompat.app.AlertDialog;

import app.core.textures.CoreView;
import lib.core.BuildConfig;
import lib.android.AndroidApp;
import lib.android.AndroidDevice;
import app.timeline.DobSlideController;
import app.ui.button.ButtonWidget;
import app.core.render.text.TextLabel;

import yo.activity.MainFragment;
import yo.activity.ShareHelper;
import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.game.MessageBubble;
import yo.host.settings.game.Prefs;
import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.app.game.minigame.Game;

public class FootballScene extends Game {
	private Quad background;
	/**
	 * UI dpi scale, used to turn density-independent sizes such as 8 or 40 into pixels.
	 */
	public float scale;
	private ButtonWidget exitButton;
	private ButtonWidget shareButton;
	private DobSlideController startTween;
	public Shoe shoe;
	private Box hud;
	private TextLabel scoreLabel;
	/**
	 * HUD life icons. Only livesLeft - 1 of them are shown, so the icons count the spare lives
	 * beyond the ball in play.
	 */
	private Ball[] balls = new Ball[3];
	public Difficulty difficulty = new Difficulty();
	/**
	 * Every slide controller that doStart slides in, doDispose slides out and doFinish waits on.
	 */
	private ArrayList<DobSlideController> buttons = new ArrayList<>();
	private TextLabel highScoreLabel;
	private ButtonWidget startButton;
	private DobSlideController shareTween;
	private long score = 0;
	private long highScore = 0;
	/**
	 * Set only once, so the beaten-record message appears at most once while this scene exists.
	 */
	private boolean highScoreReached = false;
	public FallingBall ball;
	private Timer frameTimer;
	private DobSlideController shoeTween;
	/**
	 * -1 means no spawn is scheduled; otherwise it is the wall-clock millisecond after which
	 * advanceFrame spawns a ball.
	 */
	private long nextBallTime = -1;
	private int livesLeft = 3;
	private boolean gameOver = false;
	private long lastFrameTime;
	private Runnable onFinished;
	/**
	 * Number of slide controllers doFinish is still waiting for before it runs onFinished.
	 */
	private int pendingBalls = -1;
	/**
	 * Reused for every touch and converted in place from global to local coordinates.
	 */
	private PointF touchPoint = new PointF();

	/**
	 * Builds the widgets. Share and Start only get controllers here; gameOver adds them to the
	 * scene.
	 */
	public FootballScene(App yo) {
		super(yo);
		TextureAtlas uiAtlas = CoreView.getThreadInstance().uiAtlas;
		UiManager uiManager = yo.getView().getStage().getUiManager();
		scale = uiManager.dpiScale;

		setInteractive(true);

		background = new Quad();
		background.setColor(0x222222);
		background.setAlpha(0.4f);
		addChild(background);

		exitButton = new ButtonWidget();
		exitButton.propagateTouch = false;
		exitButton.name = "game-button";
		exitButton.setText(ErrorStrings.get("Exit"));
		exitButton.validate();
		exitButton.clickSignal.add(exitListener);
		addChild(exitButton);

		shareButton = new ButtonWidget();
		shareButton.propagateTouch = false;
		shareButton.name = "game-button";
		shareButton.setText(ErrorStrings.get("Share"));
		shareButton.validate();
		shareButton.clickSignal.add(shareListener);
		shareTween = new DobSlideController(shareButton);

		startButton = new ButtonWidget();
		startButton.propagateTouch = false;
		startButton.name = "game-button";
		startButton.setText(ErrorStrings.get("Start"));
		startButton.clickSignal.add(startListener);
		startTween = new DobSlideController(startButton);

		hud = new Box();
		hud.name = "bottomLeft";

		FontSpec timeSpec = uiManager.getStyle().getTimeFontStyle();
		scoreLabel = new TextLabel(timeSpec);
		scoreLabel.setInteractive(false);
		scoreLabel.setText("0");
		scoreLabel.name = "score";
		scoreLabel.alignment = 0;
		scoreLabel.setColor(0xffffff);
		hud.addChild(scoreLabel);
		float padding = 8 * scale;
		float x = 0;
		float w = 0;
		float h = 0;
		// Lays the three icons out left to right below the score label, each one icon width plus
		// padding after the previous. Each gets a random start angle and a spin between 0.001 and
		// 0.0015 radians per millisecond.
		for (int i = 0; i < 3; i++) {
			Ball b = new Ball();
			TextureSprite ts = new TextureSprite(uiAtlas.getTextureRegion("soccer-ball"));
			ts.setPivotX(ts.getWidth() / 2);
			ts.setPivotY(ts.getHeight() / 2);
			ts.setScaleX(0.4f);
			ts.setScaleY(0.4f);
			w = ts.getWidth();
			h = ts.getHeight();
			balls[i] = b;
			ts.setX(w / 2 + x);
			ts.setY(scoreLabel.getHeight() + h / 2 + padding);
			ts.setRotation((float) (Math.random() * Math.PI * 2));
			x += w + padding;

			hud.addChild(ts);
			b.sprite = ts;
			b.spin = (float) (0.001f + (Math.random() * 0.0005f));

		}
		// The HUD is a fixed 150 dp wide and tall enough for the label, one row of icons and two
		// paddings.
		w = 150 * scale;
		h = scoreLabel.getHeight() + padding + h + padding;
		hud.setSize(w, h);
		updateBallVisibility();
		addChild(hud);

		highScoreLabel = new TextLabel(timeSpec);
		highScoreLabel.setInteractive(false);
		highScoreLabel.setText("");
		highScoreLabel.name = "score";
		highScoreLabel.alignment = 0;
		highScoreLabel.setColor(0xffffff);
		highScoreLabel.setScaleX(0.6f);
		highScoreLabel.setScaleY(0.6f);
		addChild(highScoreLabel);

	}

	private Unit shareScore () {
		showShareDialog();
		return null;
	}

	/**
	 * Runs on the main thread after gameOver finds a new record. It persists the record, and
	 * grants the reward only when the score exceeds 100, the reward is available and the Prefs
	 * flag shows it was not granted before, so a second high game grants nothing.
	 */
	private Unit checkReward () {
		Prefs.setHighScore(highScore);
		if (score > 100 && Host.getInstance().getModel().getEggHuntReward().isAvailable()) {

			if (!Prefs.isRewardGranted()) {
				Prefs.markRewardGranted();
				Host.getInstance().getModel().getEggHuntReward().grant();
				showRewardDialog();
			}
		}
		return null;
	}

	/**
	 * Ends a round. The gameOver flag stops onBallLost from counting lives, and difficulty drops
	 * back to level 1 only after the reached level has been logged.
	 */
	private void gameOver () {
		UiManager uiManager = app.getView().getStage().getUiManager();
		gameOver = true;

		// analytics
		Map<String, String> map = new HashMap<String, String>();
		map.put("level", "" + difficulty.getLevel());
		Analytics.logEvent("game_football_lost", map);

		difficulty.setLevel(1);
		// The record and reward check run only when the round beats the stored high score, so
		// Prefs is written only then.
		if (score > highScore) {
			this.highScore = score;
			AndroidApp.getInstance().mainThreadController.post(() -> onRewardCheck());
		}
		MessageBubble message = createMessage();
		message.setDuration(2000);

		message.getLabel().setText(ErrorStrings.get("Game Over"));
		message.show();
		highScoreLabel.setText(ErrorStrings.get("High Score") + " " + highScore);
		boolean visible = highScore != 0;
		highScoreLabel.setVisible(visible);
		if (visible) {
			float padding = 4 * scale;
			highScoreLabel.setX(getWidth() / 2);
			highScoreLabel.setY(getHeight() - padding);
			highScoreLabel.setPivotX(highScoreLabel.getWidth() / 2);
			highScoreLabel.setPivotY(highScoreLabel.getHeight());
		}

		// Deactivating the shoe makes handleTouch ignore touches until Start is pressed again.
		shoe.active = false;
		shoeTween.setMode(2);
		shoeTween.slideToNearestEdge();
		// The buttons are added at most once because of the parent checks. invalidate and apply
		// then lay them out before their slides begin.
		if (startButton.parent == null) addChild(startButton);
		startButton.validate();
		if (shareButton.parent == null) addChild(shareButton);
		shareButton.validate();


		invalidate();
		apply();

		shareTween.setMode(1);
		shareTween.slideToNearestEdge();
		startTween.setMode(1);
		startTween.slideToNearestEdge();

	}

	/**
	 * Example: with six controllers, of which four are idle, four calls arrive at once and the
	 * last of the two busy slides brings the count to zero and runs onFinished.
	 */
	private void onBallFinished () {
		if (--pendingBalls <= 0) {
			this.onFinished.run();
		}
	}

	/**
	 * Converts the touch to local coordinates and, while the shoe is active, places it 0.4 inch
	 * above and 0.1 inch left of the finger. At 320 dpi that is 128 px up and 32 px left.
	 */
	private void handleTouch (AbstractEvent e) {
		touchPoint.x = e.getGlobalX();
		touchPoint.y = e.getGlobalY();
		globalToLocal(touchPoint, touchPoint);
		if (shoe.active) {
			float shiftUp = DeviceMetrics.getScreenDpi() * 0.4f;
			float tx = touchPoint.x - (DeviceMetrics.getScreenDpi() * 0.1f);
			float ty = touchPoint.y - shiftUp;

			// Clamps x to stay a quarter of the shoe width inside either edge, and y to run from 0
			// to a quarter of the shoe height above the bottom.
			float x = Math.min(Math.max(tx, shoe.getSprite().getWidth() * 0.25f), getWidth() - shoe.getSprite().getWidth() * 0.25f);
			float y = Math.min(Math.max(ty, 0), getHeight() - shoe.getSprite().getHeight()  * 0.25f);
			shoe.setPosition(x, y);

			// A kick needs a ball in play and shoe.getTarget().y below 0.5.
			if (ball != null && shoe.getTarget().y < 0.5f) {
				ball.kick();
			}
		}
	}

	/**
	 * Asks for write permission first. The share text with the high score is built only when the
	 * first result is PERMISSION_GRANTED, and an empty result array is ignored.
	 */
	private void showShareDialog () {
		MainFragment f = (MainFragment)app.getFragment();
		ShareHelper helper = f.getShareHelper();
		f.requestWritePermission(new PermissionCallback() {
			@Override
			public void onResult (int[] grantResults) {
				if (grantResults.length == 0) return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
				// done with permissions
				String message = "\u26BD " + ErrorStrings.get("Football") + ", " + ErrorStrings.get("High Score") + ": " + highScore + ", " + "#" + ErrorStrings.get("YoWindow Weather") + " " + DebugConfig.getShareLink();
				helper.shareWithSubject(ErrorStrings.get("YoWindow Weather"), message);
			}
		});
	}

	private void showRewardDialog() {
		String title = ErrorStrings.get("Football");
		String message = ErrorStrings.get("You won!") + "\n";
		// The reward line is added only if the reward reports itself available at the moment the
		// dialog is built.
		if (Host.getInstance().getModel().getEggHuntReward().isAvailable()) {
			message += "\n" + ErrorStrings.get("Your reward") + " - " + ErrorStrings.format("No advertising for {0} days", "7");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder.setTitle(title).setMessage(message)
				.setCancelable(true)
				.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());

		Dialog dialog = builder.create();
		// The dialog can be closed with OK or back, but not by touching outside it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Builds a fresh sprite for each ball and starts it at the top centre with its base speed
	 * scaled by the current difficulty pace. It overwrites the ball field, so the previous ball
	 * must already be gone, as onBallLost ensures.
	 */
	private void spawnBall () {

		TextureAtlas uiAtlas = CoreView.getThreadInstance().uiAtlas;
		TextureSprite s = new TextureSprite(uiAtlas.getTextureRegion("soccer-ball"));
		s.setPivotX(s.getWidth() / 2);
		s.setPivotY(s.getHeight() / 2);
		ball = new FallingBall(this, s);

		s.setInteractive(false);

		ball.setRadius(s.getWidth() / 2);

		ball.setSpeed(ball.getBaseSpeed());
		ball.setX(getWidth() / 2);
		ball.setY(0);
		addChild(ball.getDisplay());
		ball.setSpeedScale(difficulty.pace);
	}

	/**
	 * step is in milliseconds. The existing ball moves first, so a ball spawned in this step is
	 * not advanced until the next call.
	 */
	private void advanceFrame (long step) {
		if (ball != null) ball.update(step);
		if (nextBallTime != -1 && nextBallTime < System.currentTimeMillis()) {
			nextBallTime = -1;
			spawnBall();
		}
		int count = balls.length;
		for (int i = 0; i < count; i++) {
			Ball b = balls[i];
			// Hidden icons keep their angle. Example: spin 0.001 over a 16 ms step adds 0.016
			// radians.
			if (b.sprite.isVisible()) b.sprite.setRotation(b.sprite.getRotation() + step * b.spin);
		}
	}

	/**
	 * Example: with livesLeft 3, icons 0 and 1 are visible; with livesLeft 1, none are.
	 */
	private void updateBallVisibility() {
		for (int i = 0; i < 3; i++) {
			balls[i].sprite.setVisible(i < livesLeft - 1);
		}
	}

	private void updateScoreLabel() {
		scoreLabel.setText("" + score);
	}

	/**
	 * Starts a session: logs the start, locks portrait in debug builds, shows the 100-point goal
	 * for 5 s and starts the frame timer.
	 */
	@Override
	protected void doStart() {
		// analytics
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "start");
		Analytics.logEvent("game_football", map);
		if (BuildConfig.DEBUG) {
			AndroidApp.getInstance().mainThreadController.post(() -> requestPortrait());
		}
		float scale = app.getView().getStage().getUiManager().dpiScale;
		TextureAtlas uiAtlas = CoreView.getThreadInstance().uiAtlas;

		TextureSprite s = new TextureSprite(uiAtlas.getTextureRegion("soccer-ball"));
		getHeight();
		s.getWidth();
		MessageBubble message = createMessage();
		message.setOffset(3);
		message.setDuration(5000);
		message.getLabel().setText(ErrorStrings.format("Score {0} points", "100"));
		message.show();
		background.setAlpha(0.4f);
		onMotion.add(touchListener);
		frameTimer = new Timer(16);
		// Set before the timer starts so the first tick measures from now.
		lastFrameTime = System.currentTimeMillis();
		frameTimer.tickSignal.add(frameListener);
		frameTimer.start();


		// The shoe must exist before apply(), because doLayout positions it.
		TextureSprite shoeSprite = new TextureSprite(uiAtlas.getTextureRegion("soccer-shoe"));
		shoeSprite.setInteractive(false);
		addChild(shoeSprite);
		shoe = new Shoe(this, shoeSprite);
		shoe.baseY = 15 * scale;
		shoeSprite.setPivotX(shoeSprite.getWidth() / 2);
		shoeSprite.setPivotY(shoe.baseY);
		shoeTween = new DobSlideController(shoe.getSprite());

		// The stored record is loaded before any round so gameOver and onGoalScored compare
		// against it.
		highScore = Prefs.getHighScore();
		updateScoreLabel();

		invalidate();
		apply();

		// The first ball is spawned at once, without the one-second delay used after Start or a
		// lost ball.
		spawnBall();


		buttons.add(new DobSlideController(exitButton));
		buttons.add(new DobSlideController(hud));
		buttons.add(new DobSlideController(highScoreLabel));
		buttons.add(shoeTween);
		buttons.add(startTween);
		buttons.add(shareTween);
		int n = buttons.size();
		// Every controller is bound to this scene's area and slid in from its nearest edge.
		for (int i = 0; i < n; i++) {
			DobSlideController bc = buttons.get(i);
			bc.setBounds(this);
			bc.setMode(1);
			bc.slideToNearestEdge();
		}

	}

	@Override
	protected void doDispose () {
		startButton.clickSignal.remove(exitListener);
		shareButton.clickSignal.remove(exitListener);

		exitButton.clickSignal.remove(exitListener);

		if (BuildConfig.DEBUG) {
			AndroidApp.getInstance().mainThreadController.post(() -> requestLandscape());
		}

		// Stopping the timer halts advanceFrame. Setting stopped tells doFinish to wait for the
		// exit slides.
		frameTimer.stop();
		frameTimer.tickSignal.remove(frameListener);
		frameTimer = null;
		this.stopped = true;

		int n = buttons.size();
		for (int i = 0; i < n; i++) {
			DobSlideController bc = buttons.get(i);
			bc.setMode(2);
			bc.slideToNearestEdge();
		}
		onMotion.remove(touchListener);

		// The ball gets its own slide-out controller outside buttons, so doFinish does not wait
		// for it.
		if (ball != null) {
			DobSlideController bc = new DobSlideController(ball.getDisplay());
			bc.setBounds(this);
			bc.setMode(2);
			bc.slideToNearestEdge();
		}
	}

	/**
	 * If the scene was never stopped there are no exit slides, so the callback runs at once.
	 */
	@Override
	protected void doFinish (Runnable onFinish) {
		if (!this.stopped) {
			onFinish.run();
			return;
		}
		onFinished = onFinish;

		// Idle controllers are counted off immediately, and busy ones report through their task
		// queue when they finish.
		pendingBalls = buttons.size();
		int n = buttons.size();
		for (int i = 0; i < n; i++) {
			DobSlideController bc = buttons.get(i);
			if (!bc.isBusy()) {
				onBallFinished();
			} else {
				bc.taskQueue.addOnce(e -> onFrameFinished((LibEvent) e));
			}
		}
	}

	@Override
	protected void doLayout() {
		background.setSize(getWidth(), getHeight());
		exitButton.setX(Math.round(8 * scale));
		exitButton.setY(Math.round(8 * scale));

		// Validated first so its width is known before it is aligned 8 dp from the right edge.
		shareButton.validate();
		shareButton.setX(Math.round(getWidth() - shareButton.getWidth() - 8 * scale));
		shareButton.setY(Math.round(8 * scale));

		// Start is centred horizontally 40 dp above the bottom, and the HUD sits in the
		// bottom-left corner 10 dp in.
		startButton.setX(getWidth() / 2 - startButton.getWidth() / 2);
		startButton.setY(getHeight() - startButton.getHeight() - 40 * scale);

		hud.setX(10 * scale);
		hud.setY(getHeight() - hud.getHeight());

		float padding = 4 * scale;
		highScoreLabel.setX(getWidth() / 2);
		highScoreLabel.setY(getHeight() - padding);
		highScoreLabel.setPivotX(highScoreLabel.getWidth() / 2);
		highScoreLabel.setPivotY(highScoreLabel.getHeight());

		// Each layout pass puts the shoe back at the bottom centre.
		shoe.setPosition(getWidth() / 2, getHeight() - shoe.getSprite().getHeight());
	}

	private void onExitPressed (LibEvent e) {
		this.finish();
	}

	private void onSharePressed (LibEvent e) {
		AndroidApp.getInstance().mainThreadController.post(() -> onShare());
	}

	/**
	 * Messages are anchored at the scene's centre.
	 */
	private MessageBubble createMessage () {
		UiTheme style = app.getView().getStage().getUiManager().getStyle();
		MessageBubble m = new MessageBubble(style, this);
		m.anchorX = getWidth() / 2;
		m.anchorY = getHeight() / 2;
		return m;
	}

	private LibEventListener<LibEvent> touchListener = e -> dispatchTouch(e);

	/**
	 * Clears handled and routes by event type: 0 to began, 2 to moved and 1 to end.
	 */
	private void dispatchTouch (LibEvent e) {
		AbstractEvent event = (AbstractEvent) e;
		event.handled = false;
		switch (event.getType()) {
		case 0:
			onTouchBegan(event);
			break;
		case 2:
			onTouchMoved(event);
			break;
		case 1:
			onTouchEnd(event);
			break;
		default:
			break;
		}
	}

	private void onTouchEnd (AbstractEvent e) {
	}

	private void onTouchBegan (AbstractEvent e) {
		// Only the first touch of a gesture is marked consumed; moves are just handled.
		e.consumed = true;
		handleTouch(e);
	}

	private void onTouchMoved (AbstractEvent e) {
		handleTouch(e);
	}

	/**
	 * the frame listener advances the game by the time elapsed since the previous frame
	 */
	private LibEventListener<LibEvent> frameListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent (LibEvent e) {
			int frameTime = 16;
			long now = System.currentTimeMillis();
			long lastFrameIntervalMs = now - lastFrameTime;
			lastFrameTime = now;
			// Example: a 300 ms gap is treated as one 16 ms step, so the ball does not jump after
			// a pause.
			if (lastFrameIntervalMs > 250) lastFrameIntervalMs = frameTime; // treat a long pause as a single frame

			if (lastFrameIntervalMs <= frameTime) {
				advanceFrame(lastFrameIntervalMs);
			} else {
				// fill time till now by improvised steps
				int stepCount = Math.round(lastFrameIntervalMs / frameTime);
				long stepMs = lastFrameIntervalMs / stepCount;
				for (int i = 0; i < stepCount; i++) {
					advanceFrame(stepMs);
				}
			}

		}
	};

	private final LibEventListener<LibEvent> exitListener = e -> onExitPressed (e);
	private final LibEventListener<LibEvent> shareListener = e -> onSharePressed (e);

	/**
	 * Starts a new round without rebuilding the scene. Difficulty is already back at level 1 from
	 * gameOver, and the first ball comes one second later.
	 */
	private final LibEventListener<LibEvent> startListener = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent (LibEvent e) {
			gameOver = false;
			score = 0;
			MessageBubble message = createMessage();
			message.getLabel().setText(ErrorStrings.get("Start"));
			message.show();
			livesLeft = 3;
			updateBallVisibility();
			highScoreLabel.setVisible(false);

			shareTween.setMode(2);
			shareTween.slideToNearestEdge();
			startTween.setMode(2);
			startTween.slideToNearestEdge();

			// The shoe is reset to the bottom centre before it becomes active and slides back in.
			shoe.setPosition(getWidth() / 2, getHeight() - shoe.getSprite().getHeight());
			shoe.active = true;

			// bring in the shoe
			shoeTween.setMode(1);
			shoeTween.slideToNearestEdge();

			nextBallTime = System.currentTimeMillis() + 1000;
		}

	};

	private void onFrameFinished (LibEvent e) {
		onBallFinished();
	}

	/**
	 * Treats rotation as an x position: pan = x / width * 2 - 1 maps 0..width onto -1..1, and NaN
	 * gives 0. Example: x 300 on a 400 px scene gives 0.5. Volume is distance * 0.08, so 10 gives
	 * 0.8 and 1 gives 0.08.
	 */
	protected void playSound (String soundId, float distance, float rotation) {
		SoundScript ss = app.getView().getLandscapeController().getContext().getSoundScript();
		if (ss == null) return;
		float pan = 0;
		if (!Float.isNaN(rotation)) {
			pan = (rotation / getWidth() * 2) - 1;
		}
		float volume = distance * 0.08f;
		ss.startSound("yolib/" + soundId, volume, pan, 0);
	}

	/**
	 * Disposes and removes the ball in the field, not the argument. After game over it only cleans
	 * up.
	 */
	public void onBallLost (FallingBall ball) {
		this.ball.dispose();
		this.removeChild(this.ball.getDisplay());
		this.ball = null;
		if (gameOver) return;
		livesLeft -= 1;
		updateBallVisibility();
		float volume = 10;
		String soundId;

		// Lives left: a quiet gasp at volume 0.08, picking variant 1 or 2 at random. Last life: a
		// louder ouch at 0.8, followed by gameOver.
		if (livesLeft > 0) {
			volume = 1;
			int voiceVariant = (int)(Math.random() * 2) + 1;
			soundId = "man_gasp-0" + voiceVariant;
		}
		else {
			soundId = "bus_ouch";
		}
		playSound(soundId, volume, 0);
		if (livesLeft > 0) nextBallTime = System.currentTimeMillis() + 1000;
		else gameOver();
	}

	public Unit onShare () {
		this.shareScore();
		return null;
	}

	/**
	 * Counts a goal. The win message at 101 takes priority over the record message, and the record
	 * message needs a non-zero stored record.
	 */
	public void onGoalScored() {
		score += 1;
		String extraMessage = null;
		if (score == 101) {
			extraMessage = ErrorStrings.get("You won!");

			// analytics
			Map<String, String> map = new HashMap<String, String>();
			map.put("action", "prize_score");
			Analytics.logEvent("game_football", map);

		} else if (score > highScore && highScore != 0 && !highScoreReached) {
			highScoreReached = true;
			extraMessage = ErrorStrings.get("High Score");
		}
		updateScoreLabel();
		// Every tenth goal raises the level and applies the new pace to the ball in play. For
		// example, goal 10 moves to level 2 and shows "10" if no other message is pending.
		if (score % 10 == 0) {
			if (extraMessage == null) extraMessage = "" + score;
			this.difficulty.setLevel(this.difficulty.getLevel() + 1);
			ball.setSpeedScale(difficulty.pace);
		}

		// Applause plays only when a message is shown.
		if (extraMessage != null) {
			// show message
			MessageBubble message = createMessage();
			message.setOffset(5);
			message.getLabel().setText(extraMessage);
			message.show();

			playSound("bus_applause", 10, 0);
		}

	}

	/**
	 * Unit-returning wrappers such as this one are called from the lambdas posted to the main
	 * thread.
	 */
	public Unit onRewardCheck () {
		this.checkReward();
		return null;
	}
	public Unit requestLandscape () {
        return lockLandscape();
    }
    public Unit requestPortrait () {
        return lockPortrait();
    }

	/**
	 * Skipped once the scene is disposed; otherwise it hands orientation back to the user's
	 * setting.
	 */
	private Unit lockLandscape () {
		if (this.isDisposed()) return null;
		app.getFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		return null;
	}

	/**
	 * Skipped when the scene is disposed, on tablets, or when there is no fragment.
	 */
	private Unit lockPortrait () {
		if (this.isDisposed()) return null;
		if (AndroidDevice.isTablet) return null;
		if (app.getFragment() == null) return null;
		app.getFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return null;
	}

}
