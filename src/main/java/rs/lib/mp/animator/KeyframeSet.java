package rs.lib.mp.animator;

import java.util.ArrayList;
import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

/**
 * This class holds a collection of {@link Keyframe} objects and calculates values
 * between those keyframes for a given animation fraction.
 */
public class KeyframeSet {
    static public final Factory factory = new Factory((kotlin.jvm.internal.DefaultConstructorMarker)null);
    public ArrayList<Keyframe> keyframes;
    public int keyframeCount;
    public Evaluator<Object> evaluator;
    private Keyframe lastKeyframe;
    private Keyframe firstKeyframe;

    public KeyframeSet(Keyframe... keyframes) {
        super();
        Intrinsics.checkNotNullParameter(keyframes, "keyframes");
        this.keyframeCount = keyframes.length;
        this.keyframes = new ArrayList<>();

        for (Keyframe keyframe: keyframes) {
            if (keyframe != null) this.keyframes.add(keyframe);
        }
        // Throws if every keyframe passed in was null, because get(0) fails on an empty list.
        var edge = this.keyframes.get(0);
        Intrinsics.checkNotNullExpressionValue(edge, "this.keyframes[0]");
        this.firstKeyframe = edge;
        // keyframeCount counts the array length, null entries included. If any entry was null,
        // this index can run past the list.
        edge = this.keyframes.get(this.keyframeCount - 1);
        Intrinsics.checkNotNullExpressionValue(edge, "this.keyframes[numKeyframes - 1]");
        this.lastKeyframe = edge;
    }

    /**
     *
     * @param fraction
     * The elapsed fraction of the animation
     * @return The animated value.
     */
    public Object getValue(float fraction) {
        Evaluator evaluator = this.evaluator;
        if (evaluator == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            // With exactly two keyframes, fraction is passed to the evaluator as is. The keyframe
            // fractions are assumed to be 0 and 1.
            if (this.keyframeCount == 2) {
                return evaluator.evaluate(fraction, this.firstKeyframe.getValue(), this.lastKeyframe.getValue());
            }
            Object result;
            Keyframe item;
            // At or below 0, the first interval is extrapolated backwards. Keyframes at 0 and 0.5
            // with fraction -0.25 give an interval fraction of -0.5.
            if (fraction <= 0.0F) {
                item = this.keyframes.get(1);
                Intrinsics.checkNotNullExpressionValue(item, "keyframes[1]");
                Keyframe nextKeyframe = item;
                float prevFraction = this.firstKeyframe.getFraction();
                float intervalFraction = (fraction - prevFraction) / (nextKeyframe.getFraction() - prevFraction);
                result = evaluator.evaluate(intervalFraction, this.firstKeyframe.getValue(), nextKeyframe.getValue());
            } else {
                // At or above 1, the last interval is extrapolated forward.
                if (fraction >= 1.0F) {
                    item = this.keyframes.get(this.keyframeCount - 2);
                    Intrinsics.checkNotNullExpressionValue(item, "keyframes[numKeyframes - 2]");
                    Keyframe prevKeyframe = item;
                    float prevFraction = prevKeyframe.getFraction();
                    float intervalFraction = (fraction - prevFraction) / (this.lastKeyframe.getFraction() - prevFraction);
                    result = evaluator.evaluate(intervalFraction, prevKeyframe.getValue(), this.lastKeyframe.getValue());
                } else {
                    Keyframe prevKeyframe = this.firstKeyframe;
                    int i = 1;
                    int count = this.keyframeCount;
                    if (1 < count) {

                        while(true) {
                            int next = i + 1;
                            Keyframe nextKeyframe = this.keyframes.get(i);
                            Intrinsics.checkNotNullExpressionValue(nextKeyframe, "keyframes[i]");
                            // Scans for the first keyframe whose fraction exceeds the input, so
                            // keyframes must be in ascending fraction order.
                            if (fraction < nextKeyframe.getFraction()) {
                                float prevFraction = prevKeyframe.getFraction();
                                float intervalFraction = (fraction - prevFraction) / (nextKeyframe.getFraction() - prevFraction);
                                return evaluator.evaluate(intervalFraction, prevKeyframe.getValue(), nextKeyframe.getValue());
                            }

                            if (next >= count) {
                                break;
                            }

                            prevKeyframe = nextKeyframe;
                            i = next;
                        }
                    }

                    // Reached only when no keyframe lies beyond the fraction, so the value of the
                    // last keyframe is returned.
                    result = this.lastKeyframe.getValue();
                }
            }

            return result;
        }
    }

    public String toString() {
        var result = " ";
        int i = 0;
        int count = this.keyframeCount;

        if (count > 0) {
            do {
                int next = i + 1;
                // Iterates up to keyframeCount, which counts null entries too, so the same index
                // limits apply.
                result = result + this.keyframes.get(i).getValue() + "  ";
                i = next;
            } while(i < count);
        }

        return result;
    }

    static public final class Factory {

        /**
         * Constructs a KeyframeSet object based on the keyframe values provided. If there
         * is only one value, then that value is assigned to the endpoint of a new KeyframeSet
         * whose startpoint has no value. If there are multiple values, then each value corresponds
         * to a keyframe with the zero'th value being assigned to the start position,
         * the last value being assigned to the end position, and the intermediate values
         * evenly distributed across the fraction range between 0 and 1.
         *
         * @param values A set of float values at various intervals of the animation between
         *               0 and 1.
         * @return A constructed KeyframeSet based on the given values.
         */
        public final KeyframeSet ofFloat(float... values) {
            Intrinsics.checkNotNullParameter(values, "values");
            int numKeyframes = values.length;
            // Always at least two slots, so a single value becomes the end keyframe of a
            // two-keyframe set.
            Keyframe.FloatKeyframe[] keyframes = new Keyframe.FloatKeyframe[Math.max(numKeyframes, 2)];
            int i = 1;
            Keyframe.FloatKeyframe nextKeyframe;
            if (numKeyframes == 1) {
                // With one value, the start keyframe has no value set, and its float value
                // defaults to 0.
                var firstKeyframe = Keyframe.factory.ofFloat(0.0F);
                keyframes[0] = (Keyframe.FloatKeyframe)firstKeyframe;
                nextKeyframe = (Keyframe.FloatKeyframe)Keyframe.factory.ofFloat(1.0F, values[0]);
                keyframes[1] = nextKeyframe;
            } else {
                nextKeyframe = (Keyframe.FloatKeyframe)Keyframe.factory.ofFloat(0.0F, values[0]);
                keyframes[0] = nextKeyframe;
                if (numKeyframes > 1) {
                  while(true) {
                     int j = i + 1;
                     // Values are spaced evenly. With 3 values the fractions are 0, 0.5 and 1.
                     nextKeyframe = (Keyframe.FloatKeyframe)Keyframe.factory.ofFloat((float)i / (float)(numKeyframes - 1), values[i]);
                     keyframes[i] = nextKeyframe;
                     // An empty array also takes this branch. values[0] throws before the loop is
                     // reached.
                     if (j >= numKeyframes) {
                        break;
                     }
                     i = j;
                  }
               }
            }

            // Copies the array into the set.
            return new FloatKeyframeSet(Arrays.copyOf(keyframes, keyframes.length));
        }

        /**
         * Constructs a KeyframeSet object based on the long values provided, laid out
         * the same way as in {@link #ofFloat(float...)}.
         *
         * @param values A set of long values at various intervals of the animation between
         *               0 and 1.
         * @return A constructed KeyframeSet based on the given values.
         */
        public final KeyframeSet ofLong(long... values) {
            Intrinsics.checkNotNullParameter(values, "values");
            int numKeyframes = values.length;
            // Same layout as ofFloat, built from long keyframes.
            Keyframe.LongKeyframe[] keyframes = new Keyframe.LongKeyframe[Math.max(numKeyframes, 2)];
            int i = 1;
            Keyframe.LongKeyframe nextKeyframe;
            if (numKeyframes == 1) {
                var firstKeyframe = Keyframe.factory.ofLong(0.0F);
                keyframes[0] = (Keyframe.LongKeyframe)firstKeyframe;
                nextKeyframe = (Keyframe.LongKeyframe)Keyframe.factory.ofLong(1.0F, values[0]);
                keyframes[1] = nextKeyframe;
            } else {
                nextKeyframe = (Keyframe.LongKeyframe)Keyframe.factory.ofLong(0.0F, values[0]);
                keyframes[0] = nextKeyframe;
                if (numKeyframes > 1) {

                    while(true) {
                        int j = i + 1;
                        nextKeyframe = (Keyframe.LongKeyframe)Keyframe.factory.ofLong((float)i / (float)(numKeyframes - 1), values[i]);
                        keyframes[i] = nextKeyframe;
                        if (j >= numKeyframes) {
                            break;
                        }

                        i = j;
                    }
                }
            }

            return new LongKeyframeSet(Arrays.copyOf(keyframes, keyframes.length));
        }

        /**
         * Constructs a KeyframeSet object based on the object values provided, laid out
         * the same way as in {@link #ofFloat(float...)}.
         *
         * @param values A set of values at various intervals of the animation between
         *               0 and 1.
         * @return A constructed KeyframeSet based on the given values.
         */
        public final KeyframeSet ofObject(Object... values) {
            Intrinsics.checkNotNullParameter(values, "values");
            int numKeyframes = values.length;
            // Same layout as ofFloat. A null value yields a keyframe marked as having no value.
            Keyframe.ObjectKeyframe[] keyframes = new Keyframe.ObjectKeyframe[Math.max(numKeyframes, 2)];
            int i = 1;
            Keyframe nextKeyframe;
            if (numKeyframes == 1) {
                var firstKeyframe = Keyframe.factory.ofObject(0.0F);
                keyframes[0] = (Keyframe.ObjectKeyframe) firstKeyframe;
                nextKeyframe = Keyframe.factory.ofObject(1.0F, values[0]);
                keyframes[1] = (Keyframe.ObjectKeyframe)nextKeyframe;
            } else {
                nextKeyframe = Keyframe.factory.ofObject(0.0F, values[0]);
                keyframes[0] = (Keyframe.ObjectKeyframe)nextKeyframe;
                if (numKeyframes > 1) {

                    while(true) {
                        int j = i + 1;
                        nextKeyframe = Keyframe.factory.ofObject((float)i / (float)(numKeyframes - 1), values[i]);
                        keyframes[i] = (Keyframe.ObjectKeyframe)nextKeyframe;
                        if (j >= numKeyframes) {
                            break;
                        }

                        i = j;
                    }
                }
            }

            return new KeyframeSet(Arrays.copyOf(keyframes, keyframes.length));
        }

        private Factory() {
        }

        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
