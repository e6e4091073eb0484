/*
 * Routes people between a street, a bench and a house door, and keeps one busy flag that is copied
 * to the gate whenever it changes. Three entry points start the flows. createVisitScript serves a
 * man arriving through the gate, the exit handler serves a man leaving a seat, and the spawn
 * handler serves a man the door lets out. Each flow builds a script, and a finish callback often
 * chains it into a door script or a route to a random gate. Start and finish listeners on those
 * scripts raise and clear the busy flag. attachHandlers must run before the bench and door use the
 * handlers.
 */
package app.town.scene;

import java.util.ArrayList;

import rs.lib.mp.Logger;

import rs.lib.mp.script.Script;
import rs.lib.mp.script.SequenceScript;

import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

public class BenchVisitController {
	public Street street;
	public BenchPart bench;
	public DoorLocation doorLocation;
	public GateLocation gate;
	/**
	 * Runs when a man gets up from a seat. With half chance, and only while the door is idle, he
	 * walks to the door and through it. Otherwise he walks back onto the street and then on to a
	 * random gate.
	 */
	private BenchPart.ExitHandler exitHandler = new BenchPart.ExitHandler() {
		@Override
		public void onExit(BenchSeat seat, Man man) {
			Script script;
			if (Math.random() < 0.5 && !BenchVisitController.this.busy) {
				script = BenchVisitController.this.buildSeatToDoorRoute(seat);
			} else {
				script = BenchVisitController.this.buildSeatToStreetRoute(seat);
			}
			man.runScript(script);
		}
	};
	/**
	 * Runs when the door releases a man. His whole script, including the door passage and any walk
	 * after it, counts as busy from start to finish.
	 */
	private DoorLocation.SpawnHandler spawnHandler = new DoorLocation.SpawnHandler() {
		private void markBusy(Script.ScriptEvent e) {
			BenchVisitController.this.setBusy(true);
		}

		private void markIdle(Script.ScriptEvent e) {
			BenchVisitController.this.setBusy(false);
		}

		@Override
		public void handleSpawn(DoorLocation doorLocation, Man man) {
			Script script;
			if (BenchVisitController.this.busy) {
				Logger.log("Door is busy");
			}
			BenchVisitController.this.doorLocation.door.spawnMan(man);

			// All four checks must hold to send him to a seat. The seat is reserved before the
			// script is built, because the sequence reads the man from the reserved seat.
			if ((man.canSitFront) && (BenchVisitController.this.bench
					.isGoodCondition())
					&& (BenchVisitController.this.bench.haveVacantSeat())
					&& (Math.random() < 0.5D)) {
				BenchSeat seat = BenchVisitController.this.bench.reserveSeat(man);
				script = BenchVisitController.this.buildSeatEntrySequence(seat);
			} else {
				script = BenchVisitController.this.buildDoorEntryScript(man);
			}

			script.onStartSignal.addListener(e -> markBusy(e));
			script.onFinishSignal.addListener(e -> markIdle(e));

			man.runScript(script);
		}
	};
	private float doorZ;
	private boolean busy;

	public BenchVisitController(Street street, BenchPart bench,
			DoorLocation doorLocation, GateLocation gate, float doorZ) {
		this.street = street;
		this.bench = bench;
		this.doorLocation = doorLocation;
		this.gate = gate;
		this.doorZ = doorZ;
	}

	private void onScriptStart(Script.ScriptEvent e) {
		setBusy(true);
	}

	private void onScriptFinish(Man man, Script.ScriptEvent e) {
		if (e.script.isCancelled) {
			return;
		}
		setBusy(false);
		sendManToRandomGate(man);
	}

	private void onDoorStart(Script.ScriptEvent e) {
		setBusy(true);
	}

	private void onDoorFinish(Script.ScriptEvent e) {
		setBusy(false);
	}

	/**
	 * Writes the flag and updates the gate only on a real change, so repeated true or false calls
	 * from overlapping listeners do nothing extra.
	 */
	private void setBusy(boolean isBusy) {
		if (this.busy == isBusy) {
			return;
		}
		this.busy = isBusy;
		applyBusyToGate();
	}

	private void applyBusyToGate() {
		boolean isBusy = this.busy;
		this.gate.setBusy(isBusy);
	}

	/**
	 * Builds a route of three points: the seat's x at bench depth, two units off that depth
	 * (bench.z - 2), then a random x near the door. Starting the walk marks the door busy, and a
	 * normal finish runs the door script through runDoorExit.
	 */
	private ManRouteScript buildSeatToDoorRoute(BenchSeat seat) {
		if (this.busy) {
			Logger.log("Door is busy");
		}
		Man man = seat.man;
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		StreetLocation location = new StreetLocation();
		location.x = seat.getX();
		location.z = this.bench.z;
		route.add(location);

		StreetLocation finish = new StreetLocation();
		finish.x = seat.getX();
		finish.z = (this.bench.z - 2f);
		route.add(finish);
		Door door = this.doorLocation.door;
		finish = new StreetLocation();

		// random point within the door's enter radius
		finish.x = (float) (door.enterScreenPoint.x + 2 * door.enterRadius
				* (0.5D - Math.random()));
		route.add(finish);
		ManRouteScript routeScript = new ManRouteScript(man, route);
		routeScript.onFinishCallback = (s -> { runDoorExit(man, s); });
		routeScript.onStartSignal.addListener(e -> { onRouteStart(e); });
		routeScript.onFinishSignal.addListener(e -> { onRouteFinish(e); });
		return routeScript;
	}

	/**
	 * Uses the same first three points as the door route, then adds a fourth on the street at a
	 * random depth. It attaches no busy listeners, and a normal finish sends the man on to a
	 * random gate.
	 */
	private ManRouteScript buildSeatToStreetRoute(BenchSeat seat) {
		Man man = seat.man;
		Door door = this.doorLocation.door;

		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();

		StreetLocation location = new StreetLocation();
		location.x = seat.getX();
		location.z = this.bench.z;
		route.add(location);

		location = new StreetLocation();
		location.x = seat.getX();
		location.z = (this.bench.z - 2f);
		route.add(location);

		location = new StreetLocation();
		// With enterScreenPoint.x 500 and enterRadius 10, the value 0.5 - random lies in (-0.5,
		// 0.5], so x falls between 490 and 510.
		location.x = (float) (door.enterScreenPoint.x + 2 * door.enterRadius
				* (0.5D - Math.random()));
		route.add(location);

		location = new StreetLocation();

		// Ties this last point to the street through road, with its depth taken from
		// street.randomiseZ.
		location.road = this.street;
		location.z = this.street.randomiseZ();
		route.add(location);

		ManRouteScript routeScript = new ManRouteScript(man, route);
		routeScript.onFinishCallback = (s -> {
			onStreetRouteFinished(man, s);
		});
		return routeScript;
	}

	/**
	 * Runs the door script first, ending at the bench depth (z2 = bench.z). It then walks from
	 * wherever the door left him to the seat's x and into the seat itself. Only the door part
	 * marks the door busy.
	 */
	private SequenceScript buildSeatEntrySequence(BenchSeat seat) {
		if (this.busy) {
			Logger.log("Door is busy");
		}
		Man man = seat.man;
		SequenceScript seq = new SequenceScript();
		DoorScript script = new DoorScript(man, this.doorLocation);
		script.direction = 4;
		script.z2 = this.bench.z;
		script.onStartSignal.addListener(e -> { onSeatScriptStart(e); });
		script.onFinishSignal.addListener(e -> { onSeatScriptFinish(e); });
		seq.addChild(script);

		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();

		StreetLocation location = new StreetLocation();
		location.x = seat.getX();
		route.add(location);

		location = new BenchLocation(null, seat);
		route.add(location);

		ManRouteScript routeScript = new ManRouteScript(man, route);
		routeScript.startFromCurrentLocation = true;
		seq.addChild(routeScript);

		return seq;
	}

	/**
	 * Builds a door passage that ends at doorZ. On a normal finish busy clears and the man is sent
	 * to a random gate; a cancelled script returns before either step.
	 */
	private Script buildDoorEntryScript(Man man) {
		if (this.busy) {
			Logger.log("Door is busy");
		}
		DoorScript script = new DoorScript(man, this.doorLocation);
		script.direction = 4;
		script.z2 = this.doorZ;

		script.onStartSignal.addListener(e -> { onScriptStart(e); });
		script.onFinishSignal.addListener(e -> { onScriptFinish(man, e); });

		return script;
	}

	/**
	 * Asks the men controller for a random location relative to this gate, has the router fill the
	 * route from the gate to it, and runs that route at once. The log line only records the case
	 * where both points are the same object.
	 */
	private void sendManToRandomGate(Man man) {
		MenController controller = man.getStreetLife().getMenController();
		GateLocation finish = this.gate;
		StreetLocation start = controller.randomiseRouteFinish(man, finish);
		if (start == finish) {
			Logger.log("start == finish");
		}

		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		controller.getRouter().buildRoute(finish, start, route);
		ManRouteScript routeScript = new ManRouteScript(man, route);
		man.runScript(routeScript);
	}

	/**
	 * Walks from the current spot to a random depth 20 to 40 units past doorZ, then to the seat's
	 * x, then to one unit short of the bench depth, and finally into the seat. For doorZ 860 the
	 * first point's z lies between 880 and 900.
	 */
	private ManRouteScript buildStreetToSeatRoute(BenchSeat seat) {
		Man man = seat.man;

		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();

		StreetLocation location = new StreetLocation();
		location.z = ((float) (this.doorZ + 20f + 20f * Math.random()));
		route.add(location);

		location = new StreetLocation();
		location.x = seat.getX();
		route.add(location);

		location = new StreetLocation();
		location.z = (this.bench.z - 1f);
		route.add(location);

		location = new BenchLocation(null, seat);
		route.add(location);

		ManRouteScript routeScript = new ManRouteScript(man, route);
		routeScript.startFromCurrentLocation = true;
		return routeScript;
	}

	/**
	 * Builds a door script with direction 3 and no z2, which holds busy from start to finish. It
	 * ends both the seat-to-door walk and the door branch of createVisitScript.
	 */
	private DoorScript buildDoorExitScript(Man man) {
		if (this.busy) {
			Logger.log("Door is busy");
		}
		DoorScript script = new DoorScript(man, this.doorLocation);
		script.direction = 3;
		script.onStartSignal.addListener(e -> { onDoorStart(e); });
		script.onFinishSignal.addListener(e -> { onDoorFinish(e); });
		return script;
	}

	/**
	 * A cancelled walk stops here, so the door script only follows a walk that reached its last
	 * point.
	 */
	private void runDoorExit(Man man, Script routeScript) {
		if (routeScript.isCancelled) {
			return;
		}
		DoorScript script = buildDoorExitScript(man);
		man.runScript(script);
	}

	private void onRouteStart(Script.ScriptEvent event) {
		setBusy(true);
	}

	private void onRouteFinish(Script.ScriptEvent event) {
		// A finished walk goes on through the door, whose script keeps the door busy.
		if (!event.script.isCancelled) return;
		setBusy(false);
	}

	private void onStreetRouteFinished(Man man, Script routeScript) {
		if (routeScript.isCancelled) {
			return;
		}
		sendManToRandomGate(man);
	}

	private void onSeatScriptStart(Script.ScriptEvent event) {
		setBusy(true);
	}

	private void onSeatScriptFinish(Script.ScriptEvent event) {
		setBusy(false);
	}

	/**
	 * Called through the gate's enter script, and returns the script without running it. The
	 * result is either a walk to a newly reserved seat or the direction-3 door script.
	 */
	public Script createVisitScript(Man man) {
		Script script;
		// a busy door sends the visitor to the bench instead
		if ((man.canSitFront) && (this.bench.isGoodCondition())
				&& (this.bench.haveVacantSeat()) && ((Math.random() < 0.5D)
				|| this.busy)) {
			// The bench conditions are checked before a seat is reserved, also when the door is
			// busy.
			BenchSeat seat = this.bench.reserveSeat(man);
			script = buildStreetToSeatRoute(seat);
		} else {
			script = buildDoorExitScript(man);
		}
		return script;
	}

	/**
	 * Installs both handlers on the bench and door location; until this runs, neither one calls
	 * back into this controller.
	 */
	public void attachHandlers() {
		this.bench.exitHandler = this.exitHandler;
		this.doorLocation.spawnHandler = this.spawnHandler;
	}
}
