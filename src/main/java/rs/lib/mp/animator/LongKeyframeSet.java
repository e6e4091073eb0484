package rs.lib.mp.animator;

/**
 * Keyframe set of long values; evaluated with a {@link LongEvaluator} unless another evaluator
 * is set.
 */
public final class LongKeyframeSet extends KeyframeSet {
    public LongKeyframeSet(Keyframe.LongKeyframe... keyframes) {
        super(keyframes);
    }
}
