/*
 * Wraps a display object as a stage actor placed in world coordinates (worldX, worldY, worldZ). An
 * optional ScaleTransform projects those coordinates to screen x, y and a depth scale, and the
 * sign of the x scale mirrors the content by direction and isFlipX. The actor holds one current
 * Script and at most one queued nextScript, and finish signals and control points pass control
 * from one to the next. A Ticker drives tick, which passes elapsed milliseconds to the current
 * script. Pointer events go through doMotion into drag tracking, the current ActorScript and tap
 * dispatch.
 */
package actor

import lib.android.event.EventDispatcher
import rs.lib.mp.Logger
import rs.lib.mp.device2.DeviceMetrics
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.gl.ScaleTransform
import rs.lib.mp.script.Script
import rs.lib.mp.time.Ticker

/**
 * The constructor throws RuntimeException when content is null; content is added as a child in
 * doAdded and removed in doRemoved.
 */
open class Actor(content: DisplayObject?): DisplayObjectContainer() {

    /**
     * Returns the applied display scale, which includes zScale and the flip sign, unlike getScale,
     * which returns the stored _scaleX.
     */
    fun getDobScale(): Float {
        return super.getScaleX()
    }
    /**
     * Writes screen x directly, so worldX is not changed.
     */
    fun setDobX(v: Float) {
        super.setX(v)
    }
    fun setDobY(v: Float) {
        super.setY(v)
    }

    var isIdle = false
    private var locationTransform: LocationTransform? = null
    var ax = 0f
    /**
     * Moves the onTickerTick listener from the old ticker to the new one; null detaches ticking.
     */
    var ticker: Ticker? = null
        set(value) {
            if (field == value) return
            this.ticker?.run {
                onTick?.remove(onTickerTick)
            }
            field = value
            if (value == null) return
            value.onTick.add(onTickerTick)
        }
    /**
     * Moves the finish listener to the new script and gives it the current isPlay.
     */
    var script: Script? = null
        set(value) {
            if (field == value) return
            this.script?.onFinishSignal?.remove(onScriptFinish)
            field = value
            value?.onFinishSignal?.add(onScriptFinish)
            updateScriptPlay()
        }
    /**
     * Queued script, started when the current one finishes without being cancelled or at a control
     * point.
     */
    private var nextScript: Script? = null
    /**
     * Global position of the last down event, null after up; each change dispatches onPressChange,
     * and isPressed reads it.
     */
    var dragStartPoint: PointF? = null
        private set(value) {
            if (field == value) return
            field = value
            onPressChange.dispatch()
        }

    /**
     * True while the actor is being put on stage; play changes made then do not call doPlayChange.
     */
    protected var addingToStage = false

    /**
     * Each change is passed on to the current script.
     */
    open var isPlay = true
        set(value) {
            if (field == value) return
            field = value
            updateScriptPlay()
            if (!addingToStage) doPlayChange(value)
        }
    var dragScript: ActorScript? = null
    var createDragScript: ((h:Actor) -> ActorScript)? = null
    /**
     * User-set scale, before zScale and mirroring are applied in updateDobScale.
     */
    private var _scaleX: Float = 1f
    private var _scaleY: Float = 1f
    open var direction: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
        }
    var mcDirection: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
        }
    var isFlipX: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
            onFlipX.dispatch(null)
        }
    @JvmField
    var vy = 0f
    @JvmField
    var vx = 0f
    @JvmField
    var vz = 0f
    var targetVx = 0f
    var width = 0f
    var height = 0f
    var projector: ScaleTransform? = null
    /**
     * Without a projector, screen x equals worldX; with one, screen x is scaleToLocal(worldX,
     * worldZ).
     */
    var worldX = 0f
        set(value) {
            if (field == value) return
            field = value
            if (locationTransform != null) throw NullPointerException()
            val p = projector
            if (p == null) {
                super.setX(value)
                return
            }
            super.setX(p.scaleToLocal(worldX, worldZ))
        }
    var worldY = 0f
        set(value) {
            if (field == value) return
            field = value
            if (locationTransform != null) throw NullPointerException()
            val p = projector
            if (p == null) {
                super.setY(value)
                return
            }
            super.setY(p.transform(worldY, worldZ))
        }
    /**
     * Depth changes screen x and y when projected, the z order when enabled, and zScale.
     */
    var worldZ = 0f
        set(value) {
            if (field == value) return
            field = value
            projector?.run {
                super.setX(scaleToLocal(worldX, worldZ))
                super.setY(transform(worldY, worldZ))
            }
            if (isZOrderUpdateEnabled) updateZOrder()
            updateDobScale()
        }
    var isZOrderUpdateEnabled = false
        set(value) {
            if (field == value) return
            field = value
        }
    /**
     * 1 when there is no projector, so the scale is unchanged.
     */
    val zScale: Float
        get() {
            val p = projector
            return p?.getLevel(worldZ) ?: 1f
        }
    var isHorizontalDragged: Boolean = false
    var isVerticalDragged: Boolean = false

    @JvmField
    var content: DisplayObject = content ?: throw RuntimeException("dob is null")

    fun getContainer(): DisplayObjectContainer {
        return content as DisplayObjectContainer
    }

    fun isDragged(): Boolean {
        return isHorizontalDragged || isVerticalDragged
    }

    /**
     * Example: direction 1, mcDirection 2 gives flip true; with isFlipX false, flipped is true, so
     * _scaleX 1 and zScale 0.5 give scaleX -0.5 and scaleY 0.5. With isFlipX also true, the two
     * cancel and scaleX is 0.5. A mismatch with direction 0 or 3 does not mirror.
     */
    private fun updateDobScale() {
        val flip = (direction != mcDirection && (direction == 1 || direction == 2))
        // mirrored when exactly one of flipX and the direction mismatch applies
        val flipped = isFlipX && !flip || !isFlipX && flip
        val scale: Float = zScale
        super.setScaleX(_scaleX * scale * if (flipped) -1f else 1f)
        super.setScaleY(_scaleY * scale)
    }

    /**
     * Directions 2 and 3 give 1; all others give -1.
     */
    fun getDirectionSign(): Int {
        return if (direction == 2 || direction == 3) 1 else -1
    }

    private fun updateScriptPlay() {
        val play = isPlay
        script?.isPlay = play
    }

    @JvmField
    var toDisposeOnExit = true

    fun controlPoint() {
        handleControlPoint()
    }

    /**
     * When a script is queued, a running current script is cancelled, and the queued one starts
     * only if that cancel cleared script through onScriptFinish. A current script that is not
     * running blocks the switch.
     */
    private fun handleControlPoint() {
        onControlPoint.dispatch(null)
        val next = nextScript ?: return
        val s = script
        if (s != null) {
            if (!s.isRunning) return
            s.cancel()
            if (script != null) return
        }
        nextScript = null
        startScript(next)
    }

    /**
     * Recomputes screen y when the projector notifies; it is registered in doAdded and removed in
     * doRemoved.
     */
    private val onYProjectionChange = object: LibEventListener<Any> {
        public override fun onEvent(e:Any?) {
            val p = checkNotNull(projector)
            super@Actor.setY(p.transform(worldY, worldZ))
        }
    }

    /**
     * Ticks that arrive after disposal are ignored.
     */
    private val onTickerTick = object: LibEventListener<LibEvent> {
        public override fun onEvent(e: LibEvent?) {
            if (isDisposed) return
            val t = checkNotNull(ticker)
            tick(t.deltaMs)
        }
    }

    /**
     * A script that is no longer current only unsubscribes. A cancelled finish clears script but
     * leaves nextScript for the code that cancelled it to start.
     */
    private val onScriptFinish = object: LibEventListener<Script.ScriptEvent> {
        public override fun onEvent(e: Script.ScriptEvent?) {
            val s = (e as Script.ScriptEvent).script
            s.onFinishSignal.remove(this)
            if (script !== s) return
            script = null
            if (s.isCancelled) return
            val next = nextScript
            if (next != null) {
                nextScript = null
                startScript(next)
            }
        }
    }

    /**
     * Content is attached here, not in the constructor.
     */
    protected override fun doAdded() {
        addChild(content)
        if (isZOrderUpdateEnabled) updateZOrder()
        super.doAdded()
        projector?.listeners?.add(onYProjectionChange)
    }

    /**
     * The ticker goes first so no tick runs during teardown; the queued script is dropped before
     * the current one is cancelled.
     */
    override fun doDispose() {
        ticker = null
        nextScript = null

        script?.let {
            if (it.isRunning) it.cancel()
            script = null
        }
        onDisposed.dispatch(ActorNode("disposed", this))
    }

    /**
     * A down resets both drag flags and, when no drag script is active, builds one from
     * createDragScript and starts it; its finish callback clears dragScript so a later down can
     * create another.
     */
    override fun doMotion(t: AbstractEvent) {
        t.handled = true
        if (t.isDown) {
            dragStartPoint = PointF(t.globalX, t.globalY)
            isHorizontalDragged = false
            isVerticalDragged = false
            if (dragScript == null) {
                createDragScript?.let {
                    val dragScript = it(this)
                    dragScript.onFinishCallbackFun = { this.dragScript = null }
                    this.dragScript = dragScript
                    dragScript.start()
                }
            }
        } else if (t.isMove) {
            isHorizontalDragged = t.isPressed
            isVerticalDragged = t.isDragging
        } else if (t.isUp) {
            dragStartPoint = null
        }

        updateScriptPlay()

        var s = script
        if (s != null && s is ActorScript) s.motion(t)

        // A tap is reported on up only when neither drag flag was set by the last move.
        if (t.isUp && !isDragged()) tap(t)
    }

    /**
     * Order: subclass hook, then the current ActorScript, then onTap listeners.
     */
    fun tap(t: AbstractEvent) {
        doTap(t)
        val s = script
        if (s is ActorScript) s.tap(t)
        onTap.dispatch(t)
    }

    protected open fun doPlayChange(playing: Boolean) {

    }

    protected open fun doTap(t: AbstractEvent) {

    }

    /**
     * Undoes doAdded: detaches content and the projection listener.
     */
    protected override fun doRemoved() {
        if (content.parent != null) removeChild(content)
        val p = projector
        p?.listeners?.remove(onYProjectionChange)
        super.doRemoved()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // With autodispose, leaving the stage disposes the actor once.
        if (autodispose && !isDisposed) dispose()
    }

    public fun getScreenX(): Float {
        return super.getX()
    }

    public fun getScreenY(): Float {
        return super.getY()
    }

    /**
     * Converts the screen value back to world space with scaleForward at the current depth; the
     * worldX setter then reprojects it.
     */
    public fun setScreenX(value: Float) {
        val p = projector
        if (p == null) {
            worldX = value
            return
        }
        worldX = p.scaleForward(value, worldZ)
    }

    public fun setScreenY(value: Float) {
        val p = projector
        if (p == null) {
            worldY = value
            return
        }
        worldY = p.scaleBackward(value, worldZ)
    }

    public override fun getScaleX(): Float {
        return super.getScaleX()
    }

    public override fun setScaleX(value: Float) {
        _scaleX = value
        updateDobScale()
    }

    public override fun getScaleY(): Float {
        return super.getScaleY()
    }

    public override fun setScaleY(value: Float) {
        _scaleY = value
        updateDobScale()
    }

    /**
     * Returns _scaleX alone, without zScale or mirroring; setScale sets both axes.
     */
    public override fun getScale(): Float {
        return _scaleX
    }

    public override fun setScale(value: Float) {
        _scaleY = value
        _scaleX = value
        updateDobScale()
    }

    /**
     * Passes the delta in milliseconds to the current script; subclasses may add more.
     */
    open fun tick(time: Long) {
        val s = script
        s?.run {
            tick(time)
        }
    }

    /**
     * Reapplies z order and scale without changing worldZ.
     */
    fun reflectZ() {
        updateZOrder()
        updateDobScale()
    }

    fun runScript(s: Script) {
        runScript(s, false)
    }

    fun runNextScript(s: Script) {
        runScript(s, true)
    }

    /**
     * A request equal to the current or queued script is ignored, and a different queued script is
     * cancelled. With checkPlayState, a running script on a non-idle actor makes the new script
     * wait in nextScript; otherwise it starts at once and replaces the current one.
     */
    private fun runScript(nextScript: Script, checkPlayState: Boolean) {
        if (script == nextScript) return
        val ns = this.nextScript
        if (ns == nextScript) return
        if (ns != null) {
            ns.cancel()
            this.nextScript = null
        }
        var script = this.script
        if (checkPlayState && script != null && script.isRunning && !isIdle) {
            this.nextScript = nextScript
            return
        }
        startScript(nextScript)
    }

    /**
     * script is cleared before cancel so onScriptFinish sees a stale script and only unsubscribes;
     * the new script is then installed, which subscribes it and sets its play flag, before start.
     */
    private fun startScript(c: Script) {
        if (script != null) {
            script?.let {
                script = null
                it.cancel()
            }
        }
        script = c
        c.start()
    }

    protected open fun doExited() {

    }

    @JvmField
    var onControlPoint = EventDispatcher<LibEvent>()
    @JvmField
    val onExit = EventFlow<ActorNode>()
    @JvmField
    var onDisposed = EventDispatcher<ActorNode>()
    @JvmField
    var autodispose = false
    @JvmField
    var onFlipX = EventDispatcher<LibEvent>()
    @JvmField
    var onTap = EventFlow<AbstractEvent>()
    @JvmField
    var onPressChange = EventFlow<Any>()

    // Without an explicit size the hit area is at least 30 density-scaled pixels.
    @JvmOverloads
    public fun autoSizeAndHitArea(targetWidth: Int = -1, targetHeight: Int = -1) {
        // Example: screen density 2 gives a default of 60 pixels.
        val w = if (targetWidth == -1) (DeviceMetrics.getScreenDensity() * 30).toInt() else targetWidth
        val h = if (targetHeight == -1) (DeviceMetrics.getScreenDensity() * 30).toInt() else targetHeight
        var o = PointF()
        DisplayObjectUtil.computeOutPoint(content, o)
        width = o.x * scale
        height = o.y * scale

        // Example: content out point 20 by 20, scale 1 and density 2 give width 20 and a 60 by 60
        // hit rect from (-30, -30), centred on the origin.
        o.x = o.x.coerceAtLeast(w / scale.toFloat())
        o.y = o.y.coerceAtLeast(h / scale.toFloat())

        val hitRect = Rectangle(-o.x / 2f, -o.y / 2f, o.x, o.y)
        setHitRect(hitRect)
    }

    companion object {
        const val EVENT_EXIT = "exit"
        /**
         * Actors are compared by worldZ and other objects by pseudoZ.
         */
        @JvmStatic
        fun getDobZ(dob: DisplayObject) : Float {
            if (dob is Actor) return dob.worldZ
            return dob.pseudoZ
        }
    }

    public fun isPressed(): Boolean {
        return dragStartPoint != null
    }

    /**
     * The subclass hook runs first, then onExit listeners, then disposal if toDisposeOnExit is
     * set.
     */
    public fun exited() {
        doExited()
        onExit.dispatch(ActorNode("exit", this))
        if (toDisposeOnExit) dispose()
    }

    // Keeps visible siblings ordered by descending z.
    public fun updateZOrder() {
        val parent = parent ?: return
        val actorIndex = parent.children.indexOf(this)
        if (actorIndex == -1) Logger.logSevere("child is not inside parent")
        var targetIndex = actorIndex
        var i = actorIndex
        loop@ while (i != 0) {
            i--
            val d = parent.getChildAt(i)
            if (!d.isVisible) continue@loop
            var z = if (d is Actor) d.worldZ else (if (d.pseudoZ.isNaN()) continue@loop else  d.pseudoZ)
            if (!(worldZ > z)) break@loop
            targetIndex = i
        }
        loop@for (j in actorIndex until parent.children.size - 1) {
            val d = parent.getChildAt(j + 1)
            if (!d.isVisible) continue@loop
            val z = if (d is Actor) d.worldZ else (if (d.pseudoZ.isNaN()) continue@loop else  d.pseudoZ)
            if (!(worldZ < z)) break@loop
            targetIndex = j + 1
        }

        if (actorIndex == targetIndex) return
        parent.addChildAt(this, targetIndex)
    }

    public fun setLocationTransform(t: LocationTransform) {
        if (locationTransform !== t) throw NullPointerException()
    }
}
