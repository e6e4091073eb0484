/*
 * Holds a container and an optional child of it as an anchor. New display objects are inserted at
 * the anchor's index, which puts them just before it. They are appended instead when there is no
 * anchor or when the anchor is no longer among the container's children.
 */
package app.timeline;

import rs.lib.mp.Logger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class TargetAndAnchor {
    public DisplayObject anchor;
    public DisplayObjectContainer target;

    public TargetAndAnchor() {
        this(null, null);
    }

    public void addToTarget(DisplayObject displayObject) {
        // With no target, the object is dropped after a warning.
        if (this.target == null) {
            Logger.warning("TargetAndAnchor.add(), target missing");
            return;
        }
        int indexOf = this.anchor != null ? this.target.getChildren().indexOf(this.anchor) : -1;
        if (indexOf == -1) {
            this.target.addChild(displayObject);
        } else {
            this.target.addChildAt(displayObject, indexOf);
        }
    }

    public TargetAndAnchor(DisplayObjectContainer displayObjectContainer, DisplayObject displayObject) {
        this.target = displayObjectContainer;
        this.anchor = displayObject;
    }
}
