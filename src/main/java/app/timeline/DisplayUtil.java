/*
 * Singleton helpers for display trees. They deep-clone movie clips, texture sprites and
 * containers, build a padded rectangle centred on an object, validate UI controls, and test
 * ancestry by walking parent links.
 */
package app.timeline;

import app.ui.button.UiControl;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Logger;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.TextureSprite;

public final class DisplayUtil {
   public static final DisplayUtil instance = new DisplayUtil();

   private DisplayUtil() {
   }

   /**
    * Copies name, position and pivot into a new object of the same kind. Scale, rotation,
    * visibility and alpha are not copied.
    */
   public final DisplayObject cloneDisplay(DisplayObject dob) {
      Intrinsics.checkNotNullParameter(dob, "dob");
      if (dob instanceof MovieClip) {
         DisplayObject clone = new MovieClip(((MovieClip)dob).getSubTextures());
         clone.name = dob.name;
         clone.setX(dob.getX());
         clone.setY(dob.getY());
         clone.setPivotX(dob.getPivotX());
         clone.setPivotY(dob.getPivotY());
         return clone;
      } else if (dob instanceof TextureSprite) {
         // The trailing 2 and null are the Kotlin default-argument form. Mask 2 marks the boolean
         // argument as defaulted, so the false passed here is replaced by its default.
         TextureSprite clone = new TextureSprite(((TextureSprite)dob).getSubTexture(), false, 2, null);
         clone.name = dob.name;
         clone.setX(dob.getX());
         clone.setY(dob.getY());
         // Only texture sprites get their width and height copied.
         clone.setSize(((TextureSprite)dob).getWidth(), ((TextureSprite)dob).getHeight());
         clone.setPivotX(dob.getPivotX());
         clone.setPivotY(dob.getPivotY());
         return clone;
      } else if (dob instanceof DisplayObjectContainer) {
         DisplayObjectContainer clone = new DisplayObjectContainer();
         clone.name = dob.name;
         clone.setX(dob.getX());
         clone.setY(dob.getY());
         clone.setPivotX(dob.getPivotX());
         clone.setPivotY(dob.getPivotY());
         // Children are cloned recursively and added in the same order. A child of an unsupported
         // type yields null, which aborts the whole clone with IllegalStateException.
         for (DisplayObject child : ((DisplayObjectContainer)dob).getChildren()) {
            Intrinsics.checkNotNullExpressionValue(child, "child");
            DisplayObject childClone = cloneDisplay(child);
            if (childClone == null) {
               throw new IllegalStateException("Required value was null.");
            }
            clone.addChild(childClone);
         }

         return clone;
      } else {
         // Unsupported types are logged and return null.
         Logger.logSevere("DisplayUtil.clone() unexpected dob type");
         return null;
      }
   }

   /**
    * Treats the point from computeOutPoint as a width and height, and returns a rectangle at least
    * 30 density-scaled units per side that shares that extent's centre. For example, p = (20, 100)
    * at density 2 gives (-20, 0, 60, 100).
    */
   public final Rectangle createPaddedRect(DisplayObject dob) {
      Intrinsics.checkNotNullParameter(dob, "dob");
      PointF p = new PointF();
      DisplayObjectUtil.computeOutPoint(dob, p);
      float noOffsetWidth = p.x;
      float density = DeviceMetrics.getScreenDensity();
      float offset = 30.0F;
      float padWidth = kotlin.ranges.RangesKt.coerceAtLeast(noOffsetWidth, density * offset);
      density = DeviceMetrics.getScreenDensity();
      float noOffsetHeight = p.y;
      float padHeight = kotlin.ranges.RangesKt.coerceAtLeast(noOffsetHeight, density * offset);
      float divisor = 2;
      return new Rectangle(p.x / divisor - padWidth / divisor, p.y / divisor - padHeight / divisor, padWidth, padHeight);
   }

   /**
    * Null and any object that is not a UiControl are ignored.
    */
   public final void validateDisplay(DisplayObject dob) {
      if (dob instanceof UiControl) {
         ((UiControl)dob).validate();
      }

   }

   /**
    * An object counts as its own descendant. A null child returns false.
    */
   public final boolean isDescendantOf(DisplayObject container, DisplayObject child) {
      Intrinsics.checkNotNullParameter(container, "container");
      if (child == null) {
         return false;
      } else {
         do {
            if (child == container) {
               return true;
            }

            // Walks parent links to the root, so the cost grows with the child's depth.
            child = child.parent;
         } while(child != null);

         return false;
      }
   }
}
