/*
 * The constructor puts colorSheet at child index 0 and reflection at index 1. replaceSheet inserts
 * the wave sheet right above reflection and the moon wave sheet right above the wave sheet, or
 * above reflection when there is none. setBounds2 sizes the colour sheet, sets the clip rectangle
 * and moves both sheets to the top edge. setPlay forwards its flag to whichever sheets exist. Each
 * borrowed clip is snapshotted, moved into reflection, and on dispose put back at its saved
 * parent, index and position.
 */
package yo.lib.gl.effects.water.animated;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Rectangle;

/**
 * Animated water of a landscape part, drawn bottom to top: a colour sheet filling the water
 * bounds (vertices 0 and 1 at the back edge, 2 and 3 at the front edge), the reflection of the
 * landscape, the wave sheet and the moon wave sheet. Everything is clipped to the bounds.
 * Reflection clips are borrowed from the landscape art and given back when the water is disposed.
 */
public class AnimatedWater extends DisplayObjectContainer {
    private final Quad colorSheet = new Quad();
    private final DisplayObjectContainer reflection = new DisplayObjectContainer();
    private final ArrayList<BorrowedClip> borrowedClips = new ArrayList<>();
    private Rectangle bounds = new Rectangle(0, 0, 0, 0);
    private WaveSheet waveSheet;
    private WaveSheet moonWaveSheet;
    private boolean isPlay;

    public AnimatedWater() {
        colorSheet.name = "colorSheet";
        addChild(colorSheet);
        reflection.name = "reflection";
        addChild(reflection);
    }

    /**
     * Must be built while the clip still sits in its original parent; otherwise parent and index
     * would not describe where it came from.
     */
    private static final class BorrowedClip {
        final DisplayObject clip;
        final DisplayObjectContainer parent;
        final int index;
        final float x;
        final float y;

        BorrowedClip(DisplayObject clip) {
            this.clip = clip;
            this.parent = clip.parent;
            this.index = parent.getChildren().indexOf(clip);
            this.x = clip.getX();
            this.y = clip.getY();
        }
    }

    public final Quad getColorSheet() {
        return colorSheet;
    }

    public final DisplayObjectContainer getReflection() {
        return reflection;
    }

    public final Rectangle getBounds2() {
        return bounds;
    }

    /**
     * The rectangle is kept by reference, so changing it later does not resize or reclip anything
     * until this setter runs again.
     */
    public final void setBounds2(Rectangle value) {
        bounds = value;
        colorSheet.setX(value.getX());
        colorSheet.setY(value.getY());
        colorSheet.setWidth(value.getWidth());
        colorSheet.setHeight(value.getHeight());
        setClipRect(value);
        // A WaveSheet draws its back edge at its own y = 0, so its y is set to the top of the
        // water bounds.
        if (waveSheet != null) waveSheet.setY(value.getY());
        if (moonWaveSheet != null) moonWaveSheet.setY(value.getY());
    }

    public final WaveSheet getWaveSheet() {
        return waveSheet;
    }

    public final void setWaveSheet(WaveSheet value) {
        waveSheet = replaceSheet(waveSheet, value, reflection);
    }

    public final WaveSheet getMoonWaveSheet() {
        return moonWaveSheet;
    }

    public final void setMoonWaveSheet(WaveSheet value) {
        // If the moon sheet is set first it goes above reflection; a later wave sheet is inserted
        // right above reflection, still below the moon sheet.
        moonWaveSheet = replaceSheet(moonWaveSheet, value, waveSheet != null ? waveSheet : reflection);
    }

    /**
     * Moves a landscape clip into the reflection layer, keeping its place on screen.
     */
    public final void addClipToReflection(DisplayObject clip) {
        BorrowedClip borrowed = new BorrowedClip(clip);
        // The clip's position goes from its parent's space to global, then into reflection's local
        // space, reusing the same point for the result.
        PointF point = borrowed.parent.localToGlobal(new PointF(clip.getX(), clip.getY()));
        reflection.globalToLocal(point, point);
        borrowed.parent.removeChild(clip);
        clip.setX(point.x);
        clip.setY(point.y);
        reflection.addChild(clip);
        borrowedClips.add(borrowed);
    }

    public final boolean isPlay() {
        return isPlay;
    }

    public final void setPlay(boolean value) {
        isPlay = value;
        if (waveSheet != null) waveSheet.setPlay(value);
        if (moonWaveSheet != null) moonWaveSheet.setPlay(value);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        setPlay(false);
        for (BorrowedClip borrowed : borrowedClips) {
            reflection.removeChild(borrowed.clip);
            borrowed.clip.setX(borrowed.x);
            borrowed.clip.setY(borrowed.y);
            // Clamped because the parent may have fewer children by now; a saved index of 5 with 3
            // children left puts the clip at index 3, the end.
            int index = Math.min(borrowed.index, borrowed.parent.getChildren().size());
            borrowed.parent.addChildAt(borrowed.clip, index);
        }
        borrowedClips.clear();
        // Clips are moved out of reflection before the superclass step, so they are not disposed
        // along with reflection's children.
        super.doBeforeChildrenDispose();
    }

    private WaveSheet replaceSheet(WaveSheet old, WaveSheet value, DisplayObject below) {
        // Passing the current sheet again does nothing; otherwise the old sheet is removed and
        // disposed, so callers must not reuse it.
        if (old == value) return value;
        if (old != null) {
            removeChild(old);
            old.dispose();
        }
        if (value != null) {
            value.setY(bounds.getY());
            addChildAt(value, getChildren().indexOf(below) + 1);
            // A new sheet starts in the water's current play state.
            value.setPlay(isPlay);
        }
        return value;
    }
}
