/*
 * Listens for changes in the hunt's egg model on behalf of an EggHunt, whose cached unfound count,
 * hint timer, bulb and badge it drives. Each event recounts the unfound eggs, and only a changed
 * count goes on: it is stored, the timer is stopped and restarted while eggs remain, the bulb is
 * hidden and the badge refreshed.
 */
package yo.app.badge;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import rs.lib.mp.Analytics;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import lib.android.AndroidApp;
import yo.host.Host;

class EggFoundListener implements LibEventListener<LibEvent> {

	final EggHunt eggHunt;

	EggFoundListener(EggHunt eggHunt) {
		this.eggHunt = eggHunt;
	}

	private Unit recordCompletion() {
		Host.getInstance().getModel().getEggHuntReward().grant();
		eggHunt.showCompletionDialog();
		Map<String, String> map = new HashMap<>();
		map.put("action", "complete");
		Analytics.logEvent("eggHunt", map);
		return null;
	}

	static Unit firstEggFound() {
		Map<String, String> map = new HashMap<>();
		map.put("action", "firstEggFound");
		Analytics.logEvent("eggHunt", map);
		return null;
	}

	@Override
	public void onEvent(LibEvent event) {
		// Repeated events with the same count of unfound eggs are ignored.
		final int eggsCount = eggHunt.getHuntController().countUnfound();
		if (eggHunt.unfoundCount == eggsCount) {
			return;
		}
		eggHunt.unfoundCount = eggsCount;
		// Stopped first so each find restarts the full hint delay; at zero the timer stays
		// stopped, so no bulb appears after completion.
		eggHunt.timer.stop();
		if (eggsCount != 0) {
			eggHunt.restartTimer();
		}
		eggHunt.ideaBulb.setShown(false);
		if (eggsCount == 0) {
			AndroidApp.getInstance().mainThreadController.post(() -> onCompletion());
		}
		else if (eggsCount == 14) {
			// 14 eggs left means the first one was just found
			AndroidApp.getInstance().mainThreadController.post(EggFoundListener::firstEggFound);
		}
		eggHunt.update();
	}

	public Unit onCompletion() {
		recordCompletion();
		return null;
	}
}
