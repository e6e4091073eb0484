/*
 * Utility operations on trees of display objects: measuring the largest width and height found in
 * a subtree, dumping a subtree as indented text, finding a descendant by a slash-separated name
 * path, and adding or removing a child only when that changes anything. Sizes are read and written
 * through the Sized interface, so objects that do not implement it count as 0 by 0 and ignore size
 * changes. The recursive helpers walk a container's children in list order and share one PointF or
 * one growing string across the whole walk.
 */
package rs.lib.mp.display;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Helpers for display object trees.
 */
public final class DisplayObjectUtil {
    public static final DisplayObjectUtil INSTANCE = new DisplayObjectUtil();

    private DisplayObjectUtil() {
    }

    /**
     * Grows outPoint to the largest width and height seen in this node and its visible
     * descendants, ignoring their positions. Example: a root of 100x50 with a visible child of
     * 80x120 leaves (100, 120).
     */
    private final void accumulateOutPoint(DisplayObject dob, PointF outPoint) {
        outPoint.x = RangesKt.coerceAtLeast(outPoint.x, getDobWidth(dob));
        outPoint.y = RangesKt.coerceAtLeast(outPoint.y, getDobHeight(dob));
        // Leaf objects end the recursion here; the root is measured even if it is itself
        // invisible.
        if (!(dob instanceof DisplayObjectContainer)) return;
        DisplayObjectContainer parent = (DisplayObjectContainer) dob;
        int L = parent.getChildren().size();
        for (int i = 0; i < L; i++) {
            DisplayObject child = parent.getChildren().get(i);
            // An invisible child is skipped together with its whole subtree.
            if (!child.isVisible()) continue;
            accumulateOutPoint(child, outPoint);
        }
    }

    /**
     * Builds one text line per node, indented two spaces per tree level, followed by the lines of
     * all its children, whether visible or not. Invisible nodes are still listed and are only
     * marked with a prefix.
     */
    private final String describeNode(DisplayObject o, String tabs, float depth) {
        String result = "" + tabs;
        if (!o.isVisible()) result = result + "[INVISIBLE]";
        String rootName = o.name;
        boolean isMovie = o instanceof MovieClip;
        if (isMovie) result = result + "[MovieClip] ";
        // If building the name and position part throws, the error is logged and the line goes on
        // without them.
        try {
            result = result + rootName + ", x=" + o.getX() + ", y=" + o.getY();
        } catch (RuntimeException e) {
            rs.lib.mp.Logger.logSevere(e + "\n o.x=" + o.getX() + ", o.y=" + o.getY() + ", name=" + rootName);
        }
        if (o instanceof TextureSprite) {
            TextureSprite s = (TextureSprite) o;
            result = result + ", width=" + s.getWidth() + ", height=" + s.getHeight();
        }
        if (o.getPivotX() != 0 || o.getPivotY() != 0) {
            result = result + ", pivotX=" + o.getPivotX() + ", pivotY=" + o.getPivotY();
        }
        // Zero and NaN rotations are left out. Example: a rotation of about 1.5708 prints as an
        // angle of about 90.
        if (!Float.isNaN(o.getRotation()) && o.getRotation() != 0) {
            // rotation is in radians, shown in degrees
            result = result + ", angle=" + (o.getRotation() / Math.PI * 180.0f);
        }
        // Unlike rotation, a pseudoZ of 0 is still printed; only NaN is left out.
        if (!Float.isNaN(o.getPseudoZ())) {
            result = result + ", pseudoZ=" + o.getPseudoZ();
        }
        if (o instanceof rs.lib.mp.layout.box.Box) {
            rs.lib.mp.layout.box.Box box = (rs.lib.mp.layout.box.Box) o;
            result = result + ", size: " + box.getWidth() + ", " + box.getHeight();
        }
        if (isMovie) {
            MovieClip mc = (MovieClip) o;
            result = result + ", currentFrame=" + mc.getFrameIndex() + ", numFrames=" + mc.getFrameCount();
        }
        if (o.getAlpha() != 1) {
            result = result + ", alpha=" + o.getAlpha();
        }
        float sx = o.getScaleX();
        float sy = o.getScaleY();
        // trimIndent drops the blank first and last lines and strips the common leading
        // whitespace, so the scale values start on a new line below the node's line.
        if (sx != 1 || sy != 1) {
            result = result + StringsKt.trimIndent("\n                \n                " + tabs + "scaleX=" + sx + ", scaleY=" + sy + "\n                ");
        }
        result = result + "\n";
        if (o instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer) o;
            for (DisplayObject child : container.getChildren()) {
                String subtabs = tabs + "  ";
                result = result + describeNode(child, subtabs, depth + 1);
            }
        }
        return result;
    }

    /**
     * Resets outPoint to (0, 0) before the walk, so the result is never negative and any earlier
     * value in outPoint is discarded.
     */
    public static final void computeOutPoint(DisplayObject o, PointF outPoint) {
        outPoint.x = 0.0f;
        outPoint.y = 0.0f;
        INSTANCE.accumulateOutPoint(o, outPoint);
    }

    public static final void nestChild(DisplayObjectContainer container, DisplayObject o, boolean isNested) {
        // Mask 8 makes the index argument ignored, so the child is always added on top.
        DisplayObjectUtil.nestChildWithDefault(container, o, isNested, 0, 8, null);
    }

    /**
     * Nest child to container or remove child from it.
     * Does not permit additional nesting or remove of nonexistent child.
     * @param container null is not acceptable and produces Logger.logSevere()
     * @param o child to nest/remove
     * @param isNested if true - add child, if false - remove
     * @param atIndex index to add at, -1 means on top.
     */
    public static final void nestChildAt(DisplayObjectContainer container, DisplayObject o, boolean isNested, int atIndex) {
        if (o == null) return;
        if (container == null) {
            rs.lib.mp.Logger.logSevere("UiUtil.nest(), parent is null");
            return;
        }

        // Only whether o has some parent is checked, not which one: with isNested true, a child
        // already held by another container is left there.
        boolean isChild = o.parent != null;
        if (isNested == isChild) return;

        if (isNested) {
            if (atIndex == -1) {
                container.addChild(o);
            } else {
                container.addChildAt(o, atIndex);
            }
        } else {
            container.removeChild(o);
        }
    }

    /**
     * Finds grand child of the given node defined by the 'path' argument.
     * Path has format "child1Name/child2/child3/..."
     * Returns null if nothing found
     */
    public final DisplayObject findChildByPath(DisplayObject dob, String path) {
        // Splits the path at the first slash, looks up the head by name in this container and
        // recurses on the rest. Example: "a/b/c" looks up "a", then resolves "b/c" inside it. A
        // missing or non-container step yields null through the instanceof check on the next call.
        if (!(dob instanceof DisplayObjectContainer)) return null;
        String tail = null;
        int i = StringsKt.indexOf(path, "/", 0, false);
        if (i != -1) {
            String currentPath = path;
            path = currentPath.substring(0, i);
            tail = currentPath.substring(i + 1);
        }
        DisplayObject child = ((DisplayObjectContainer) dob).getChildByNameOrNull(path);
        // When no slash was found, the single name is the last step and its lookup result is
        // returned as is.
        if (tail == null) return child;
        return findChildByPath(child, tail);
    }

    /**
     * Returns null both when nothing is found and when the found object is not a TextureSprite.
     */
    public final TextureSprite findShapeByPath(DisplayObject parent, String path) {
        DisplayObject child = findChildByPath(parent, path);
        return child instanceof TextureSprite ? (TextureSprite) child : null;
    }

    public final String describe(DisplayObject o) {
        // The root line has no indentation; each level below adds two spaces.
        return describeNode(o, "", 1.0f);
    }

    public final float getDobHeight(DisplayObject o) {
        // Non-Sized objects report a height of 0; width follows the same rule below.
        return o instanceof Sized ? ((Sized) o).getHeight() : 0.0f;
    }

    public final float getDobWidth(DisplayObject o) {
        return o instanceof Sized ? ((Sized) o).getWidth() : 0.0f;
    }

    public final void setDobHeight(DisplayObject o, float height) {
        // Non-Sized objects ignore the call silently; setDobWidth does the same.
        if (o instanceof Sized) ((Sized) o).setHeight(height);
    }

    public final void setDobPositionAndSize(DisplayObject dob, int x, int y, int w, int h) {
        // The integer arguments are widened to float; position is set before size.
        dob.setX(x);
        dob.setY(y);
        setDobSize(dob, w, h);
    }

    public final void setDobSize(DisplayObject o, float width, float height) {
        // A null object is ignored here, while setDobPositionAndSize dereferences its object
        // before reaching this check.
        if (o == null) return;
        if (o instanceof Sized) {
            Sized b = (Sized) o;
            b.setSize(width, height);
        }
    }

    public final void setDobWidth(DisplayObject o, float width) {
        if (o instanceof Sized) ((Sized) o).setWidth(width);
    }

    // bit 8 of the mask means that the index was omitted and -1 is used
    public static void nestChildWithDefault(DisplayObjectContainer container, DisplayObject o, boolean isNested, int index, int defaultsMask, Object object) {
        // Example: a mask of 8 sends -1 (on top) whatever index holds; a mask of 0 uses index.
        int idx = (defaultsMask & 8) != 0 ? -1 : index;
        DisplayObjectUtil.nestChildAt(container, o, isNested, idx);
    }
}
