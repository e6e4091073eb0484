/*
 * Holds the keyframes and evaluator for one animated property and computes its value along the
 * animation. The Factory methods build a holder and fill its keyframes through
 * KeyframeSet.factory. The expected order is: set the values, init(), setupStartValue(target),
 * then calculateValue(fraction) and setAnimatedValue(target) on each step. Any evaluator held here
 * is copied onto the current KeyframeSet whenever values or the evaluator change, so the set
 * always evaluates with it. animatedValue is the single piece of state passed between the
 * calculate and set steps.
 */
package rs.lib.mp.animator;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The values one property of a target goes through during an animation: a {@link KeyframeSet},
 * the evaluator between keyframes and the value computed for the current fraction. A keyframe
 * without a value (the start, when a single value was given) takes the property's value when the
 * target is set up.
 */
public class PropertyValuesHolder {
    /**
     * Shared entry point for building holders; its public marker constructor only delegates to the
     * private one.
     */
    public static final Factory factory = new Factory(null);
    private final PropertyAccessor property;
    private KeyframeSet keyframes;
    /**
     * Stays null until setEvaluator or init picks one; applyEvaluator copies it onto the
     * keyframes.
     */
    private Evaluator<Object> evaluator;
    private Object animatedValue;

    public PropertyValuesHolder(PropertyAccessor property) {
        Intrinsics.checkNotNullParameter(property, "property");
        this.property = property;
    }

    public final String getPropertyName() {
        return this.property.getName();
    }

    public final PropertyAccessor getProperty() {
        return this.property;
    }

    public final void setFloatValues(float... values) {
        this.keyframes = KeyframeSet.factory.ofFloat(values);
        applyEvaluator();
    }

    public final void setLongValues(long... values) {
        this.keyframes = KeyframeSet.factory.ofLong(values);
        applyEvaluator();
    }

    public final void setObjectValues(Object... values) {
        this.keyframes = KeyframeSet.factory.ofObject(values);
        applyEvaluator();
    }

    /**
     * May be called before or after the values are set, because each setXValues call runs
     * applyEvaluator again.
     */
    public final void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
        applyEvaluator();
    }

    /**
     * Writes only when both are non-null, so a null evaluator never clears one that is already on
     * the keyframes.
     */
    private void applyEvaluator() {
        KeyframeSet keyframes = this.keyframes;
        if (keyframes != null && this.evaluator != null) {
            keyframes.evaluator = this.evaluator;
        }
    }

    /**
     * Picks the evaluator of the value type when none was set.
     */
    public final void init() {
        KeyframeSet keyframes = this.keyframes;
        if (keyframes == null) {
            // init needs one of the setXValues calls to have run first.
            throw new IllegalStateException("PropertyValuesHolder.init(), no values, property=" + getPropertyName());
        }
        // A set that is neither float nor long gets no evaluator here, so object values rely on
        // the one passed to ofObject.
        if (this.evaluator == null) {
            if (keyframes instanceof FloatKeyframeSet) {
                this.evaluator = (Evaluator) new FloatEvaluator();
            } else if (keyframes instanceof LongKeyframeSet) {
                this.evaluator = (Evaluator) new LongEvaluator();
            }
        }
        applyEvaluator();
    }

    /**
     * Keyframes without a value take the current value of the property on the target.
     */
    public final void setupStartValue(Object target) {
        KeyframeSet keyframes = this.keyframes;
        if (keyframes == null) return;
        ArrayList<Keyframe> list = keyframes.keyframes;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Keyframe keyframe = list.get(i);
            // Keyframes that already hold a value are left alone, so a second call does not
            // overwrite a start value taken earlier.
            if (!keyframe.hasValue()) {
                keyframe.setValue(this.property.getValue(target));
            }
        }
    }

    public final void calculateValue(float fraction) {
        KeyframeSet keyframes = this.keyframes;
        if (keyframes == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The result is kept until the next call, so getAnimatedValue and setAnimatedValue both
        // see the value for the same fraction.
        this.animatedValue = keyframes.getValue(fraction);
    }

    public final Object getAnimatedValue() {
        return this.animatedValue;
    }

    /**
     * Writes whatever calculateValue stored last; before the first calculateValue this value is
     * null.
     */
    public final void setAnimatedValue(Object target) {
        this.property.setValue(target, this.animatedValue);
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public final PropertyValuesHolder ofFloat(PropertyAccessor property, float... values) {
            PropertyValuesHolder holder = new PropertyValuesHolder(property);
            holder.setFloatValues(values);
            return holder;
        }

        public final PropertyValuesHolder ofLong(PropertyAccessor property, long... values) {
            PropertyValuesHolder holder = new PropertyValuesHolder(property);
            holder.setLongValues(values);
            return holder;
        }

        public final PropertyValuesHolder ofObject(PropertyAccessor property, Evaluator evaluator, Object... values) {
            PropertyValuesHolder holder = new PropertyValuesHolder(property);
            // The values come first so that setEvaluator's applyEvaluator puts the evaluator onto
            // the new keyframes; a null evaluator is stored but never applied.
            holder.setObjectValues(values);
            holder.setEvaluator(evaluator);
            return holder;
        }
    }
}
