/*
 * Spawns decorative airplanes into the landscape on a random timer. doInit creates the
 * DurationScript and must run before doAttach, which starts the first countdown. Each finish
 * spawns a plane and schedules the next countdown. Spawned planes stay in planes until their
 * onDisposed fires. doDetach cancels the timer and disposes the planes that remain.
 */
package yo.lib.gl.stage.landscape.parts.airplane

import app.core.textures.CoreView
import app.landscape.LandscapePart
import actor.ActorNode as Actor2dEvent
import rs.lib.mp.FloatRange
import rs.lib.mp.Logger
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.event.LibEventListener
import yo.lib.gl.stage.landscape.LandscapeActor

class AirplanesPart : LandscapePart() {
	private var debugPlane: Airplane? = null
	@JvmField
	var yRange: FloatRange
	@JvmField
	var distanceRange: FloatRange
	@JvmField
	var identityDistance: Float = 0f
	@JvmField
	var identityScale: Float = 0f
	@JvmField
	var color: Int = 0
	private val planes = java.util.ArrayList<Airplane>()
	private var delayRange = DELAY_RANGE
	private lateinit var delayScript:DurationScript

	init {
		yRange = FloatRange(500f, 850f)
		distanceRange = FloatRange(400f, 2500f)
		identityDistance = 1000f
		identityScale = 0.5f
		color = 0xc0ac89
	}

	/**
	 * Ignores finishes that come from a cancel, so cancelling in scheduleSpawn or doDetach never
	 * spawns a plane; otherwise it spawns one and starts the next countdown.
	 */
	private val onDelay = (object: LibEventListener<Script.ScriptEvent> {
		override fun onEvent(event: Script.ScriptEvent?) {
			if (delayScript.isCancelled) return
			spawn()
			scheduleSpawn()
		}
	})


	private fun scheduleSpawn() {
		// Cancelling first restarts the countdown from zero instead of leaving the old one
		// running.
		if (delayScript.isRunning) delayScript.cancel()
		// Each gap is drawn afresh from delayRange, which is 5000 to 480000 by default.
		val duration = RandomUtil.longInRange(delayRange).toLong()
		delayScript.setDuration(duration)
		delayScript.start()

	}

	override fun doAttach() {
		scheduleSpawn()
	}

	override fun doDetach() {
		if (delayScript.isRunning) delayScript.cancel()
		// Each pass disposes the current last plane. The pass count is fixed from the starting
		// size because onPlaneDisposed removes planes from the list as they are disposed.
		var i = 0
		val n = planes.size
		while (i < n) {
			planes[planes.size - 1].dispose()
			i++
		}
	}

	/**
	 * Only the listener is removed here; doDetach cancels the script itself.
	 */
	override fun doDispose() {
		delayScript.onFinishSignal.remove(onDelay)
	}

	override fun doInit() {
		val ticker = context.ticker
		delayScript = DurationScript(1000)
		delayScript.ticker = ticker
		delayScript.onFinishSignal.add(onDelay)
		delayScript.isPlay = true
	}

	override fun doSpecialEvent(specialEventName: String?): Boolean {
		// Spawns at once and leaves the running countdown untouched.
		if (specialEventName == "spawnAirplane") {
			spawn()
			return true
		}
		return false
	}


	fun spawn() {
		val vectorScale = vectorScale
		val y = RandomUtil.floatInRange(yRange) * vectorScale
		val landView = view
		val coreView = CoreView.getInstance()
		val coreTextureAtlas = coreView.coreTexturesRepo.getAircraftsTask()
		val textureAtlas = coreTextureAtlas.helper
		val dob = checkNotNull(textureAtlas).buildDobForKey("AirplaneMc") as DisplayObjectContainer
		val plane = Airplane(landView, dob)
		plane.setColor(color)
		plane.identityDistance = identityDistance
		plane.identityScale = identityScale
		plane.distance = RandomUtil.floatInRange(distanceRange)
		// Scale shrinks with distance. With the defaults, distance 2000 gives 1000 / 2000 * 0.5 =
		// 0.25, and distance 400 gives 1.25.
		plane.scale = plane.identityDistance / plane.distance * plane.identityScale
		plane.autoSizeAndHitArea()
		var rotation = 0f
		plane.speed = 0.07f * vectorScale
		plane.manualRotationSpeed = (Math.PI * 0.041666666666666664).toFloat()
		plane.rotation = 0f
		// About 30% of planes get a tilt of -5 to 5 degrees, converted to radians.
		if (Math.random() < 0.3) {
			rotation = RandomUtil.floatBetween(-5f, 5f)
			rotation = (rotation * Math.PI / 180).toFloat()
			plane.rotation = rotation
		}
		plane.direction = (if (Math.random() < 0.5) 1 else 2)
		// The plane starts off screen by half its width: left of x 0 for direction 2, past the
		// view's right edge otherwise.
		plane.worldX = if (plane.direction == 2) -plane.width / 2 else view.width + plane.width / 2
		plane.worldY = y
		val parentDisplayObject = container
		// The plane is inserted into container at a depth chosen by its distance.
		landscape.nestAtDistance(parentDisplayObject, plane, plane.distance)
		debugPlane = plane
		plane.onDisposed.subscribe(onPlaneDisposed)
		planes.add(plane)
	}

	/**
	 * Removes the disposed plane from planes and unsubscribes; it logs an error if the plane is
	 * not in the list.
	 */
	private val onPlaneDisposed = object : LibEventListener<Actor2dEvent> {
		override fun onEvent(event: Actor2dEvent?) {
			var plane = (event as Actor2dEvent).actor as LandscapeActor
			plane.onDisposed.unsubscribe(this)
			val i = planes.indexOf(plane)
			if (i == -1) {
				Logger.error("plane not found")
				return
			}
			planes.removeAt(i)
		}
	}

	companion object {
		private val DELAY_RANGE = FloatRange(5000f, 480000f)
	}
}
