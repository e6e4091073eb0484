/*
 * Runs its children one after another, each optionally after a delay counted by a single reused
 * Timer. A child's normal finish starts the next entry, a cancelled child cancels the whole
 * sequence, and an empty queue finishes it. Entries are removed as they start, so getChildCount()
 * reports only the children still waiting.
 */
package rs.lib.mp.script

import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Timer

class SequenceScript : Script() {
    private var currentScript: Script? = null
    private var timer: Timer? = null
    private val children = ArrayList<ChildEntry>()
    /**
     * Fires once per delay: it detaches itself before starting the pending child.
     */
    private val tickListener =
        object : LibEventListener<LibEvent> {
            override fun onEvent(e: LibEvent) {
                checkNotNull(timer).onTick.remove(this)
                startCurrentScript()
            }
        }

    private val finishListener =
        object : LibEventListener<ScriptEvent> {
            override fun onEvent(e: ScriptEvent) {
                // The child is detached before cancel() so that doCancel() does not try to cancel
                // it again.
                if (e.script.isCancelled) {
                    this@SequenceScript.currentScript?.onFinishSignal?.remove(this)
                    this@SequenceScript.currentScript = null
                    cancel()
                } else {
                    if (!this@SequenceScript.isRunning) {
                        return
                    }
                    startNextChild()
                }
            }
        }

    private fun startCurrentScript() {
        val script = checkNotNull(currentScript)
        script.isPlay = isPlay
        script.onFinishSignal.add(finishListener)
        script.start()
    }

    private fun startNextChild() {
        // Example: A (delay 0) then B (delay 500). doStart() starts A at once; A's finish arms the
        // timer with 500, its tick starts B, and B's finish lands here with an empty queue.
        if (children.size == 0) {
            finish()
            return
        }
        val entry = children.removeAt(0)
        currentScript = entry.script
        var delay = entry.delay
        if (delay == 0L) {
            startCurrentScript()
            return
        }
        var timer = this.timer
        if (timer == null) {
            timer = Timer(1000L, 1)
            this.timer = timer
        }
        timer.onTick.add(tickListener)
        timer.delay = delay
        timer.reset()
        timer.start()
    }

    protected override fun doCancel() {
        val script = currentScript ?: return
        // Detaching first keeps the child's finish dispatch from re-entering finishListener, which
        // would call cancel() on this sequence a second time.
        script.onFinishSignal.remove(finishListener)
        currentScript = null
        script.cancel()
    }

    protected override fun doFinish() {
        // Stopping and dropping the timer keeps a pending delayed start from firing after the
        // sequence has ended.
        var timer = this.timer
        if (timer != null) {
            timer.stop()
            timer.onTick.remove(tickListener)
            this.timer = null
        }
    }

    protected override fun doPlay(play: Boolean) {
        var timer = this.timer
        if (timer != null) {
            timer.setPlay(play)
        }
        currentScript?.isPlay = play
    }

    protected override fun doStart() {
        startNextChild()
    }

    fun addChild(script: Script?) {
        addChildWithDelay(script, 0L)
    }

    fun addChildWithDelay(
        script: Script?,
        delay: Long,
    ) {
        children.add(ChildEntry(script, delay))
    }

    fun getChildCount(): Int = children.size

    private class ChildEntry(
        val script: Script?,
        val delay: Long,
    )
}
