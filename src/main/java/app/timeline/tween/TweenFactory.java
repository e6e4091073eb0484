/*
 * Builds animators for a display object's alpha, x and y. Each one wraps a PropertyAccessor, named
 * after its property, that boxes the float getter into a Float and unboxes the value in the
 * setter. The alpha tween goes through Animator.factory, while x and y use ObjectAnimator.factory
 * and return ObjectAnimator.
 */
package app.timeline.tween;

import rs.lib.mp.animator.Animator;
import rs.lib.mp.animator.ObjectAnimator;
import rs.lib.mp.animator.PropertyAccessor;
import rs.lib.mp.display.DisplayObject;

public final class TweenFactory {
    /**
     * Every method is static, so this single instance is never needed to call them; the private
     * constructor prevents any other instance.
     */
    public static final TweenFactory INSTANCE = new TweenFactory();

    private TweenFactory() {
    }

    public static final Animator alphaTween(DisplayObject dob) {
        return Animator.factory.create(dob, new PropertyAccessor<DisplayObject, Float>("alpha") {
            @Override
            public Float getValue(DisplayObject ob) {
                return Float.valueOf(ob.getAlpha());
            }

            @Override
            public void setValue(DisplayObject ob, Float value) {
                // Unboxing means a null value throws NullPointerException here; the x and y
                // setters behave the same way.
                ob.setAlpha(value);
            }
        });
    }

    public static final ObjectAnimator xTween(DisplayObject dob) {
        return ObjectAnimator.factory.create(dob, new PropertyAccessor<DisplayObject, Float>("x") {
            @Override
            public Float getValue(DisplayObject ob) {
                return Float.valueOf(ob.getX());
            }

            @Override
            public void setValue(DisplayObject ob, Float value) {
                ob.setX(value);
            }
        });
    }

    public static final ObjectAnimator yTween(DisplayObject dob) {
        return ObjectAnimator.factory.create(dob, new PropertyAccessor<DisplayObject, Float>("y") {
            @Override
            public Float getValue(DisplayObject ob) {
                return Float.valueOf(ob.getY());
            }

            @Override
            public void setValue(DisplayObject ob, Float value) {
                ob.setY(value);
            }
        });
    }
}
