package rs.lib.mp.sequence

import rs.lib.mp.event.EventFlow
import rs.lib.mp.thread.ThreadController

/**
 * Runs posted steps one at a time on [thread], each on a later turn of its loop, in the order
 * posted. [requestFrame] asks whoever renders that thread for a frame, through [onFrameRequest].
 */
class StepSequence(val thread: ThreadController) {
    @JvmField
    val onFrameRequest = EventFlow<StepSequence>()

    fun post(step: () -> Any?) {
        thread.post(Runnable { step() })
    }

    fun requestFrame() {
        onFrameRequest.dispatch(this)
    }
}
