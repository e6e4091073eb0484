package rs.lib.mp.animator;

/**
 * A type-specific variant of {@link PropertyAccessor} that sets the associated value
 * as a raw float.
 *
 * @param <T> The class on which the Property is declared.
 */
abstract public class FloatProperty<T> extends PropertyAccessor {

    /**
     * Unchecked cast. A target of the wrong type fails inside applyFloat, not here.
     */
    @Override
    public void setValue(Object target, Object value) {
        setFloat((T)target, ((Number)value).floatValue());
    }

    /**
     * A type-specific variant of {@link #setValue(Object, Object)} for float values.
     *
     * @param object The object on which the property is set.
     * @param value The value assigned to the property.
     */
    public void setFloat(T object, float value) {
        applyFloat(object, value);
    }

    abstract public void applyFloat(T object, float value);

    /**
     * Passes null to the base constructor, so this property has no name of its own.
     */
    protected FloatProperty() {
        super(null);
    }
}
