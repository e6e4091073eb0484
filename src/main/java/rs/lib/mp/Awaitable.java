package rs.lib.mp;

/**
 * Something that becomes ready later; whenReady runs the callback once it is.
 */
public abstract class Awaitable {
    public abstract boolean isReady();

    public abstract void whenReady(Callback onReady);
}
