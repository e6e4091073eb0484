/*
 * Runs when the item's tip bubble finishes: if it ended closed, marking the ball tip as shown is
 * queued on the main thread, and the item's bubble reference is cleared either way.
 */
package yo.app.badge;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import lib.android.AndroidApp;
import rslib.android.gl.ui.TipBubble;
import yo.host.prefs.tips.BallTipPrefs;

class TipDismissListener implements LibEventListener<LibEvent> {

	final WorldCupItem item;

	TipDismissListener(WorldCupItem item)
	{
		this.item = item;
	}

	@Override
	public void onEvent(LibEvent e)
	{
		if(item.tipBubble.state == TipBubble.STATE_CLOSED) {
			AndroidApp.getInstance().mainThreadController.enqueue(() -> {
				BallTipPrefs.markShown();
				return null;
			});
		}
		item.tipBubble = null;
	}

}
