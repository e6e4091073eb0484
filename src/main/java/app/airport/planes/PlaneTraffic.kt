/*
 * Schedules and spawns animated planes in a landscape layer once its plane sprite tree has loaded.
 * Two timers drive it. The short timer picks a landing or a fly-across flight. The long timer
 * sends a plane taxiing along the ground and then re-arms itself. Each plane is a PlanePart added
 * to one of two child containers and given a script, and a finish listener disposes it; the
 * landing and fly-across listeners restart the short timer, so those flights follow one another.
 */
package app.airport.planes

import app.landscape.LandscapePart
import kotlin.math.floor
import lib.android.util.PathUtils
import base.core.media.pool.SoundPool
import actor.Actor
import actor.ScreenSlideAnimation
import lib.core.random.WeightedRandom
import rs.lib.mp.Flags
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.PointF
import rs.lib.mp.display.SpriteTree
import rs.lib.mp.display.SpriteTreeDiskLoadTask
import rs.lib.mp.script.Script
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Timer
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

class PlaneTraffic(name: String, dir: String) : LandscapePart(name, dir) {
	/**
	 * Both delays are replaced with random ones in startShortTimer and startLongTimer before each
	 * start.
	 */
	private val shortTimer = Timer(1000L, 1)
	private val longTimer = Timer(1000L, 1)
	private val taxiContainer = LandscapePart("taxi_mc")
	val takeOffContainer = LandscapePart("take_off")

	init {
		// Planes find this traffic part as their container's parent.
		add(taxiContainer)
		add(takeOffContainer)
	}

	var soundController: SoundPool? = null
		private set
	var spriteTree: SpriteTree? = null
		private set

	/**
	 * firstLaunch shortens only the first short-timer wait after attach to 1000 ms; doAttach
	 * resets it.
	 */
	private var firstLaunch = true
	private var launchCount = 0

	private val timerListener = object : LibEventListener<LibEvent> {
		override fun onEvent(event: LibEvent) {
			launchRandomFlight()
		}
	}

	private val launchFromTakeOffRunnable = Runnable {
		animateLanding(pickPlane(takeOffContainer))
	}

	// Airline skins for the "FantasyAerobus" plane, with their pick weights
	private val skinPicker = WeightedRandom<String>(
		arrayOf(
			Pair(1f, "elParaguas"),
			Pair(0.5f, "blablaAir"),
			Pair(1f, "repaJet"),
			Pair(0.5f, "coronaAir"),
			Pair(1f, "fairAir"),
			Pair(0.2f, "fairAir2"),
			Pair(0.5f, "oFloat"),
			Pair(0.5f, "gotHigh"),
			Pair(1f, "hotWings"),
			Pair(1f, "untitled"),
			Pair(1f, "airAsia")
		)
	)

	/**
	 * The plane is removed before the next random flight is scheduled, so at most one short-timer
	 * flight is scheduled from each finish.
	 */
	private val landingFinishListener = object : Script.OnFinishListener {
		override fun onEvent(script: Script) {
			(script as PlaneScript).timer.dispose()
			script.part.dispose()
			startShortTimer()
		}
	}

	private val flyAcrossRunnable = object : Runnable {
		override fun run() {
			val part = pickPlane(takeOffContainer)
			val k = vectorScale
			val actor = part.getActor()
			val isRtl = hasWind()
			actor.scaleX = -1.0f
			actor.worldX = -actor.width / 2
			// With k = 1, worldY lands between 18 - 140 = -122 and 18 - 70 = -52.
			actor.worldY = (18.0 - (70.0 + Math.random() * 70.0) * k).toFloat()
			actor.isFlipX = isRtl
			// Planes whose isBoing1() is true fly at 375 per unit of k; all others fly at 350.
			val speed = if (part.isBoing1()) 375.0f else 350.0f
			actor.vx = speed * k
			actor.vy = 14f * 4 * k
			// With any wind, the plane starts past the right edge and flies left.
			if (isRtl) {
				actor.worldX = view.width + actor.width / 2
				actor.vx = -actor.vx
			}
			part.flipSkin()
			val plane = PlaneFlyAcross(part)
			plane.delayTimer.setDelay(10)
			// startX begins 200 * k further left than the actor itself.
			plane.startX = -actor.width / 2 - k * 200
			plane.endX = view.width + actor.width / 2f
			plane.amplitude = k * 18f
			// takeOffFinishListener is declared later, but it is read only when run() executes,
			// after construction.
			plane.onFinishCallback = takeOffFinishListener
			part.setScript(plane)
		}
	}

	private val takeOffFinishListener = object : Script.OnFinishListener {
		override fun onEvent(script: Script) {
			(script as PlaneScript).timer.dispose()
			script.part.dispose()
			startShortTimer()
		}
	}

	private val longTimerListener = object : LibEventListener<LibEvent> {
		override fun onEvent(event: LibEvent) {
			// The long timer re-arms on every tick, even when runWhenLoaded skips the taxi plane.
			runWhenLoaded(taxiRunnable)
			startLongTimer()
		}
	}

	private val taxiRunnable = Runnable {
		val part = pickPlane(taxiContainer)
		val k = vectorScale
		val actor = part.getActor()
		// Taxiing planes are drawn at two-thirds size, and the negative scaleX mirrors them.
		actor.scaleX = -2f / 3
		actor.scaleY = 2f / 3
		val fromRight = Math.random() < 0.5
		val fadeDistance = 100 * k
		val plane = ScreenSlideAnimation(actor)
		// Example with k = 1, a 1000-wide view and a 300-wide actor: the start is -150 - 100 =
		// -250, and the width is 1000 + 150 + 100 = 1250. A plane coming from the right starts at
		// 1250 with vx = -80.
		plane.startScreenX = -actor.width / 2f - fadeDistance
		plane.width = view.width + actor.width / 2f + fadeDistance
		plane.screenWidth = view.width.toFloat()
		plane.fadeDistance = fadeDistance
		actor.worldX = plane.startScreenX
		actor.vx = 80f * k
		if (fromRight) {
			actor.worldX = plane.width
			actor.vx = -actor.vx
		}
		part.flipSkin()
		actor.worldY = 5 * k
		actor.isFlipX = fromRight
		part.flipSkin()
		// Taxi planes restart no timer on finish, because the long timer re-arms itself.
		plane.onFinishCallback = planeDisposer
		part.setScript(plane)
	}

	private val planeDisposer = PlaneDisposer()

	override fun doAttach() {
		firstLaunch = true
		launchCount = 0
		// The timers start only while playing; otherwise doPlay(true) starts them later.
		if (isPlay) {
			startShortTimer()
			startLongTimer()
		}
		shortTimer.onTick.add(timerListener)
		longTimer.onTick.add(longTimerListener)
	}

	override fun doCreatePreloadTask(): Task {
		// spriteTree is set only when this task finishes, and runWhenLoaded waits for it.
		val task = SpriteTreeDiskLoadTask(landscape.renderer, landscape.assetsTextureDir + "/planes", 4)
		task.onFinishCallback = object : Task.OnFinishCallback {
			override fun onFinish(e: TaskEvent) {
				this@PlaneTraffic.spriteTree = task.spriteTree
			}
		}
		return task
	}

	override fun doDetach() {
		// Removing the listeners and stopping the timers keeps planes from spawning while
		// detached.
		shortTimer.onTick.remove(timerListener)
		longTimer.onTick.remove(longTimerListener)
		shortTimer.stop()
		longTimer.stop()
	}

	override fun doDispose() {
		soundController?.dispose()
		soundController = null
		spriteTree?.dispose()
		spriteTree = null
	}

	override fun doInit() {
		soundController = SoundPool(soundManager)
	}

	override fun doPlay(play: Boolean) {
		soundController?.setPlay(play)
		if (!play) {
			shortTimer.stop()
			longTimer.stop()
		} else {
			startShortTimer()
			startLongTimer()
		}
	}

	override fun doSpecialEvent(event: String): Boolean {
		if (PathUtils.isEqual(event, "q")) {
			runWhenLoaded(launchFromTakeOffRunnable)
			return true
		}
		if (PathUtils.isEqual(event, "w")) {
			runWhenLoaded(flyAcrossRunnable)
			return true
		}
		if (PathUtils.isEqual(event, "e")) {
			runWhenLoaded(taxiRunnable)
			return true
		}
		return false
	}

	override fun doStart() {
	}

	private fun startShortTimer() {
		// The frequent-animations flag blocks only this timer, so taxi planes still run unless all
		// animations are off.
		if (disabled || Flags.animationsOff || Flags.frequentAnimationsOff) {
			return
		}
		// The delay is uniform between 5000 and 20000 ms, truncated to a Long.
		var period = RandomUtil.randomFloat(5000f, 20000f).toLong()
		if (firstLaunch) {
			firstLaunch = false
			period = 1000
		}
		shortTimer.setDelay(period)
		shortTimer.start()
	}

	private fun startLongTimer() {
		if (disabled || Flags.animationsOff) {
			return
		}
		// The taxi interval is 30 to 120 seconds.
		val period = RandomUtil.randomFloat(30000f, 120000f).toLong()
		longTimer.setDelay(period)
		longTimer.start()
	}

	private fun launchRandomFlight() {
		launchCount++
		if (Math.random() < 0.5) {
			runWhenLoaded(launchFromTakeOffRunnable)
		} else {
			runWhenLoaded(flyAcrossRunnable)
		}
	}

	private fun runWhenLoaded(runnable: Runnable) {
		// This skips any spawn before preload finishes or after doDispose clears the tree.
		if (spriteTree == null) {
			return
		}
		runnable.run()
	}

	private fun pickPlane(parent: LandscapePart): PlanePart {
		val part: PlanePart
		// 60% of planes get a weighted airline skin. The other 40% pick one of the four
		// PLANE_SKINS with equal odds: floor(random * 4) gives 0..3, because random is below 1.
		if (Math.random() < 0.6) {
			part = this.createSkinPlane(parent, this.skinPicker.pick())
		} else {
			val index = floor((Math.random() * PlaneTraffic.PLANE_SKINS.size.toDouble())).toInt()
			part = PlanePart(PlaneTraffic.PLANE_SKINS[index])
			parent.add(part)
		}
		part.updateLight()
		return part
	}

	fun createSkinPlane(parent: LandscapePart, skinName: String): PlanePart {
		val part = PlanePart("FantasyAerobus")
		parent.add(part)
		val container = part.getActor().getContainer()
		// This throws IllegalStateException if the tree is not loaded; the private spawn paths
		// reach here only through runWhenLoaded.
		val tree = checkNotNull(spriteTree)
		val skin = tree.buildChildTree(container, skinName) as DisplayObjectContainer
		skin.name = "skin"
		val turbineMc = skin.getChildByNameOrNull("turbine")
		val turbinePoint = PointF()
		if (turbineMc != null) {
			// The turbine's origin is converted to global coordinates before re-parenting and back
			// to container-local after it. This keeps it in the same spot on screen when it moves
			// out of the skin.
			turbineMc.localToGlobal(turbinePoint, turbinePoint)
			container.addChild(turbineMc)
			container.globalToLocal(turbinePoint, turbinePoint)
			turbineMc.x = turbinePoint.x
			turbineMc.y = turbinePoint.y
			part.setLightOverlay(turbineMc)
		}
		val tailLabel = skin.getChildByNameOrNull("tailLabel")
		val tailPaint = skin.getChildByNameOrNull("tailPaint")
		// The label is masked by the paint only when the skin has both.
		if (tailLabel != null && tailPaint != null) {
			tailLabel.mask = tailPaint
		}
		return part
	}

	private fun hasWind(): Boolean {
		// Any positive wind speed counts; no threshold is applied.
		return this.context.windSpeed > 0.0f
	}

	private fun animateLanding(part: PlanePart) {
		val k = vectorScale
		val actor: Actor = part.getActor()
		val isRtl = hasWind()
		actor.scaleX = -1.0f
		actor.worldX = -actor.width / 2
		actor.worldY = 18 * k
		actor.isFlipX = isRtl
		// Landing planes fly level at the runway height of 18 * k, faster than fly-across planes.
		actor.vx = k * 595.0f
		actor.vy = 0f
		if (isRtl) {
			actor.worldX = view.width + actor.width / 2
			actor.vx = -actor.vx
		}
		part.flipSkin()
		val plane = PlaneLanding(part)
		plane.delayTimer.setDelay(10)
		plane.startX = -actor.width / 2
		plane.endX = view.width + actor.width / 2f
		// The amplitude is 400 * k, against 18 * k for a fly-across.
		plane.amplitude = 400 * k
		plane.onFinishCallback = landingFinishListener
		part.setScript(plane)
	}

	fun launchTaxiFlight() {
		// This always uses the first plane skin and flies left to right, starting 400 * k into the
		// view. It does not pass through runWhenLoaded.
		val part = PlanePart(PlaneTraffic.PLANE_SKINS[0])
		takeOffContainer.add(part)
		val k = vectorScale
		val actor = part.getActor()
		actor.scaleX = -1.0f
		actor.worldX = 400 * k
		actor.worldY = 18 * k
		actor.vx = k * 595.0f
		actor.vy = 0f
		val plane = PlaneLanding(part)
		plane.setInitialOffset(-400f)
		plane.delayTimer.setDelay(10)
		plane.startX = -actor.width / 2
		plane.endX = view.width + actor.width / 2f
		plane.amplitude = 200 * k
		plane.onFinishCallback = landingFinishListener
		part.setScript(plane)
	}

	fun triggerLandingPlane() {
		runWhenLoaded(launchFromTakeOffRunnable)
	}

	companion object {
		/**
		 * disabled is shared by every PlaneTraffic instance, and both timer starters check it.
		 */
		private var disabled = false
		private val PLANE_SKINS = arrayOf("Aerobus1", "Aerobus2", "Aerobus3", "Boing1")
	}
}
