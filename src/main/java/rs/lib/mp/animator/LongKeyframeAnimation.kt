/*
 * Interpolates a Long across keyframes for an animation fraction. valueAt finds the pair of
 * keyframes around the fraction, rescales the fraction into that pair's interval and blends the
 * values, truncating the Float product toward zero. If the set has an evaluator, it passes the
 * pair to it and converts the Number result with toLong.
 */
package rs.lib.mp.animator

class LongKeyframeAnimation(vararg keyframes: Keyframe.LongKeyframe) : KeyframeSet(*keyframes) {
    private var startValue: Long = 0
    private var endValue: Long = 0
    private var delta: Long = 0
    /**
     * Cleared once the two-keyframe path has cached startValue, endValue and delta for reuse on
     * later calls.
     */
    private var initialized = true

    override fun getValue(fraction: Float): Any {
        return valueAt(fraction)
    }

    fun valueAt(fraction: Float): Long {
        val ev = evaluator
        val count = keyframeCount
        if (count == 2) {
            if (initialized) {
                initialized = false
                startValue = (keyframes[0] as Keyframe.LongKeyframe).longValue
                endValue = (keyframes[1] as Keyframe.LongKeyframe).longValue
                delta = endValue - startValue
            }
            return if (ev == null) {
                // The product is computed in Float and truncated toward zero: values 0 and 10 at
                // fraction 0.25 give 2.5, kept as 2.
                startValue + (fraction * delta).toLong()
            } else {
                (ev.evaluate(fraction, startValue, endValue) as Number).toLong()
            }
        }
        // Fractions at or below zero extend the first pair: keyframes (0, 100) and (0.5, 200) at
        // -0.5 give interval -1 and value 0.
        if (fraction <= 0f) {
            val prevKeyframe = keyframes[0] as Keyframe.LongKeyframe
            val nextKeyframe = keyframes[1] as Keyframe.LongKeyframe
            val prevValue = prevKeyframe.longValue
            val nextValue = nextKeyframe.longValue
            val prevFraction = prevKeyframe.fraction
            val nextFraction = nextKeyframe.fraction
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
            return if (ev == null) {
                prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
            } else {
                (ev.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
            }
        } else if (fraction >= 1f) {
            // Fractions at or above one extend the last pair, e.g. (0.5, 200) and (1, 300) at 1.5
            // give interval 2 and value 400.
            val prevKeyframe = keyframes[count - 2] as Keyframe.LongKeyframe
            val nextKeyframe = keyframes[keyframeCount - 1] as Keyframe.LongKeyframe
            val prevValue = prevKeyframe.longValue
            val nextValue = nextKeyframe.longValue
            val prevFraction = prevKeyframe.fraction
            val nextFraction = nextKeyframe.fraction
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
            return if (ev == null) {
                prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
            } else {
                (ev.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
            }
        }
        var prevKeyframe = keyframes[0] as Keyframe.LongKeyframe
        for (i in 1 until keyframeCount) {
            val nextKeyframe = keyframes[i] as Keyframe.LongKeyframe
            // Returns on the first keyframe past the input, so keyframe fractions are expected to
            // rise.
            if (fraction < nextKeyframe.fraction) {
                val prevValue = prevKeyframe.longValue
                val nextValue = nextKeyframe.longValue
                val prevFraction = prevKeyframe.fraction
                val nextFraction = nextKeyframe.fraction
                val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
                return if (ev == null) {
                    prevValue + (intervalFraction * (nextValue - prevValue)).toLong()
                } else {
                    (ev.evaluate(intervalFraction, prevValue, nextValue) as Number).toLong()
                }
            }
            prevKeyframe = nextKeyframe
        }
        // Fallback when no keyframe fraction exceeds the input; checkNotNull throws
        // IllegalStateException if the last keyframe's value is null.
        return checkNotNull(keyframes[keyframeCount - 1].value as Number?).toLong()
    }
}
