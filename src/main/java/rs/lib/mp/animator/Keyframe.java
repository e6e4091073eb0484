package rs.lib.mp.animator;

import kotlin.jvm.internal.Reflection;

abstract public class Keyframe {

    static public final Factory factory = new Factory(null);
    private float fraction;
    private kotlin.reflect.KClass<?> valueType;
    private boolean valueSet;

    public Keyframe() {
        super();
        // NaN marks a fraction that has not been set. Every constructor shown sets it right away.
        this.fraction = Float.NaN;
    }

    /**
     * Gets the time for this keyframe, as a fraction of the overall animation duration.
     */
    public final float getFraction() {
        return this.fraction;
    }

    /**
     * Gets the value of this Keyframe.
     *
     * @return The value of the keyframe.
     */
    abstract public Object getValue();

    /**
     * Returns whether a value has been set for this <code>Keyframe</code>.
     *
     * @return A boolean value indicating whether a value has been set for this
     *         <code>Keyframe</code>.
     */
    public final boolean hasValue() {
        return this.valueSet;
    }

    public final boolean isValueSet() {
        return this.valueSet;
    }

    public final void setFraction(float fraction) {
        this.fraction = fraction;
    }

    public final void setValueSet(boolean valueSet) {
        this.valueSet = valueSet;
    }

    public final void setValueType(kotlin.reflect.KClass<?> valueType) {
        this.valueType = valueType;
    }

    /**
     * Sets the value of this Keyframe.
     *
     * @param value The value of the Keyframe.
     */
    abstract public void setValue(Object value);

    /**
     * This subclass of {@link Keyframe} is used for animating non-numeric types as an arbitrary Object.
     */
    static public final class ObjectKeyframe extends Keyframe {

        private Object objectValue;

        /**
         * A null value leaves the keyframe marked as having no value and typed as Object.
         */
        public ObjectKeyframe(float fraction, Object value) {
            super();
            this.setFraction(fraction);
            this.objectValue = value;
            this.setValueSet(this.objectValue != null);
            kotlin.reflect.KClass type;
            if (this.hasValue()) {
                Object current = this.objectValue;
                // This cannot be null here, because hasValue() was just derived from the same
                // field.
                if (current == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                type = Reflection.getOrCreateKotlinClass(current.getClass());
            } else {
                type = Reflection.getOrCreateKotlinClass(Object.class);
            }

            this.setValueType(type);
        }

        @Override
        public Object getValue() {
            return this.objectValue;
        }

        @Override
        public void setValue(Object value) {
            this.objectValue = value;
            this.setValueSet(this.objectValue != null);
        }
    }

    /**
     * This subclass of {@link Keyframe} is used for animating long values. It stores
     * the value as a long primitive.
     */
    static public final class LongKeyframe extends Keyframe {

        private long longValue;

        public LongKeyframe(float fraction, long value) {
            super();
            this.setFraction(fraction);
            this.longValue = value;
            // The stored type token is Integer.TYPE, not Long.TYPE.
            this.setValueType(Reflection.getOrCreateKotlinClass(Integer.TYPE));
            this.setValueSet(true);
        }

        @Override
        public Object getValue() {
            return Long.valueOf(this.longValue);
        }

        @Override
        public void setValue(Object value) {
            // Values that are not a Long, even other Numbers, are silently ignored and leave the
            // keyframe unchanged.
            if (value != null && (value instanceof Long)) {
                this.longValue = ((Number)value).longValue();
                this.setValueSet(true);
            }
        }

        public final long getLongValue() {
            return this.longValue;
        }

        /**
         * Creates a keyframe with no value, so valueSet stays false until setValue is given a
         * Long.
         */
        public LongKeyframe(float fraction) {
            super();
            this.setFraction(fraction);
            this.setValueType(Reflection.getOrCreateKotlinClass(Integer.TYPE));
        }
    }

    /**
     * This subclass of {@link Keyframe} is used for animating float values. It stores
     * the value as a float primitive.
     */
    static public final class FloatKeyframe extends Keyframe {

        private float floatValue;

        public FloatKeyframe(float fraction, float value) {
            super();
            this.setFraction(fraction);
            this.floatValue = value;
            this.setValueType(Reflection.getOrCreateKotlinClass(Float.TYPE));
            this.setValueSet(true);
        }

        @Override
        public Object getValue() {
            return Float.valueOf(this.floatValue);
        }

        @Override
        public void setValue(Object value) {
            // Only a Float is accepted. A Double or an Integer is ignored without error.
            if (value != null && (value instanceof Float)) {
                this.floatValue = ((Number)value).floatValue();
                this.setValueSet(true);
            }
        }

        public final float getFloatValue() {
            return this.floatValue;
        }

        public FloatKeyframe(float fraction) {
            super();
            this.setFraction(fraction);
            this.setValueType(Reflection.getOrCreateKotlinClass(Float.TYPE));
        }
    }

    static public final class Factory {

        /**
         * Creates a float Keyframe at the given fraction with no value set.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         *                 of time elapsed of the overall animation duration.
         */
        public final Keyframe ofFloat(float fraction) {
            return new FloatKeyframe(fraction);
        }

        /**
         * Creates a float Keyframe with the given fraction and value.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         *                 of time elapsed of the overall animation duration.
         * @param value    The float value at time <code>fraction</code>.
         */
        public final Keyframe ofFloat(float fraction, float value) {
            return new FloatKeyframe(fraction, value);
        }

        /**
         * Creates a long Keyframe at the given fraction with no value set.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         *                 of time elapsed of the overall animation duration.
         */
        public final Keyframe ofLong(float fraction) {
            return new LongKeyframe(fraction);
        }

        /**
         * Creates a long Keyframe with the given fraction and value.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         *                 of time elapsed of the overall animation duration.
         * @param value    The long value at time <code>fraction</code>.
         */
        public final Keyframe ofLong(float fraction, long value) {
            return new LongKeyframe(fraction, value);
        }

        /**
         * Creates an object Keyframe at the given fraction with no value set.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         *                 of time elapsed of the overall animation duration.
         */
        public final Keyframe ofObject(float fraction) {
            return new ObjectKeyframe(fraction, null);
        }

        /**
         * Creates an object Keyframe with the given fraction and value.
         *
         * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
         *                 of time elapsed of the overall animation duration.
         * @param value    The value at time <code>fraction</code>.
         */
        public final Keyframe ofObject(float fraction, Object value) {
            return new ObjectKeyframe(fraction, value);
        }

        private Factory() {
        }

        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
