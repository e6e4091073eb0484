/*
 * Abstract texture base over BitmapDisplayObject, adding no state or behaviour.
 */
package rs.lib.mp.display;

public abstract class AbstractTexture extends BitmapDisplayObject {
    public AbstractTexture() {
    }
}
