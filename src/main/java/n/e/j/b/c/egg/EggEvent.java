/*
 * An event of type "egg" that carries the egg EggModel.addEgg reports through eggAddedSignal.
 */
package n.e.j.b.c.egg;

import rs.lib.mp.event.LibEvent;

public final class EggEvent extends LibEvent {
    private Egg egg;

    public EggEvent(Egg egg) {
        super("egg");
        this.egg = egg;
    }

    public Egg getEgg() {
        return egg;
    }
}
