/*
 * Base for animations: holds an optional listener list and a cancelled flag. start() clears the
 * flag and cancel() sets it, so subclasses that override them should call these versions.
 * ObjectAnimator reads listeners directly to send callbacks, so any reader must allow for null.
 */
package rs.lib.mp.animator;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

abstract public class Animation2 {
    public ArrayList<AnimationListener> listeners; // lazy initialized
    /**
     * Only set or cleared here; subclasses decide what a cancelled animation does.
     */
    public boolean cancelled;

    public final void addListener(AnimationListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The list is created on the first add and dropped again once it is empty, so listeners
        // is null whenever there are no listeners.
        ArrayList<AnimationListener> myListeners = listeners;
        if (myListeners == null) {
            myListeners = new ArrayList<>();
            this.listeners = myListeners;
        }
        myListeners.add(listener);
    }

    public void cancel() {
        this.cancelled = true;
    }

    public final void removeAllListeners() {
        ArrayList<AnimationListener> myListeners = listeners;
        // The list is emptied before the field is dropped, so the list object itself ends up empty
        // as well as detached.
        if (myListeners != null) myListeners.clear();
        listeners = null;
    }

    public final void removeListener(AnimationListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        ArrayList<AnimationListener> myListeners = listeners;
        if (myListeners == null) return;
        myListeners.remove(listener);
        // Dropping the emptied list keeps the rule that listeners is null, not empty, once none
        // remain.
        if (myListeners.size() == 0) {
            listeners = null;
        }
    }

    public void start() {
        cancelled = false;
    }

    public interface AnimationListener {
        void onAnimationEnd(Animation2 animation);

        void onAnimationRepeat(Animation2 animation);

        void onAnimationStart(Animation2 animation);

        void onAnimationCancel(Animation2 animation);
    }
}
