/*
 * Event that carries an Actor along with its type string.
 */
package actor;

import rs.lib.mp.event.LibEvent;

public class ActorNode extends LibEvent {
    public Actor actor;

    public ActorNode(String type, Actor actor) {
        super(type);
        this.actor = actor;
    }
}
