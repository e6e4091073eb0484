/*
 * Keeps a tree of landscape parts, each of which can be bound to a display object while attached.
 * That object is either found by path in the parent's container or created by the part, then
 * placed by anchor. The lifecycle runs init, then start, then attach, with detach and dispose
 * undoing it. Each step recurses into children, and flags such as isInitialized, isStarted and
 * isAttached stop a step from running twice. add() brings a newly added child up to its parent's
 * lifecycle state. Parallax shifts come from a distance that a part inherits from its nearest
 * ancestor that sets one, and that distance is cached until setParallaxDistance invalidates the
 * subtree.
 */
package app.landscape;

import app.client.render.core.landscape.scene.Landscape2;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.core.textures.CoreView;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.display.PointF;
import rs.lib.mp.display.ScreenTextureObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;

/**
 * Its subclasses take part in the lifecycle by overriding the protected do* hooks, which are empty
 * here except doAttachDob, doDetachDob, doCreateDob and doReflectParallax.
 */
public class LandscapePart {
    /**
     * When anchor equals this value, a created dob is inserted at index 0 of the container instead
     * of next to a named sibling.
     */
    static final public String ANCHOR_FIRST = "#first";
    /**
     * When a found object is wrapped because wantContainer is set, the original object is renamed
     * to this inside its wrapper.
     */
    static final public String WRAPPED_CONTENT_NAME = "content";
    static public final Companion Companion = new Companion(null);
    /**
     * Set in init() from the landscape's context, and getContext() throws while it is still null.
     */
    public LandscapeContext context;
    /**
     * Kept across detach and attach, so a later attach reuses it instead of calling doCreateDob()
     * again.
     */
    protected DisplayObject createdDob;
    /**
     * When non-null, getContainer() returns it in preference to dob. When isAutoContentContainer
     * is false, it is the only container allowed.
     */
    protected DisplayObjectContainer customContainer;
    /**
     * Null while detached; doAttachDob() sets it to the found, wrapped or created object and
     * detachDob() clears it.
     */
    public DisplayObject dob;
    /**
     * The dob's height at attach time, used by doReflectParallax() as the base for vertical
     * stretching.
     */
    private float initialHeight;
    /**
     * The dob's position at attach time, used as the origin for parallax shifts and written back
     * to the dob on detach.
     */
    private PointF initialLocation;
    public boolean isAttached;
    public boolean isDisposed;
    private boolean isDobParallaxDistanceValid;
    /**
     * True when no object was found at the path, or when the bound object is a container with no
     * children that is not a TextureSprite.
     */
    private boolean isEmpty;
    private boolean isInitialized;
    /**
     * Cache flag for isParallaxSetInDescendant(); myIsParallaxSetInDescendant holds the cached
     * answer.
     */
    private boolean isParallaxSetInDescendantValid;
    /**
     * Checked in attachDob(): when true, the dob is put inside a ScreenTextureObject that is added
     * to the parent's container.
     */
    private boolean isRenderedToTexture;
    public boolean isStarted;
    public Landscape2 landscape;
    private boolean myIsParallaxSetInDescendant;
    public String name;
    public LandscapePart parent;
    /**
     * Built by doCreatePreloadTask() in init() and set back to null by a listener once the task
     * finishes.
     */
    private Task2 preloadTask;
    private ScreenTextureObject screenTextureObject;
    /**
     * When true, a found object that is not a container is wrapped in a new container so that
     * children can be added to it.
     */
    public boolean wantContainer;
    /**
     * Set by opened(); attachShallow() reads it so that children attached later also receive
     * opened().
     */
    private boolean wasOpened;
    /**
     * Name path of the object within the parent's container. Only the first slash splits it into a
     * parent path and a child name.
     */
    protected String path;
    /**
     * Name of a sibling that a created dob is inserted at, or ANCHOR_FIRST, or null to append.
     */
    private final String anchor;
    /**
     * Dispatched with a null payload during detach, after the children are detached and before
     * doDetach().
     */
    public EventFlow<Object> onDetach = new EventFlow<>(false, 1, null);
    /**
     * Asks the parent for its view, so the root returns null unless a subclass overrides
     * getViewOrNull(). Kotlin's lazy caches the first result, so reading it before the part has a
     * parent keeps null.
     */
    private final Lazy<LandscapeView> viewOrNullLazy = LazyKt.lazy(new Function0<LandscapeView>() {
        @Override
        public LandscapeView invoke() {
            LandscapePart parentPart = parent;
            return parentPart == null ? null : parentPart.getViewOrNull();
        }
    });
    /**
     * Same view as getViewOrNull(), but throws when there is none, for callers that cannot work
     * without a view.
     */
    private final Lazy<LandscapeView> viewLazy = LazyKt.lazy(new Function0<LandscapeView>() {
        @Override
        public LandscapeView invoke() {
            LandscapeView landscapeView = getViewOrNull();
            if (landscapeView == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return landscapeView;
        }
    });
    /**
     * Traversal order for every recursive call. add(index, part) decides each child's position.
     */
    public ArrayList<LandscapePart> children = new ArrayList<>();
    private float renderedTextureScale = 1.0F;
    /**
     * NaN leaves the coordinate alone. Otherwise it is multiplied by the view's vector scale, and
     * only for created dobs.
     */
    public float vectorX = Float.NaN;
    public float vectorY = Float.NaN;
    /**
     * NaN means unset. doAttachDob() multiplies it by the projector scale to get the dob's
     * pseudoZ.
     */
    private float distance = Float.NaN;
    /**
     * Stored by setPseudoZ(), and converted into distance by dividing by the projector scale once
     * the part is attached.
     */
    private float pseudoZ = Float.NaN;
    private boolean isVisible = true;
    /**
     * When true, attach() attaches children itself and getContainer() may fall back to dob or to
     * the parent's container.
     */
    protected boolean isAutoContentContainer = true;
    /**
     * When set, the vertical shift uses this distance instead of the inherited parallax distance.
     */
    protected float myYParallaxDistance = Float.NaN;
    /**
     * When set, the dob is stretched vertically by the difference between this distance's shift
     * and the normal vertical shift.
     */
    private float nearParallaxDistance = Float.NaN;
    /**
     * Cached result of requestDobParallaxDistance(); NaN together with the valid flag false means
     * it has not been computed.
     */
    private float dobParallaxDistance = Float.NaN;
    /**
     * NaN means this part inherits the distance from the nearest ancestor that sets one.
     */
    private float parallaxDistance = Float.NaN;

    /**
     * Mask 3 sets bits 1 and 2, so both path and anchor fall back to null.
     */
    public LandscapePart() {
        this(null, null, 3, (DefaultConstructorMarker) null);
    }

    /**
     * Mask 2 sets the anchor default only, so the path passed in is kept.
     */
    public LandscapePart(String path) {
        this(path, (String) null, 2, (DefaultConstructorMarker) null);
    }

    /**
     * Mask 4 is the anchor bit in the five-argument form, so the anchor becomes null.
     */
    public LandscapePart(Landscape2 landscape, String path) {
        this(landscape, path, (String) null, 4, (DefaultConstructorMarker) null);
    }

    public LandscapePart(String path, String anchor) {
        this(null, path, anchor);
    }

    /**
     * Bit 1 replaces path with null and bit 2 replaces anchor with null, following Kotlin's
     * default-argument masks.
     */
    public LandscapePart(String path, String anchor, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : path, (mask & 2) != 0 ? null : anchor);
    }

    public LandscapePart(Landscape2 landscape, String path, String anchor, int mask, DefaultConstructorMarker marker) {
        this(landscape, path, (mask & 4) != 0 ? null : anchor);
    }

    /**
     * The landscape may be null here; init() then takes it from the parent.
     */
    public LandscapePart(Landscape2 landscape, String path, String anchor) {
        this.path = path;
        this.anchor = anchor;
        if (landscape != null) {
            setLandscape(landscape);
        }
    }

    /**
     * Logs and does nothing if a dob is already bound, so a repeated call cannot bind twice.
     */
    private final void attachDob() {
        if (this.dob != null) {
            Logger.logSevere("LandscapePart.attachDob(), sprite is already attached");
            return;
        }
        doAttachDob();
        // The texture object is created only once per part and kept afterwards. It is added at
        // index 0 of the parent's container, so a parent is required.
        if (this.isRenderedToTexture && this.screenTextureObject == null) {
            ScreenTextureObject so = new ScreenTextureObject();
            so.name = "screenTextureObject inside LandscapePart, name=" + this.name;
            so.setScale(getRenderedTextureScale());
            so.setContent(this.dob);
            LandscapePart parentPart = this.parent;
            DisplayObjectContainer dobC = parentPart == null ? null : parentPart.getContainer();
            if (dobC == null) {
                throw new IllegalStateException("Required value was null.");
            }
            dobC.addChildAt(so, 0);
            this.screenTextureObject = so;
        }
    }

    /**
     * isAttached is set before the hooks run, so doAttachDob() and doAttach() already see the part
     * as attached.
     */
    private final void attachShallow() {
        if (this.isAttached) {
            Logger.logSevere("LandscapePart.attachShallow(), second call");
            return;
        }
        this.isAttached = true;
        attachDob();
        doAttach();
        Iterator<LandscapePart> it = this.children.iterator();
        while (it.hasNext()) {
            LandscapePart child = it.next();
            // Children get opened() here only when this part was opened earlier. This lets a
            // subtree attached after opening catch up.
            if (getWasOpened()) {
                child.opened();
            }
        }
    }

    /**
     * Requires a bound dob. Resetting the object to its initial location undoes the parallax
     * shift, so the next attach records the unshifted position.
     */
    private final void detachDob() {
        DisplayObject dob = this.dob;
        if (dob==null) throw new IllegalStateException("Required value was null.");
        doDetachDob();
        PointF point = this.initialLocation;
        if (point != null) {
            dob.setX(point.x);
            dob.setY(point.y);
        }
        this.dob = null;
    }

    /**
     * Used when a part is invisible, so that an object already placed under its path in the
     * parent's container does not show. A null path means there is nothing to hide.
     */
    private final void hideStageDob() {
        String path = this.path;
        if (path == null) {
            return;
        }
        LandscapePart parentPart = this.parent;
        if (parentPart==null) throw new IllegalStateException("Required value was null.");
        DisplayObjectContainer stageDobC = parentPart.getContainer();
        DisplayObject dob = DisplayObjectUtil.INSTANCE.findChildByPath(stageDobC, path);
        if (dob != null) dob.setVisible(false);
    }

    /**
     * Reuses the existing PointF after the first call instead of allocating a new one.
     */
    private final void setInitialLocation(float x, float y) {
        PointF pointF = this.initialLocation;
        if (pointF == null) {
            pointF = new PointF(x, y);
            this.initialLocation = pointF;
        }
        pointF.x = x;
        pointF.y = y;
    }

    /**
     * Runs doStart() on this part only; start() handles the children.
     */
    private final void startShallow() {
        if (!this.isStarted) {
            doStart();
            this.isStarted = true;
        } else {
            Logger.logSevere("LandscapePart.startShallow(), second time call");
        }
    }

    /**
     * Starts the part first if needed, because layout() at the end does nothing for parts that are
     * not started.
     */
    public void attach() {
        if (!this.isStarted) {
            startShallow();
        }
        if (this.isAttached) {
            Logger.logSevere("LandscapePart.attach(), second call");
            return;
        }
        // Turns pseudoZ into distance before the dob is attached, so doAttachDob() can apply it.
        // For example, pseudoZ 500 with a projector scale of 2 gives a distance of 250, which is
        // set back on the dob as pseudoZ 250 × 2 = 500.
        if (!Float.isNaN(this.pseudoZ)) {
            setDistance(this.pseudoZ / getView().getProjector().scale);
        }
        attachShallow();
        // Parts that manage their own container skip this, and attach their children through
        // setContainer() instead.
        if (this.isAutoContentContainer) {
            doContentAttach();
            attachChildren();
        }
        doAfterAttach();
        layout();
    }


    /**
     * Visible children that are not yet attached get attach(). Invisible children get
     * hideStageDob() instead, so their authored objects stay hidden.
     */
    protected final void attachChildren() {
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        if (size <= 0) return;
        int i = 0;
        while (true) {
            int next = i + 1;
            LandscapePart part = array.get(i);
            if (part.getVisible()) {
                if (!part.isAttached) {
                    part.attach();
                }
            } else {
                part.hideStageDob();
            }
            if (next >= size) {
                return;
            } else {
                i = next;
            }
        }

    }

    /**
     * Appends, because -1 means "no index" in add(int, LandscapePart).
     */
    public final void add(LandscapePart part) {
        add(-1, part);
    }

    /**
     * Walks up to the nearest ancestor that overrides this. Reaching a part with no parent throws.
     */
    public DisplayObject buildDobForKey(String key) {
        LandscapePart landscapePart = this.parent;
        if (landscapePart == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return landscapePart.buildDobForKey(key);
    }

    /**
     * isAttached is cleared first, so recursive calls and hooks see the part as detached. Children
     * are detached before this part's own hooks, and the dob is released last.
     */
    public void detach() {
        if (!this.isAttached) {
            Logger.logSevere("LandscapePart.detach(), part is not attached");
            return;
        }
        this.isAttached = false;
        detachChildren();
        this.onDetach.dispatch(null);
        doDetach();
        if (this.dob != null) detachDob();
    }

    protected final void detachChildren() {
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        // Copy first, detaching may change the children list
        ArrayList<LandscapePart> children = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            LandscapePart child = array.get(i);
            children.add(child);
        }
        for (int i = 0; i < size; i++) {
            LandscapePart part = children.get(i);
            if (part.isAttached) {
                part.detach();
            }
        }

    }

    /**
     * Detaches first, then disposes every child through removeAll(), then runs doDispose().
     * Finally the part unlinks itself from its parent.
     */
    public void dispose() {
        if (this.isAttached) {
            detach();
        }
        removeAll();
        doDispose();
        LandscapePart parentPart = this.parent;
        if (parentPart != null) {
            parentPart.remove(this);
            this.parent = null;
        }
        this.isDisposed = true;
    }

    protected void doAfterAttach() {
    }

    protected void doAttach() {
    }

    /**
     * Binds dob from the parent's container. With path "a/b", "a" is resolved by findChildByPath()
     * and "b" is looked up by name inside it. A null path binds nothing, so dob stays null.
     */
    protected void doAttachDob() {
        String path = this.path;
        if (path == null) {
            return;
        }
        LandscapePart parentPart = this.parent;
        DisplayObjectContainer dobC = parentPart == null ? null : parentPart.getContainer();
        if (dobC==null) throw new IllegalStateException("Required value was null.");
        String childPath;

        if (StringsKt.indexOf(path, "/", 0, false) != -1) {
            childPath = path.substring(StringsKt.indexOf(path, "/", 0, false) + 1);
            String parentPath = path.substring(0, StringsKt.indexOf(path, "/", 0, false));
            DisplayObject parentDob = DisplayObjectUtil.INSTANCE.findChildByPath(dobC, parentPath);
            // If the parent path does not resolve to a container, the part stays unbound and dob
            // stays null.
            if (!(parentDob instanceof DisplayObjectContainer)) {
                Logger.logSevere("LandscapePart.doAttachDob(), parent is not container");
                return;
            }
            dobC = (DisplayObjectContainer) parentDob;
        } else {
            childPath = path;
        }
        DisplayObject child = dobC.getChildByNameOrNull(childPath);
        this.isEmpty = child == null;
        LandscapeView view = getViewOrNull();
        // Pixels per distance unit. It is 1 when there is no view or projector, so distance is
        // then used directly as pseudoZ.
        float p = view != null && view.getHasProjector() ? view.getProjector().scale : 1.0F;
        if (child != null) {
            boolean isContainer = child instanceof DisplayObjectContainer;
            if (!isContainer && this.wantContainer) {
                // Wrap the found object into a container that takes its place
                DisplayObjectContainer wrapper = new DisplayObjectContainer();
                wrapper.setX(child.getX());
                wrapper.setY(child.getY());
                wrapper.name = child.name;
                if (isContainer) wrapper.setInteractive(child.isInteractive());
                // The wrapper is inserted at the original object's index, so sibling order is
                // unchanged.
                int childIndex = dobC.getChildren().indexOf(child);
                child.setX(0.0f);
                child.setY(0.0F);
                child.name = WRAPPED_CONTENT_NAME;
                wrapper.addChild(child);
                dobC.addChildAt(wrapper, childIndex);
                child = wrapper;
            }
            this.isEmpty = (child instanceof DisplayObjectContainer) && !(child instanceof TextureSprite) && ((DisplayObjectContainer) child).getChildren().size() == 0;
            // Found objects are made visible here, which undoes an earlier hideStageDob().
            child.setVisible(true);
            if (!Float.isNaN(getDistance())) {
                child.setPseudoZ(getDistance() * p);
            }
            this.dob = child;
        } else {
            // No object was authored at this path, so the part supplies its own, created once and
            // named after the child path.
            child = this.createdDob;
            if (child == null) {
                child = doCreateDob();
                if (child == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                this.createdDob = child;
            }
            if (!Float.isNaN(getDistance())) child.setPseudoZ(getDistance() * p);
            this.dob = child;
            if (!Float.isNaN(getDistance())) child.setPseudoZ(getDistance() * p);
            if (view != null) {
                float scale = view.getVectorScale();
                if (!Float.isNaN(this.vectorX)) {
                    child.setX(this.vectorX * scale);
                }
                if (!Float.isNaN(this.vectorY)) {
                    child.setY(this.vectorY * scale);
                }
            }
            child.name = childPath;
            String anchor = this.anchor;
            // A null anchor appends, ANCHOR_FIRST inserts at 0, and any other anchor inserts at
            // the named sibling's index.
            if (anchor == null) {
                dobC.addChild(child);
            } else if (anchor.equals(ANCHOR_FIRST)) dobC.addChildAt(child, 0);
            else {
                DisplayObject anchorDob = dobC.getChildByNameOrNull(this.anchor);
                // Fallback used when the anchor cannot be found. With three children the index is
                // 2, so the new object goes in at that position.
                int index = dobC.getChildren().size() - 1;
                if (anchorDob == null) {
                    Logger.logSevere("LandscapePart.doAttachDob(), anchor not found, myPath=" + path + ", myAnchor=" + this.anchor);
                } else {
                    index = dobC.getChildren().indexOf(anchorDob);
                    if (index == -1) {
                        Logger.logSevere("LandscapePart, anchorIndex = -1, myPath=" + path + ", myAnchor=" + this.anchor);
                        index = dobC.getChildren().size() -1;
                    }
                }
                dobC.addChildAt(child, index);
            }
        }
        // Recorded after the vector positioning, so the parallax origin includes vectorX and
        // vectorY.
        setInitialLocation(child.getX(), child.getY());
        DisplayObject displayObject = this.dob;
        if (displayObject == null) throw new IllegalStateException("Required value was null.");
        // Read from the final bound object, which may be the wrapper.
        this.initialHeight = DisplayObjectUtil.INSTANCE.getDobHeight(displayObject);
    }

    /**
     * Returning null means the part has nothing to preload.
     */
    protected Task2 doCreatePreloadTask() {
        return null;
    }

    /**
     * The object used when nothing exists at the path; overrides must not return null, or
     * doAttachDob() throws.
     */
    protected DisplayObject doCreateDob() {
        return new DisplayObjectContainer();
    }

    protected void doContentAttach() {
    }

    protected void doContentDetach() {
    }


    protected void doDetach() {
    }

    /**
     * Only a created dob is removed from its parent. Objects found in the scene stay where they
     * are.
     */
    protected void doDetachDob() {
        DisplayObject createdDobCopy = this.createdDob;
        if (createdDobCopy == null) {
            return;
        }
        DisplayObjectContainer dobPC = createdDobCopy.parent;
        if (dobPC != null) {
            dobPC.removeChild(createdDobCopy);
        }
    }

    protected void doDispose() {
    }

    protected void doHalfDayTick() {
    }

    protected void doInit() {
    }

    protected void doLandscapeContextChange(LandscapeDelta delta) {
    }

    protected void doLayout() {
    }

    protected void doOpened() {
    }

    protected void doPlay(boolean value) {
    }

    /**
     * Shifts the dob by the view's projection at the part's parallax distance. The shift is
     * measured from the initial location when one exists, or placed at the raw shift otherwise.
     */
    protected void doReflectParallax() {
        DisplayObject dob = this.dob;
        if (dob==null) return;
        float dobD = requestDobParallaxDistance();
        // The horizontal shift always comes from the inherited parallax distance.
        PointF vMassY = getView().projectShiftAtDistance(dobD);


        PointF point = this.initialLocation;
        Unit unit;
        if (point == null) unit = null;
        else {
            dob.setX(point.x + vMassY.x);
            // The vertical shift switches to myYParallaxDistance when it is set.
            vMassY = Float.isNaN(this.myYParallaxDistance) ? vMassY : getView().projectShiftAtDistance(this.myYParallaxDistance);
            dob.setY(point.y + vMassY.y);
            float yShift = vMassY.y;
            if (!Float.isNaN(this.nearParallaxDistance)) {
                vMassY = getView().projectShiftAtDistance(this.nearParallaxDistance);
                // Stretches the object so its height grows by the extra near shift. For example,
                // initialHeight 100, yShift 10 and a near shift of 30 give 120 / 100, so scaleY is
                // 1.2.
                float y = vMassY.y - yShift + this.initialHeight;
                dob.setScaleY(y / this.initialHeight);
            }
            unit = Unit.INSTANCE;
        }

        if (unit == null) {
            dob.setX(vMassY.x);
            dob.setY(vMassY.y);
        }
    }

    /**
     * Return true to consume the event; specialEvent() then stops searching.
     */
    protected boolean doSpecialEvent(String str) {
        return false;
    }

    protected void doStart() {
    }

    /**
     * With isAutoContentContainer false, only customContainer counts, and a missing one records
     * the landscape id and throws. Otherwise it tries customContainer, then dob, then the parent's
     * container, and the result must be a DisplayObjectContainer.
     */
    public final DisplayObjectContainer getContainer() {
        DisplayObjectContainer result;
        if (!this.isAutoContentContainer) {
            result = this.customContainer;
            if (result == null) {
                CrashReporter.Companion companion = CrashReporter.Companion;
                LandscapeInfo landscapeInfo =getLandscape().getInfo();
                companion.setStringKey("landscape", landscapeInfo ==null ?null : landscapeInfo.getId());
                throw new IllegalStateException(("container is null unexpectedly, this=" + this).toString());
            } else return result;
        }

        DisplayObject dob = this.customContainer;
        if (dob == null) dob =this.dob;

        if (dob == null) {
            LandscapePart parentPart = this.parent;
            if (parentPart == null) throw new IllegalStateException("Required value was null.");
            dob = parentPart.getContainer();
        }
            if (dob instanceof DisplayObjectContainer) {
                result = (DisplayObjectContainer)dob;
            }
            else {
                throw new IllegalStateException();
            }

        return result;
    }


    /**
     * Throws until init() or setContext() has run.
     */
    public final LandscapeContext getContext() {
        LandscapeContext landscapeContext = this.context;
        if (landscapeContext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        } else return landscapeContext;
    }

    public float getDistance() {
        return this.distance;
    }

    /**
     * True if this part or any ancestor has a custom container. Reaching a part with no parent
     * throws.
     */
    public boolean getHasCustomContainer() {
        if (this.customContainer == null) {
            LandscapePart parentPart = this.parent;
            if (parentPart == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (!parentPart.getHasCustomContainer()) {
                return false;
            }
        }
        return true;
    }

    public final Landscape2 getLandscape() {
        Landscape2 landscape = this.landscape;
        if (landscape == null) {
            Intrinsics.throwUninitializedPropertyAccessException("landscape");
            throw null;
        }
        return landscape;
    }

    public float getParallaxDistance() {
        return this.parallaxDistance;
    }

    protected final Task2 getPreloadTask() {
        return this.preloadTask;
    }

    public final float getRenderedTextureScale() {
        return this.renderedTextureScale;
    }

    /**
     * Casts the context's renderer, so it requires that renderer to be a GlStageRenderer.
     */
    public final GlStageRenderer getRenderer() {
        return (GlStageRenderer) getContext().renderer;
    }

    public final ScreenTextureObject getScreenTextureObject() {
        return this.screenTextureObject;
    }

    public final SoundManager getSoundManager() {
        SoundManager soundManager = getLandscape().getContext().soundManager;
        if (soundManager == null) throw new IllegalStateException("Required value was null.");
        return soundManager;
    }

    /**
     * Throws when the landscape has no stage yet.
     */
    public final Stage getStage() {
        Stage stage = getLandscape().getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return stage;
    }

    public float getVectorScale() {
        return getView().getVectorScale();
    }

    /**
     * Throws when no ancestor provides a view.
     */
    public final LandscapeView getView() {
        return (LandscapeView) this.viewLazy.getValue();
    }

    public LandscapeView getViewOrNull() {
        return (LandscapeView) this.viewOrNullLazy.getValue();
    }

    public final boolean getVisible() {
        return this.isVisible;
    }

    protected final boolean getWasOpened() {
        return this.wasOpened;
    }

    public final CoreView getYostage() {
        return getLandscape().getYostage();
    }


    /**
     * Visits every child whether or not it is attached or visible.
     */
    public final void halfDayTick() {
        doHalfDayTick();
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        if (size <= 0) return;
        int i = 0;
        while (true) {
            int next = i + 1;
            LandscapePart child = array.get(i);
            child.halfDayTick();
            if (next >= size) {
                return;
            } else {
                i = next;
            }
        }

    }


    /**
     * Runs once per part. Children are initialized after this part's doInit(), and the preload
     * task is created after the children are, so it is ready when requestCompositePreloadTask()
     * collects it.
     */
    public final void init() {
        if (!(!this.isInitialized)) {
            throw new IllegalStateException(("init() called for the second time").toString());
        }
        // A part built without a landscape takes its parent's, so init() needs a parent in that
        // case.
        if (this.landscape == null) {
            LandscapePart landscapePart = this.parent;
            if (landscapePart == null) throw new IllegalStateException("Required value was null.");
            setLandscape(landscapePart.getLandscape());
        }
        this.isInitialized = true;
        setContext(getLandscape().getContext());
        doInit();
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        int i = 0;
        while (i < size) {
            int next = i + 1;
            LandscapePart part = array.get(i);
            if (!part.isInitialized) {
                part.init();
            }
            i = next;
        }

        Task2 task = doCreatePreloadTask();
        preloadTask = task;
        if (task == null) return;
        // Gives unnamed tasks a name that includes the path. The listener below clears preloadTask
        // when the task finishes, so getPreloadTask() shows whether preloading is still pending.
        if (!task.hasName()) task.setName("LandscapePart.preloadTask, path=" + this.path);
        task.onFinishSignal.add(new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                setPreloadTask(null);
            }
        });
    }

    public final boolean isEmpty() {
        return this.isEmpty;
    }

    /**
     * Cached after the first call and never reset, so children added or
     * distances changed later are not reflected here.
     */
    public final boolean isParallaxSetInDescendant() {
        if (this.isParallaxSetInDescendantValid) {
            return this.myIsParallaxSetInDescendant;
        }
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        boolean endLoop = false;
        boolean result = false;

        if (size > 0) {
            int i = 0;
            while (!endLoop) {
                int next = i + 1;
                LandscapePart part = array.get(i);
                // Stops at the first child that sets a distance or has a descendant that does.
                result = !Float.isNaN(part.getParallaxDistance()) || part.isParallaxSetInDescendant();
                if (result || next >= size) endLoop = true;
                else i = next;
            }
        }
        this.myIsParallaxSetInDescendant = result;
        this.isParallaxSetInDescendantValid = true;
        return result;
    }

    /**
     * Delegates to the landscape; the part keeps no play state of its own.
     */
    public boolean isPlay() {
        return getLandscape().isPlay();
    }

    public final boolean isRenderedToTexture() {
        return this.isRenderedToTexture;
    }

    /**
     * Only attached parts react. Each child checks its own attached state on entry.
     */
    public final void landscapeContextChange(LandscapeDelta delta) {
        if (!this.isAttached) return;
        doLandscapeContextChange(delta);
        ArrayList<LandscapePart> array = this.children;
        int size = array.size() - 1;
        if (size < 0) return;
        int i = 0;
        while (true) {
            int next = i + 1;
            LandscapePart child = array.get(i);
            child.landscapeContextChange(delta);
            if (next > size) {
                return;
            } else {
                i = next;
            }
        }

    }


    /**
     * Does nothing before start. Only children that are attached and visible are laid out.
     */
    public final void layout() {
        if (!this.isStarted) return;
        doLayout();
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        if (size <= 0) return;
        int i = 0;
        while (true) {
            int next = i + 1;
            LandscapePart part = array.get(i);
            if (part.isAttached && part.getVisible()) {
                part.layout();
            }
            if (next >= size) {
                return;
            } else {
                i = next;
            }
        }

    }

    /**
     * wasOpened is set only after the children are done, so getWasOpened() still returns false
     * inside the first doOpened().
     */
    public final void opened() {
        doOpened();
        Iterator<LandscapePart> it = this.children.iterator();
        while (it.hasNext()) {
            LandscapePart child = it.next();
            if (child.isAttached) {
                child.opened();
            }
        }
        this.wasOpened = true;
    }

    /**
     * Public entry point; subclasses customize the shift through doReflectParallax().
     */
    public void reflectParallax() {
        doReflectParallax();
    }

    /**
     * Ignores parts that are not children of this part. A child is detached before it is unlinked.
     */
    public final void remove(LandscapePart child) {
        if (child.parent != this) {
            return;
        }
        if (child.isAttached) {
            child.detach();
        }
        int index = this.children.indexOf(child);
        if (index == -1) Logger.logSevere("LandscapePart.remove(), child not found in parent array.");
        else this.children.remove(index);
        child.parent = null;
    }

    /**
     * Each dispose() removes the child from this list through remove(), so index 0 moves forward
     * each time. The counter stops the loop after 1000 passes if a child fails to leave the list.
     */
    public final void removeAll() {
        int safeCounter = 1000;
        while (this.children.size() != 0) {
            LandscapePart child = children.get(0);
            child.dispose();
            safeCounter--;

            if (safeCounter < 0) {
                Logger.logSevere("infinite loop in LandscapePart");
                break;
            }
        }
        this.children = new ArrayList<>();
    }

    /**
     * Merges this part's preload task with its descendants' tasks. With own task T and child tasks
     * A and B the result is ParentTask[T, A, B]; with no T and only A it is ParentTask[A]; with no
     * child tasks it is T or null.
     */
    public final Task2 requestCompositePreloadTask() {
        ParentTask parent = null;
        Task2 me = this.preloadTask;
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        int i = 0;
        while (i < size) {
            int next = i + 1;
            LandscapePart child = array.get(i);
            Task2 task = child.requestCompositePreloadTask();
            if (task != null) {
                if (parent == null) {
                    parent = new ParentTask();
                    parent.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this);
                    if (me != null) parent.add(me);
                    me = parent;
                }
                parent.add(task);

            }
            i = next;
        }
        return me;
    }

    /**
     * Walks up from this part until a set distance or the root is found. For example, a part with
     * NaN, a parent with NaN and a grandparent with 40 resolves to 40. The root always gives NaN,
     * and the result is cached until invalidated.
     */
    protected final float requestDobParallaxDistance() {
        if (this.isDobParallaxDistanceValid) {
            return this.dobParallaxDistance;
        }
        LandscapeLayer root =   getLandscape().rootPart;
        if (this == root) return Float.NaN;


        // Inherit the parallax distance from the nearest ancestor that sets one
        float v = getParallaxDistance() ;
        LandscapePart  part =this;
        while (Float.isNaN(v) && part != root) {
            part = part.parent;
            if (part == null) throw new IllegalStateException("Required value was null.");
            v = part.getParallaxDistance();
        }
        this.dobParallaxDistance = v;
        this.isDobParallaxDistanceValid = true;
        return v;
    }

    /**
     * Switching containers detaches the children and content from the old one. While attached,
     * they are re-attached only if the new container already has children.
     */
    public final void setContainer(DisplayObjectContainer ob) {
        DisplayObjectContainer existing = this.customContainer;
        if (existing == ob) {
            return;
        }
        if (existing != null) {
            detachChildren();
            doContentDetach();
        }
        this.customContainer = ob;
        if (this.isAttached) {
            if (ob.getChildren().size() != 0) {
                doContentAttach();
                attachChildren();
            }
        }
    }

    public final void setContext(LandscapeContext landscapeContext) {
        this.context = landscapeContext;
    }


    /**
     * Nothing is recomputed here; the distance takes effect at the next doAttachDob().
     */
    public void setDistance(float f) {
        if (MathUtil.isEqual(this.distance, f)) {
            return;
        }
        this.distance = f;
    }

    /**
     * A null object is logged rather than thrown. The color comes from the "ground" layer.
     */
    protected final void setDistanceColorTransform(DisplayObject ob, float distance) {
        if (ob == null) {
            CrashReporter.Companion.logException(new IllegalArgumentException("ob is null"));
            return;
        }
        setDistanceColorTransform(ob, distance, "ground");
    }

    /**
     * Lets the context fill the object's color transform array for this distance and layer, then
     * applies it.
     */
    protected final void setDistanceColorTransform(DisplayObject ob, float distance, String layer) {
        float[] colorTransform = ob.requestColorTransform();
        getContext().findColorTransform(colorTransform, distance, layer);
        ob.applyColorTransform();
    }

    public final void setLandscape(Landscape2 landscape) {
        this.landscape = landscape;
    }


    /**
     * Invalidates the cached distance of this part and of the descendants that inherit it. Setting
     * NaN again still invalidates, because NaN never equals itself.
     */
    public void setParallaxDistance(float d) {
        if (this.parallaxDistance == d) {
            return;
        }
        this.parallaxDistance = d;
        Companion.invalidateParallax(Companion, this);
    }

    /**
     * Calls doPlay() on this part whether or not it is attached, and recurses only into attached
     * children.
     */
    public void setPlay(boolean value) {
        doPlay(value);
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        if (size <= 0) return;
        int i = 0;
        while (true) {
            int next = i + 1;
            LandscapePart part = array.get(i);
            if (part.isAttached) part.setPlay(value);
            if (next >= size) return;
            i = next;
        }

    }

    protected final void setPreloadTask(Task2 task) {
        this.preloadTask = task;
    }

    /**
     * While detached, the value is only stored, and attach() converts it later. While attached, it
     * is converted now: for example, 300 with a projector scale of 1.5 gives a distance of 200.
     */
    public final void setPseudoZ(float pz) {
        this.pseudoZ = pz;
        if (this.isAttached) {
            float pixelsPerMeter = getView().getProjector().scale;
            if (!Float.isNaN(pixelsPerMeter)) {
                setDistance(this.pseudoZ / pixelsPerMeter);
                return;
            }
            throw new IllegalStateException(("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + this.path).toString());
        }
    }

    public final void setRenderedTextureScale(float f) {
        this.renderedTextureScale = f;
    }

    public final void setRenderedToTexture(boolean value) {
        this.isRenderedToTexture = value;
    }

    public final void setScreenTextureObject(ScreenTextureObject screenTextureObject) {
        this.screenTextureObject = screenTextureObject;
    }

    /**
     * Showing the part requires a parent and attaches it only if the parent is attached. Hiding
     * detaches the part and hides the authored object at its path.
     */
    public final void setVisible(boolean visible) {
        if (this.isVisible == visible) return;
        this.isVisible = visible;
        if (visible) {
            LandscapePart parentPart = this.parent;
            if (parentPart == null) {
                throw new IllegalStateException("Required value was null.");
            }
            if (parentPart.isAttached) {
                attach();
            }
        } else if (this.isAttached) {
            detach();
            hideStageDob();
        }
    }

    protected final void setWasOpened(boolean value) {
        this.wasOpened = value;
    }

    /**
     * Depth first: this part's handler is tried first, then each child's subtree in order,
     * stopping at the first that returns true.
     */
    public final boolean specialEvent(String id) {
        if (doSpecialEvent(id)) {
            return true;
        }
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        if (size <= 0) {
            return false;
        }
        boolean endLoop = false;
        int i = 0;
        while (!endLoop) {
            int next = i + 1;
            LandscapePart child = array.get(i);
            if (child.specialEvent(id)) {
                return true;
            }
            if (next < size) {
                i = next;
            } else {
                endLoop = true;
            }
        }
        return false;
    }

    /**
     * Requires a parent. Unlike attach(), doContentAttach() runs before attachShallow() here, and
     * the children are started rather than attached.
     */
    public final void start() {
        if (this.isStarted) {
            Logger.logSevere("LandscapePart.start(), second time call");
            return;
        }
        startShallow();
        LandscapePart parent = this.parent;
        if (parent == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (parent.isAttached) {
            if (this.isVisible) {
                doContentAttach();
                attachShallow();
            } else {
                hideStageDob();
            }
        }
        ArrayList<LandscapePart> array = this.children;
        int size = array.size();
        boolean endLoop = false;
        if (size > 0) {
            int i = 0;
            while (!endLoop) {
                int next = i + 1;
                LandscapePart part = array.get(i);
                if (!part.isStarted) {
                    part.start();
                }
                if (next >= size) {
                    endLoop = true;
                } else {
                    i = next;
                }
            }
        }
        // doAfterAttach() runs after all the children have started, and only when the parent is
        // attached.
        if (parent.isAttached) {
            doAfterAttach();
        }
    }

    /**
     * Appends the part's name when set, for log messages and crash reports.
     */
    @Override
    public String toString() {
        if (this.name == null) {
            return super.toString();
        }
        return super.toString() + ", name=" + this.name;
    }



    /**
     * Moves a part from any previous parent, then brings it up to this part's state: initialized,
     * started and attached in that order. An index of -1 appends.
     */
    public final void add(int index, LandscapePart part) {
        LandscapePart oldParent = part.parent;
        if (oldParent != null) {
            oldParent.remove(part);
        }
        if (index != -1) {
            this.children.add(index, part);
        } else {
            this.children.add(part);
        }
        part.parent = this;
        if (this.isInitialized && !part.isInitialized) {
            part.init();
        }
        if (this.isStarted && !part.isStarted) {
            part.start();
        }
        if (this.isAttached && !part.isAttached) {
            part.attach();
        }
    }

    /**
     * Holds the recursive cache invalidation that setParallaxDistance() uses.
     */
    static public final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Resets the cached parallax distance here and in descendants that inherit it
        private final void invalidateDobParallaxRecursive(LandscapePart part) {
            part.dobParallaxDistance = Float.NaN;
            part.isDobParallaxDistanceValid = false;
            ArrayList<LandscapePart> children = part.children;
            int size = children.size();
            int i = 0;
            if (size <= 0) {
                return;
            }
            while (true) {
                int next = i + 1;
                LandscapePart child = children.get(i);
                // Only children that inherit (no distance of their own) and currently hold a
                // cached value are descended into.
                if (Float.isNaN(child.getParallaxDistance()) && child.isDobParallaxDistanceValid) {
                    invalidateDobParallaxRecursive(child);
                }
                if (next >= size) {
                    return;
                } else {
                    i = next;
                }
            }

        }

        /**
         * Static entry point used by setParallaxDistance() to clear the cache for the subtree
         * rooted at the part.
         */
        public static final void invalidateParallax(Companion companion, LandscapePart part) {
            companion.invalidateDobParallaxRecursive(part);
        }

    }


}
