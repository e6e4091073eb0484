package support.ui.anim.fade;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import rs.lib.mp.event.EventFlow;

/**
 * Fades a view from its current alpha to transparent; onFinishSignal is dispatched when the fade
 * ends or is cancelled.
 */
public final class FadeOutAnimation {
	public static final long DURATION_MS = 300L;

	public final EventFlow<Object> onFinishSignal = new EventFlow<>();
	private final View view;

	public FadeOutAnimation(View view) {
		this.view = view;
	}

	public void start() {
		view.animate().alpha(0f).setDuration(DURATION_MS).setListener(new AnimatorListenerAdapter() {
			private boolean finished;

			@Override
			public void onAnimationCancel(Animator animation) {
				finish();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				finish();
			}

			private void finish() {
				if (finished) return;
				finished = true;
				view.animate().setListener(null);
				onFinishSignal.dispatch(null);
			}
		});
	}
}
