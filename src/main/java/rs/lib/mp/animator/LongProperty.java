/*
 * Accessor for long values: setValue unboxes the animated Number and passes it through setLong to
 * the subclass's applyLong.
 */
package rs.lib.mp.animator;

abstract public class LongProperty<T> extends PropertyAccessor {

    @Override
    public void setValue(Object target, Object value) {
        setLong((T)target, ((Number)value).longValue());
    }

    public void setLong(T object, long value) {
        applyLong(object, value);
    }

    abstract public void applyLong(T object, long value);

    protected LongProperty() {
        super(null);
    }
}
