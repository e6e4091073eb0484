/*
 * Listener that ignores the event it receives and runs its wrapped callback; TaskAdapter attaches
 * it to a task's finish signal.
 */
package rs.lib.mp;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public final class TaskCompletionListener implements LibEventListener<LibEvent>

{

	final Callback callback;
	TaskCompletionListener(Callback callback)
	{
		super();
		this.callback = callback;
	}

	public void onEvent(LibEvent e) {
		this.callback.run();
	}
}
