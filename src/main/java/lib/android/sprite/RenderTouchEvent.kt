package lib.android.sprite

import android.view.MotionEvent
import rs.lib.mp.display.AbstractEvent

/**
 * A touch of the GL view for the display tree: an Android [MotionEvent] (kept as the native event)
 * in stage coordinates, stamped with the time it arrived.
 */
class RenderTouchEvent(event: MotionEvent, time: Long) :
    AbstractEvent(event.actionMasked, event.x, event.y, time) {
    private val motionEvent: MotionEvent = event

    init {
        nativeEvent = event
    }

    override fun getActionIndex(): Int = motionEvent.actionIndex

    override fun getPointerCount(): Int = motionEvent.pointerCount

    override fun getPointerX(index: Int): Float = motionEvent.getX(index)

    override fun getPointerY(index: Int): Float = motionEvent.getY(index)

    override fun getPointerTypeAt(index: Int): Int = motionEvent.getToolType(index)

    override fun getPointerIdAt(index: Int): Int = motionEvent.getPointerId(index)
}
