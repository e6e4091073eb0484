package rs.lib.mp.animator;

/**
 * Keyframe set of float values; evaluated with a {@link FloatEvaluator} unless another evaluator
 * is set.
 */
public final class FloatKeyframeSet extends KeyframeSet {
    public FloatKeyframeSet(Keyframe.FloatKeyframe... keyframes) {
        super(keyframes);
    }
}
