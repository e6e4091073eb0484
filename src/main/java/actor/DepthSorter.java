/*
 * Reorders a container's children so that children with larger pseudo-Z values move earlier in the
 * child list. Children whose pseudo-Z is NaN are skipped as starting points.
 */
package actor;

import rs.lib.mp.Logger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class DepthSorter {
    static public void sortByPseudoZ(DisplayObjectContainer container) {
        int n = container.getChildren().size();
        float pz, candidateZ;
        DisplayObject child, candidate, targetChild;
        for (int i = 0; i < n; i++) {
            targetChild = null;
            child = container.getChildAt(i);
            pz = child.getPseudoZ();
            if (Float.isNaN(pz)) continue;
            // Scans from i onward for the child with the largest pseudo-Z. Only a strictly greater
            // value replaces the current best, so ties keep the current order.
            for (int j = i; j < n; j++) {
                candidate = container.getChildAt(j);
                candidateZ = candidate.getPseudoZ();
                if (candidateZ > pz) {
                    pz = candidateZ;
                    targetChild = candidate;
                }
            }
            if (targetChild == null) continue;
            if (targetChild == child) Logger.warn("unexpected");
            // Inserts the found child at the current child's index. The bound n is read once, so
            // the child count must not change during the sort.
            container.addChildAt(targetChild, container.getChildren().indexOf(child));
        }
    }

}
