package lib.android.sprite

import android.view.MotionEvent
import rs.lib.mp.display.AbstractEvent

/**
 * A touch of the GL view for the display tree: an Android [MotionEvent] (kept as the native event)
 * in stage coordinates, stamped with the time it arrived.
 *
 * The display tree (PointerDispatcher, LandscapeHostTouchController) reads the pointer data under
 * these names: [getActionIndex] is the number of pointers down, [getPointerCount] the index of the
 * pointer the action is about, [getPointerTypeAt] the id of the pointer at an index, and
 * [getPointerIdAt] the index of the pointer with an id (-1 when that pointer is not down). The
 * horizontal and vertical drag flags (pressed, dragging) are set by the PointerDispatcher.
 */
class RenderTouchEvent(event: MotionEvent, time: Long) :
    AbstractEvent(event.actionMasked, event.x, event.y, time) {
    private val motionEvent: MotionEvent = event

    init {
        nativeEvent = event
    }

    override fun getActionIndex(): Int = motionEvent.pointerCount

    override fun getPointerCount(): Int = motionEvent.actionIndex

    override fun getPointerX(index: Int): Float = motionEvent.getX(index)

    override fun getPointerY(index: Int): Float = motionEvent.getY(index)

    override fun getPointerTypeAt(index: Int): Int = motionEvent.getPointerId(index)

    override fun getPointerIdAt(index: Int): Int = motionEvent.findPointerIndex(index)
}
