/*
 * Lets the user pick a creature up by dragging upward and then drop it under a parachute. Starting
 * pauses the creature's current script, makes this script the creature's script and saves its
 * screen point, world point and animation state before switching the body to "walk". Pointer moves
 * then decide between giving up (horizontal drag before pickup) and carrying the creature, mapping
 * pointer deltas through the parent and projector into world X and Y. On release above ground a
 * CreatureParachuteScript runs, and an uncancelled finish restores the saved animation and the
 * previous script.
 */
package yo.lib.gl.town.creature

import rs.lib.mp.display.AbstractEvent as MouseEvent
import rs.lib.mp.display.PointF
import rs.lib.mp.script.Script

class CreatureDragScript(creature: Creature) : CreatureScript(creature) {
    private var oldScreenPoint: PointF? = null
    private lateinit var oldWorldPoint: PointF
    var isPicked = false
    private lateinit var dragScreenPoint: PointF
    var prevScript: Script? = null
    var oldStateName: String? = null
    var wasStatePlaying = false
    var wasBodyPlaying = false
    private var oldTimeScale = 1f

    override fun doStart() {
        super.doStart()
        // Creatures that forbid upward dragging cancel at once, so doFinish skips restoring
        // anything.
        if (!creature.canDragUp) {
            cancel()
            return
        }
        prevScript = creature.script
        // The interrupted script is paused, not cancelled, so doFinish can hand control back to
        // it.
        if (prevScript != null) {
            prevScript!!.isPlay = false
        }
        creature.script = this
        dragScreenPoint = PointF(creature.screenX, creature.screenY)
        oldScreenPoint = dragScreenPoint
        oldWorldPoint = PointF(creature.worldX, creature.worldY)
        var state = creature.body.getCurrentArmature().getAnimation()
        // Saved so the doubled speed used while carrying can be undone in doFinish.
        oldTimeScale = state.getTimeScale()

        val animationState = state.getState()
        oldStateName = animationState?.getName()
        wasBodyPlaying = creature.body.isPlay()
        wasStatePlaying = state.getState()?.isPlaying() ?: false
        creature.body.setAnimationName("walk")
        creature.body.startAnimation()
        creature.body.setPlay(isPlay)
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        creature.body.setPlay(play)
    }

    override fun doFinish() {
        // Cancelled runs leave the body and the creature's script as they are.
        if (isCancelled) return
        creature.body.setPlay(wasBodyPlaying)
        var animation = creature.body.getCurrentArmature().getAnimation()
        animation.setTimeScale(oldTimeScale)
        if (wasStatePlaying) {
            animation.gotoAndPlay(oldStateName)
        } else {
            animation.gotoAndStop(oldStateName)
        }
        creature.script = prevScript
    }

    val p1 = PointF()
    val p2 = PointF()

    override fun doMotion(e: MouseEvent) {
        // Marks the event handled only while the creature is carried, so other handlers still see
        // a plain drag.
        e.handled = isPicked
        if (e.isDown) {
            // A new press re-anchors the drag at the creature's current screen point and stops any
            // running parachute descent.
            dragScreenPoint = PointF(creature.screenX, creature.screenY)
            if (subScript != null) {
                subScript!!.cancel()
            }
            return
        }
        if (e.isMove) {

            val dragStartPoint = checkNotNull(actor.dragStartPoint)
            // A sideways drag that started before pickup ends the script without carrying the
            // creature.
            if (actor.isHorizontalDragged && !isPicked) {
                finish()
                return
            }

            if (actor.isVerticalDragged && !actor.isHorizontalDragged) {
                // Pickup happens only when a purely vertical drag has moved to a smaller global y
                // than its start.
                if (e.globalY - dragStartPoint.y < 0) {
                    isPicked = true
                }
            }

            if (isPicked) {
                p1.x = dragStartPoint.x
                p1.y = dragStartPoint.y
                p2.x = e.globalX
                p2.y = e.globalY
                val parent = checkNotNull(creature.parent)
                parent.globalToLocal(p1, p1)
                parent.globalToLocal(p2, p2)
                // New position = anchor + pointer delta in parent coordinates: anchor x 100, start
                // 50, pointer 80 gives 130.
                var mouseChangeX = dragScreenPoint.x + (p2.x - p1.x)
                var mouseChangeY = dragScreenPoint.y + (p2.y - p1.y)

                val projector = creature.projector
                if (projector != null) {
                    // The projector converts both coordinates into world units at the creature's
                    // depth.
                    mouseChangeX = projector.scaleForward(mouseChangeX, creature.worldZ)
                    mouseChangeY = projector.scaleBackward(mouseChangeY, creature.worldZ)
                }

                // The creature can never be carried below ground level.
                if (mouseChangeY < 0) mouseChangeY = 0f
                if (creature.canDragHorizontally) {
                    creature.worldX = mouseChangeX
                }
                creature.worldY = mouseChangeY
                creature.body.getCurrentArmature().getAnimation().setTimeScale(2f)
            }
        } else if (e.isUp) {
            // A release at ground level finishes directly with no parachute.
            if (creature.worldY == 0f) {
                finish()
                return
            }
            // The descent starts from the world Y recorded at drag start, and only an uncancelled
            // descent finishes this script.
            var subScript = CreatureParachuteScript(creature, oldWorldPoint.y)
            subScript.onFinishCallbackFun = lambda@{
                if (it.isCancelled) return@lambda
                finish()
            }
            runSubScript(subScript)
        }
    }
}
