package rs.lib.mp.sequence

import rs.lib.mp.thread.ThreadController

/**
 * Gives the step sequence of the main thread.
 */
object StepSequenceFactory {
    private var mainSequence: StepSequence? = null

    @JvmStatic
    fun getInstance(): StepSequenceFactory = this

    fun getMainSequence(): StepSequence {
        return mainSequence ?: StepSequence(ThreadController.main).also { mainSequence = it }
    }
}
