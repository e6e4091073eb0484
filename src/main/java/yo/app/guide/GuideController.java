/*
 * Lazily creates and disposes the guide intro, hints and tour for an App, and runs one mini game
 * at a time over the landscape screen. startGame hides the HUD, disables the event box, adds the
 * game and subscribes gameListener to its finish event. When that event fires, the UI is restored,
 * exitAction is queued on the game to remove and dispose it, and a posted task clears gameReady.
 * requestExit asks a running game to finish through the app's thread controller.
 */
package yo.app.guide;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Logger;

import lib.android.event.EventDispatcher;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.activity.guide.GuideHints;
import yo.activity.guide.GuideIntro;
import yo.activity.guide.GuideTour;
import yo.app.App;
import yo.app.game.minigame.Game;
import yo.app.hud.LandscapeScreen;

public final class GuideController {
	private final App app;
	/**
	 * Dispatched with a null payload right after a posted task changes gameReady, once on start
	 * and once on close.
	 */
	public EventDispatcher<?> gameListeners = new EventDispatcher<>();
	private GuideIntro intro;
	private GuideHints hints;
	private GuideTour tour;
	private boolean disposed;
	private Game game;
	/**
	 * Set only by the task posted after start and cleared only by the task posted after finish, so
	 * it can differ from whether game is held.
	 */
	private boolean gameReady;
	// Disposes the finished game and forgets it.
	private final Runnable exitAction;
	// Restores the landscape UI once the running game finishes.
	private final LibEventListener<LibEvent> gameListener;

	public GuideController(App app) {
		this.exitAction = () -> disposeGame(this);
		this.gameListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				LandscapeScreen landscape = GuideController.this.app.getView().getScreen();
				landscape.getHud().setVisible(true);
				landscape.getEventBox().setEnabled(true);
				// A null game here throws, because the game reference is meant to be cleared only
				// later by the queued exitAction.
				Game game = GuideController.this.getGame();
				if (game == null) {
					throw new IllegalStateException("Required value was null.");
				} else {
					game.runLater(GuideController.this.exitAction);

					final class GameClosedAction extends Lambda<Unit> implements Function0<Unit> {
						GameClosedAction() {
							super(0);
						}

						@Override
						public Unit invoke() {
							gameReady = false;
							gameListeners.dispatch(null);
							return Unit.INSTANCE;
						}
					}
					PlatformKt.getPlatformFactoryAlt().post(new GameClosedAction());
				}
			}
		};
		this.app = app;
	}

	/**
	 * Sets disposed first so exit requests still pending become no-ops, then disposes and clears
	 * each guide object that exists; a running game is left untouched.
	 */
	public final void dispose() {
		this.disposed = true;
		GuideIntro guideIntro = this.intro;
		if (guideIntro != null) {
			guideIntro.dispose();
		}

		this.intro = null;
		GuideHints guideHints = this.hints;
		if (guideHints != null) {
			guideHints.dispose();
		}

		this.hints = null;
		GuideTour guideTour = this.tour;
		if (guideTour != null) {
			guideTour.dispose();
		}

		this.tour = null;
	}

	public final void startGame(Game game) {
		// A second start is rejected with a logged error until both the game reference and the
		// ready flag have been cleared.
		if (this.game != null || this.gameReady) {
			Logger.error("Game is not null");
		} else {
			this.game = game;
			LandscapeScreen landscape = this.app.getView().getScreen();
			landscape.getHud().setVisible(false);
			landscape.getEventBox().setEnabled(false);
			landscape.addGame(game);
			game.onFinish.add(this.gameListener);
			game.start();

			final class GameStartedAction extends Lambda<Unit> implements Function0<Unit> {
				GameStartedAction() {
					super(0);
				}

				@Override
				public Unit invoke() {
					gameReady = true;
					gameListeners.dispatch(null);
					return Unit.INSTANCE;
				}
			}
			PlatformKt.getPlatformFactoryAlt().post(new GameStartedAction());
		}
	}

	public final Game getGame() {
		return this.game;
	}

	public final boolean hasGame() {
		return this.game != null;
	}

	/**
	 * Returns false without posting anything if the controller is disposed or the app surface is
	 * not ready; otherwise it posts the finish request and returns gameReady as it is now, before
	 * that request runs.
	 */
	public final boolean requestExit() {
		if (this.disposed) {
			return false;
		} else if (!this.app.isSurfaceReady()) {
			return false;
		} else {
			final class GameExitAction extends Lambda<Unit> implements Function0<Unit> {
				GameExitAction() {
					super(0);
				}

				@Override
				public Unit invoke() {
					// Checked again because dispose may run between posting and execution; a game
					// that is already finished is not finished a second time.
					if (disposed) {
						return Unit.INSTANCE;
					}
					Game game = getGame();
					if (game != null && !game.isFinished()) {
						game.finish();
					}
					return Unit.INSTANCE;
				}
			}
			this.app.getThreadController().post(new GameExitAction());
			return this.gameReady;
		}
	}

	public final GuideHints getGuideHints() {
		GuideHints created;
		// Created on first request; these getters do not check disposed, so a call after dispose
		// builds a fresh instance.
		if (this.hints == null) {
			created = new GuideHints(this.app);
			this.hints = created;
		}

		return this.hints;
	}

	public final GuideIntro getGuideIntro() {
		GuideIntro created;
		if (this.intro == null) {
			created = new GuideIntro(this.app);
			this.intro = created;
		}

		return this.intro;
	}

	public final GuideTour getGuideTour() {
		GuideTour created;
		if (this.tour == null) {
			created = new GuideTour(this.app);
			this.tour = created;
		}

		return this.tour;
	}

	/**
	 * Removes the game from the screen before disposing it, then clears the field so hasGame turns
	 * false; throws if no game is held.
	 */
	private static void disposeGame(GuideController guide) {
		guide.app.getView().getScreen().removeGame();
		Game games = guide.getGame();
		if (games == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			games.dispose();
			guide.game = null;
		}
	}
}
