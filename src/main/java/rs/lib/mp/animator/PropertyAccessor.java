package rs.lib.mp.animator;

/**
 * Typed get and set access to one named property of an object of type T.
 */
public abstract class PropertyAccessor<T, V> {
    private final String name;

    /**
     * @param name the name of the property
     */
    public PropertyAccessor(String name) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
    }

    /**
     * @return The name of the property that this PropertyAccessor was constructed with
     */
    public final String getName() {
        return name;
    }

    /**
     * Reads the property value from the given object.
     *
     * @param object the object holding the property
     */
    public abstract V getValue(T object);

    /**
     * Writes the property value to the given object.
     *
     * @param object the object holding the property
     * @param value  The new value to set the property to
     */
    public abstract void setValue(T object, V value);
}
