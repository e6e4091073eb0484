package yo.lib.gl.town.bench;

import java.util.ArrayList;

import actor.ActorNode;
import app.weather.Weather;
import rs.lib.mp.FloatRange;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.ScaleTransform;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A bench with a few seats that passers-by sit on for a while. A man reserves a seat, walks to it
 * (route ending at a {@link BenchLocation}), sits until his leave time, then gets up and the exit
 * handler (or the street life) sends him on. With goodWeatherOnly nobody sits down in rain or
 * cold.
 */
public class BenchPart extends StaticObjectPart {
	public interface ExitHandler {
		void onExit(BenchSeat seat, Man man);
	}

	/** Shortest and longest stay on the bench, ms. */
	private static final long MIN_SIT_MS = 20000;
	private static final long MAX_SIT_MS = 60000;

	public final ArrayList<BenchSeat> seats = new ArrayList<BenchSeat>();
	/** World depth of the seats. */
	public float z = Float.NaN;
	/** Screen y of a sitting man's feet. */
	public float seatScreenY = Float.NaN;
	/** Screen x range the seats spread over. */
	public FloatRange screenXRange;
	/** Chance that each seat is taken when the bench is populated at start. */
	public float seatPopulateMaxChance = 0f;
	public boolean goodWeatherOnly = true;
	public ExitHandler exitHandler;
	public StreetLife streetLife;
	private long time = 0;

	private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			tick(getContext().timeline.deltaMs);
		}
	};

	private final LibEventListener<ActorNode> onManDisposed = new LibEventListener<ActorNode>() {
		@Override
		public void onEvent(ActorNode e) {
			releaseMan((Man) e.actor);
		}
	};

	public BenchPart(String path, float distance, int seatCount) {
		super(path, distance);
		for (int i = 0; i < seatCount; i++) {
			this.seats.add(new BenchSeat(this, i));
		}
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		getContext().timeline.onTick.add(this.onTick);
	}

	@Override
	protected void doDetach() {
		getContext().timeline.onTick.remove(this.onTick);
		super.doDetach();
	}

	/**
	 * Sitting weather: no rain or snow falling and not freezing, or any weather when the bench is
	 * not for good weather only.
	 */
	public boolean isGoodCondition() {
		if (!this.goodWeatherOnly) {
			return true;
		}
		Weather weather = getContext().getWeather();
		if (weather.hasPrecipitation()) {
			return false;
		}
		float t = weather.temperature.getValue();
		return Float.isNaN(t) || t > 5f;
	}

	public boolean haveVacantSeat() {
		return findVacantSeat() != null;
	}

	public BenchSeat findVacantSeat() {
		for (BenchSeat seat : this.seats) {
			if (seat.isVacant()) {
				return seat;
			}
		}
		return null;
	}

	/**
	 * Reserves a random vacant seat for the man; with no vacant seat he shares a random one.
	 */
	public BenchSeat reserveSeat(Man man) {
		ArrayList<BenchSeat> vacant = new ArrayList<BenchSeat>();
		for (BenchSeat seat : this.seats) {
			if (seat.isVacant()) {
				vacant.add(seat);
			}
		}
		ArrayList<BenchSeat> pool = vacant.isEmpty() ? this.seats : vacant;
		BenchSeat seat = pool.get((int) (Math.random() * pool.size()));
		if (seat.occupied && seat.man != null) {
			leave(seat);
		}
		if (seat.man != null) {
			seat.man.onDisposed.remove(this.onManDisposed);
		}
		seat.man = man;
		seat.occupied = false;
		man.onDisposed.add(this.onManDisposed);
		return seat;
	}

	public float getSeatX(int index) {
		FloatRange range = this.screenXRange;
		float screenX;
		if (range == null) {
			screenX = 0f;
		} else {
			screenX = range.getStart() + (range.getEnd() - range.getStart()) * (index + 0.5f) / this.seats.size();
		}
		ScaleTransform projector = getView().getHasProjector() ? getView().getProjector() : null;
		if (projector == null || Float.isNaN(this.z)) {
			return screenX;
		}
		return projector.scaleForward(screenX, this.z);
	}

	/**
	 * The man reaches his seat and sits down for a random while.
	 */
	public void sitDown(BenchSeat seat, Man man) {
		if (seat.man != man) {
			if (seat.man != null) {
				seat.man.onDisposed.remove(this.onManDisposed);
			}
			seat.man = man;
			man.onDisposed.add(this.onManDisposed);
		}
		seat.occupied = true;
		seat.leaveTime = this.time + MIN_SIT_MS + (long) (Math.random() * (MAX_SIT_MS - MIN_SIT_MS));
		man.setWorldX(seat.getX());
		man.setWorldZ(this.z);
		man.sitDown(this.seatScreenY);
	}

	/**
	 * Seats a newly made man at once, as if he had been sitting there already.
	 */
	public void populateSeat(BenchSeat seat, Man man) {
		seat.man = man;
		man.onDisposed.add(this.onManDisposed);
		sitDown(seat, man);
		// he has sat already for a part of his stay
		seat.leaveTime = this.time + (long) (Math.random() * MAX_SIT_MS);
	}

	private void tick(long ms) {
		this.time += ms;
		for (BenchSeat seat : this.seats) {
			if (!seat.occupied || seat.man == null || this.time < seat.leaveTime) {
				continue;
			}
			leave(seat);
		}
	}

	/**
	 * The man gets up; the exit handler decides where he goes, else the street life sends him to a
	 * random gate.
	 */
	public void leave(BenchSeat seat) {
		Man man = seat.man;
		seat.occupied = false;
		if (man == null) {
			return;
		}
		man.onDisposed.remove(this.onManDisposed);
		man.standUp();
		ExitHandler handler = this.exitHandler;
		if (handler != null) {
			// The handler builds the man's route from the seat, so the seat keeps him until then.
			handler.onExit(seat, man);
			seat.man = null;
			return;
		}
		seat.man = null;
		StreetLife life = this.streetLife;
		if (life == null) {
			man.dispose();
			return;
		}
		StreetLocation here = new StreetLocation();
		here.x = seat.getX();
		here.z = this.z;
		life.getMenController().sendToRandomGate(man, here);
	}

	private void releaseMan(Man man) {
		for (BenchSeat seat : this.seats) {
			if (seat.man == man) {
				seat.man = null;
				seat.occupied = false;
			}
		}
	}

	@Override
	protected void doDispose() {
		for (BenchSeat seat : this.seats) {
			if (seat.man != null) {
				seat.man.onDisposed.remove(this.onManDisposed);
				seat.man = null;
			}
		}
		super.doDispose();
	}
}
