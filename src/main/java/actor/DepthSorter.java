package actor;

import rs.lib.mp.Logger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class DepthSorter {
    /**
     * Moves the child with the largest pseudo-Z in each tail to the front of it, so children end
     * up in descending pseudo-Z. Children with NaN stay where they are.
     */
    static public void sortByPseudoZ(DisplayObjectContainer container) {
        int n = container.getChildren().size();
        float pz, pz2;
        DisplayObject child, child2, targetChild;
        for (int i = 0; i < n; i++) {
            targetChild = null;
            child = container.getChildAt(i);
            pz = child.getPseudoZ();
            if (Float.isNaN(pz)) continue;
            for (int j = i; j < n; j++) {
                child2 = container.getChildAt(j);
                pz2 = child2.getPseudoZ();
                // Only a strictly larger value is picked, so ties keep their order.
                if (pz2 > pz) {
                    pz = pz2;
                    targetChild = child2;
                }
            }
            if (targetChild == null) continue;
            if (targetChild == child) Logger.warn("unexpected");
            // Inserting at the current child's index pushes that child one place later.
            container.addChildAt(targetChild, container.getChildren().indexOf(child));
        }
    }

}
