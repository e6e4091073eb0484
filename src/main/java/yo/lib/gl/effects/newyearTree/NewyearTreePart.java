/*
 * Builds the tree symbol from the shared sprite-tree file only when doNeedContent holds, that is
 * while the part is attached and the context's holidays report garlands visible. A listener on the
 * garland visibility events re-runs updateContent whenever that flag flips; it is added in
 * doAttach and removed in doDetach, each before the superclass hook runs. After content is added,
 * and on each light or full context change, updateLight retints the symbol and switches its
 * lights.
 */
package yo.lib.gl.effects.newyearTree;

import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;

/**
 * The New Year tree, standing over the holidays (while the garlands are up). Its "lights" child
 * glows while the landscape lights are on; the tree itself takes the sky tint at its distance.
 */
public class NewyearTreePart extends SpriteTreePart {
    private static final String FILE_PATH = "landscape/share/newyearTree";
    private static final String SYMBOL_NAME = "NewyearTree";

    public NewyearTreePart(float distance, String instanceName, String nativePath) {
        super(FILE_PATH, instanceName, nativePath);
        setDistance(distance);
    }

    /**
     * Kept in a field so that doDetach removes the same listener instance that doAttach added.
     */
    private final LibEventListener<Object> onHolidayVisibilityChange = new LibEventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            updateContent();
        }
    };

    @Override
    protected void doAttach() {
        getContext().getHolidays().garlandsVisibilityEvents.add(onHolidayVisibilityChange);
        super.doAttach();
    }

    @Override
    protected void doDetach() {
        getContext().getHolidays().garlandsVisibilityEvents.remove(onHolidayVisibilityChange);
        super.doDetach();
    }

    @Override
    protected boolean doNeedContent() {
        // Checking isAttached means a detached part never asks for content, even while garlands
        // stay visible.
        return isAttached && getContext().getHolidays().isGarlandsVisible();
    }

    @Override
    protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
        DisplayObjectContainer tree = (DisplayObjectContainer) spriteTree.buildDobForKey(SYMBOL_NAME);
        // When the sprite tree has no symbol under SYMBOL_NAME, null is returned and no tree is
        // shown.
        if (tree == null) return null;
        tree.setScaleX(scale);
        tree.setScaleY(scale);
        return tree;
    }

    @Override
    protected void doAfterAddContent() {
        updateLight();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            updateLight();
        }
    }

    private void updateLight() {
        // Light changes can arrive before the content is built or after it is gone.
        if (content == null) return;
        boolean lightOn = context.lightModel.isLightOn();
        DisplayObject lights = content.getChildByNameOrNull("lights");
        DisplayObject body = content.getChildByNameOrNull("body");
        // A symbol with no "body" child is tinted as a whole.
        setDistanceColorTransform(body != null ? body : content, getDistance(), "snow");
        if (lights != null) {
            lights.setVisible(lightOn);
            // The light tint is applied only while the lights are visible.
            if (lightOn) setDistanceColorTransform(lights, getDistance(), "light");
        }
    }
}
