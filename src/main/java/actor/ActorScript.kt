/*
 * A Script tied to an Actor that receives its pointer motion and taps; a tap goes first to a
 * nested ActorScript subScript, then to doTap.
 */
package actor

import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.script.Script

public open class ActorScript(@JvmField var actor: Actor): Script() {

    fun motion(e: AbstractEvent) {
        doMotion(e)
    }

    public open fun doMotion(e: AbstractEvent) {

    }

    public open fun tap(e: AbstractEvent) {
        var ss = subScript
        if (ss != null && ss is ActorScript) ss.tap(e)
        doTap(e)
    }

    protected open fun doTap(e: AbstractEvent) {

    }

}
