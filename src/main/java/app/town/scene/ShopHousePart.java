/*
 * Extends a simple house with a garland, one room holding two windows and a door, and a ladybug
 * that turns a little on every tick while attached. While holiday 2 is active in the context, the
 * ladybug is hidden and a heart symbol is built beside it. That check repeats on attach and on
 * every context change. The room's wake and sleep times are drawn once per house from narrow
 * ranges.
 */
package app.town.scene;

import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.PointF;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;

import yo.lib.gl.effects.valentine.ValentineHeart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ShopHousePart extends SimpleHousePart {
	/**
	 * The room draws its wake time between 8 and 8.1 and its sleep time between 21 and 22 from
	 * these ranges.
	 */
	private static FloatRange wakeRange = new FloatRange(8f, 8.1f);

	private static FloatRange sleepRange = new FloatRange(21f, 22f);

	private LibEventListener heartSpinTicker = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent e) {
			// deltaMs is turned into seconds, so spinSpeed is in radians per second. At
			// 0.008726646, a 16 ms tick adds about 0.00014 rad and a full turn takes about 720 s;
			// the rotation is applied to the ladybug.
			float dt = (float) ShopHousePart.this.context.ticker.deltaMs / 1000f;
			float phi = dt * ShopHousePart.this.spinSpeed;
			ShopHousePart.this.ladybug.setRotation(ShopHousePart.this.ladybug
					.getRotation() + phi);
		}
	};

	public Door door;

	private ValentineHeart valentineHeart;
	private DisplayObject ladybug;
	private float spinSpeed = 0.008726646f;

	public ShopHousePart(String name, float vectorScale) {
		super(name, vectorScale);
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245f);
		garland.period = 2000;
		garland.offPhase = 0.1f;
		garland.frameFraction = 0.5f;
		garland.setStyle(1);
		add(garland);
	}

	private void refreshVisibility() {
		boolean showHeart = this.context.getHolidays().isActive(2);
		this.setHeartVisible(showHeart);
		this.ladybug.setVisible(!showHeart);
	}

	private void setHeartVisible(boolean visible) {
		// The heart counts as shown when it exists and its container is set. A request that
		// matches the current state returns at once, so repeated calls build or remove nothing.
		boolean isVisible = this.valentineHeart != null
				&& this.valentineHeart.container != null;
		if (isVisible == visible)
			return;
		if (!visible) {
			if (this.valentineHeart == null)
				return;
			if (this.valentineHeart.container == null)
				return;
			this.getContainer().removeChild(this.valentineHeart.container);
			this.valentineHeart.detach();
			return;
		}

		// The heart object is created once and reused, and each show attaches a freshly built
		// symbol to it.
		if (this.valentineHeart == null)
			this.valentineHeart = new ValentineHeart(this.context,
					this.getDistance());
		DisplayObjectContainer valentineHeartSymbol = (DisplayObjectContainer) this
				.buildDobForKey("ValentineHeartSymbol");

		this.valentineHeart.attach(valentineHeartSymbol);
		// Places the heart relative to the ladybug: with vectorScale 1 and the ladybug at (100,
		// 50), it sits at (102, 58), drawn at three quarters size.
		this.valentineHeart.container.setX(ladybug.getX() + 2f
				* this.getVectorScale());
		this.valentineHeart.container
				.setY(ladybug.getY() + 8f * this.getVectorScale());
		this.valentineHeart.container.setScaleX(0.75f);
		this.valentineHeart.container.setScaleY(0.75f);
		this.getContainer().addChild(this.valentineHeart.container);
	}
	
	@Override
	protected void doAttach() {
		// Looks up the ladybug first, because the ticker and refreshVisibility that follow both
		// use it.
		this.ladybug = this.getContainer().getChildByNameOrNull("ladybug");
		super.doAttach();
		this.context.ticker.onTick.add(this.heartSpinTicker);
		this.refreshVisibility();
	}

	@Override
	protected void doDetach() {
		this.context.ticker.onTick.remove(this.heartSpinTicker);
		// Hiding removes the heart's container and detaches the heart before the base class
		// detaches.
		this.setHeartVisible(false);
		super.doDetach();
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		super.doLandscapeContextChange(delta);
		// The holiday is rechecked on every context change, after the base house has handled the
		// delta.
		this.refreshVisibility();
	}

	@Override
	protected void doAddRooms() {
		this.myHouse.getRoomFactory();
		Room room = new Room(this.myHouse, 2);
		room.wakeTime = RandomUtil.randomInRange(wakeRange);
		room.sleepTime = RandomUtil.randomInRange(sleepRange);
		room.addChild(new SimpleWindow(room, "w1"));
		room.addChild(new SimpleWindow(room, "w2"));

		this.door = new Door(room);
		this.door.openSoundName = "door_open-01";
		this.door.closeSoundName = "door_close-01";
		// The door's enter point scales with the house: (496, 1119) at vectorScale 1. The door
		// then opens up to 120.
		this.door.enterScreenPoint = new PointF(
				this.getVectorScale() * 496.0F, this.getVectorScale() * 1119.0F);
		this.door.getController().setMaxAngle(120f);
		this.door.getController().setPivotAxis(1);
		room.addChild(this.door);
	}

	@Override
	protected void doUpdateLight(float[] colorTransform,
			float[] colorTransformMultiplier, boolean isAlphaSet) {
		updateNeonLight(ladybug, colorTransform, colorTransformMultiplier,
				isAlphaSet);
	}
}
