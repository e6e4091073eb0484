/*
 * Interpolates a Float across keyframes for an animation fraction. valueAt finds the pair of
 * keyframes around the fraction, rescales the fraction into that pair's interval and blends the
 * two values linearly. If the set has an evaluator, it passes the pair to it instead. Fractions
 * outside 0 to 1 extend the first or last pair.
 */
package rs.lib.mp.animator

class FloatKeyframeAnimation(vararg keyframes: Keyframe.FloatKeyframe) : KeyframeSet(*keyframes) {
    private var startValue = 0f
    private var endValue = 0f
    private var delta = 0f
    /**
     * Stays true until the two-keyframe path caches startValue, endValue and delta; later calls
     * reuse those cached values.
     */
    private var initialized = true

    override fun getValue(fraction: Float): Any {
        return valueAt(fraction)
    }

    fun valueAt(fraction: Float): Float {
        val ev = evaluator
        val count = keyframeCount
        // Two keyframes skip the search and use the whole fraction: values 10 and 20 at fraction
        // 0.25 give 12.5.
        if (count == 2) {
            if (initialized) {
                initialized = false
                startValue = (keyframes[0] as Keyframe.FloatKeyframe).floatValue
                endValue = (keyframes[1] as Keyframe.FloatKeyframe).floatValue
                delta = endValue - startValue
            }
            return if (ev == null) {
                startValue + fraction * delta
            } else {
                (ev.evaluate(fraction, startValue, endValue) as Number).toFloat()
            }
        }
        // Below zero the first pair's line is extended: with keyframes (0, 10) and (0.5, 20),
        // fraction -0.5 gives interval -1 and value 0.
        if (fraction <= 0f) {
            val prevKeyframe = keyframes[0] as Keyframe.FloatKeyframe
            val nextKeyframe = keyframes[1] as Keyframe.FloatKeyframe
            val prevValue = prevKeyframe.floatValue
            val nextValue = nextKeyframe.floatValue
            val prevFraction = prevKeyframe.fraction
            val nextFraction = nextKeyframe.fraction
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
            return if (ev == null) {
                prevValue + intervalFraction * (nextValue - prevValue)
            } else {
                (ev.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
            }
        } else if (fraction >= 1f) {
            // At or above one the last two keyframes are extended the same way.
            val prevKeyframe = keyframes[count - 2] as Keyframe.FloatKeyframe
            val nextKeyframe = keyframes[keyframeCount - 1] as Keyframe.FloatKeyframe
            val prevValue = prevKeyframe.floatValue
            val nextValue = nextKeyframe.floatValue
            val prevFraction = prevKeyframe.fraction
            val nextFraction = nextKeyframe.fraction
            val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
            return if (ev == null) {
                prevValue + intervalFraction * (nextValue - prevValue)
            } else {
                (ev.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
            }
        }
        var prevKeyframe = keyframes[0] as Keyframe.FloatKeyframe
        for (i in 1 until keyframeCount) {
            val nextKeyframe = keyframes[i] as Keyframe.FloatKeyframe
            // Takes the first keyframe whose fraction exceeds the input, so keyframes are expected
            // in rising fraction order.
            if (fraction < nextKeyframe.fraction) {
                val prevValue = prevKeyframe.floatValue
                val nextValue = nextKeyframe.floatValue
                val prevFraction = prevKeyframe.fraction
                val nextFraction = nextKeyframe.fraction
                val intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction)
                return if (ev == null) {
                    prevValue + intervalFraction * (nextValue - prevValue)
                } else {
                    (ev.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
                }
            }
            prevKeyframe = nextKeyframe
        }
        // Reached when no later keyframe fraction exceeds the input, such as a last keyframe below
        // 1; that keyframe's value is returned as is.
        return (keyframes[keyframeCount - 1].value as Number).toFloat()
    }
}
