package yo.app;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEventListener;

/**
 * Opens other pages (activities) for a result and hands the result back. A page started with
 * startForResult(code, ...) reports to the listener registered for that code; a page started with
 * start, startForResult(fragment, intent) or launch uses this switcher's own request code and
 * reports to onResult, events and pageChanged. The owner forwards its onActivityResult here
 * (handleActivityResult); codes that belong to nobody here are left to the owner.
 */
public class PageSwitcher {
	/**
	 * What one finished page returned. args[0] is the flag the owner passed with the result
	 * (true when the result arrived while the owner was ready).
	 */
	public static class Result implements Listener {
		public int requestCode;
		public int resultCode;
		public Intent data;
		public Object[] args;
	}

	/**
	 * The result as onResult listeners read it: success is resultCode == RESULT_OK, intent the
	 * returned data.
	 */
	public static class ActivityResult extends Result {
		public boolean success;
		public Intent intent;
	}

	/**
	 * The result as events listeners read it: values are the args.
	 */
	public static class ResultEvent extends ActivityResult {
		public Object[] values;
	}

	/**
	 * What pageChanged listeners receive.
	 */
	public interface Listener {
	}

	public final EventFlow<ActivityResult> onResult = new EventFlow<>();
	public final EventFlow<ResultEvent> events = new EventFlow<>();
	public final EventFlow<Listener> pageChanged = new EventFlow<>();
	private final int requestCode;
	private final Map<Integer, LibEventListener<Result>> listeners = new HashMap<>();
	private boolean isDisposed;

	public PageSwitcher() {
		this(1);
	}

	public PageSwitcher(int requestCode) {
		this.requestCode = requestCode;
	}

	public void register(int requestCode, LibEventListener<Result> listener) {
		listeners.put(requestCode, listener);
	}

	public void startForResult(int requestCode, Fragment fragment, Intent intent) {
		fragment.startActivityForResult(intent, requestCode);
	}

	public void startForResult(Fragment fragment, Intent intent) {
		startForResult(requestCode, fragment, intent);
	}

	public void start(Fragment fragment, Intent intent) {
		startForResult(requestCode, fragment, intent);
	}

	public void launch(Fragment fragment, Intent intent) {
		startForResult(requestCode, fragment, intent);
	}

	/**
	 * Returns false when the code is neither registered nor this switcher's own, so the caller
	 * can handle the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data, boolean flag) {
		if (isDisposed) {
			return false;
		}
		LibEventListener<Result> listener = listeners.get(requestCode);
		if (listener == null && requestCode != this.requestCode) {
			return false;
		}
		ResultEvent result = new ResultEvent();
		result.requestCode = requestCode;
		result.resultCode = resultCode;
		result.data = data;
		result.args = new Object[] {flag};
		result.success = resultCode == Activity.RESULT_OK;
		result.intent = data;
		result.values = result.args;
		if (listener != null) {
			listener.onEvent(result);
			return true;
		}
		onResult.dispatch(result);
		events.dispatch(result);
		pageChanged.dispatch(result);
		return true;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return handleActivityResult(requestCode, resultCode, data, true);
	}

	public void dispose() {
		isDisposed = true;
		listeners.clear();
		onResult.removeAll();
		events.removeAll();
		pageChanged.removeAll();
	}
}
