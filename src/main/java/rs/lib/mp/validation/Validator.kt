package rs.lib.mp.validation

import rs.lib.mp.thread.ThreadController

/**
 * Runs [validate] once per batch of invalidations: [invalidate] marks the state invalid and posts
 * a validation on the thread that created the validator; [validate] runs the runnable at once when
 * the state is invalid. [name] appears in errors and logs.
 */
class Validator(private val runnable: Runnable, val name: String) {
    private val thread: ThreadController? = ThreadController.current()
    private var isInvalid = false
    private var isPosted = false
    private var isDisposed = false

    private val postedValidate = Runnable {
        isPosted = false
        validate()
    }

    fun invalidate() {
        if (isDisposed) throw IllegalStateException("$name: validator disposed")
        isInvalid = true
        if (isPosted) return
        val t = thread ?: return
        isPosted = true
        t.post(postedValidate)
    }

    fun validate() {
        if (!isInvalid || isDisposed) return
        isInvalid = false
        runnable.run()
    }

    /** Drops a pending validation. */
    fun cancel() {
        isInvalid = false
        if (isPosted) {
            isPosted = false
            thread?.remove(postedValidate)
        }
    }

    fun dispose() {
        cancel()
        isDisposed = true
    }

    override fun toString(): String = "Validator($name)"
}
