/*
 * Gives typed access to the children of a comment editor layout by looking up each id in the
 * wrapped root. Nothing is cached, so every getter runs findViewById again. A getter returns null
 * if the inflated layout lacks that id.
 */
package app.comments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.app.R;
import yo.host.ui.location.organizer.view.EditTextWithBackListener;

final class EditorViews {

    private final ViewGroup root;
    public static final EditorViews.Companion Companion = new EditorViews.Companion((DefaultConstructorMarker) null);

    public EditorViews(ViewGroup root) {
        this.root = root;
    }


    public final View getButton() {
        return this.root.findViewById(R.id.button);
    }

    public final View getDivider() {
        return this.root.findViewById(R.id.divider);
    }

    public final EditTextWithBackListener getEditText() {
        // R.id.edit must be an EditTextWithBackListener in the layout, or this cast throws
        // ClassCastException.
        return (EditTextWithBackListener) this.root.findViewById(R.id.edit);
    }

    public final View getEditBackground() {
        return this.root.findViewById(R.id.edit_background);
    }

    public final View getEditControl() {
        return this.root.findViewById(R.id.edit_control);
    }

    public final View getProgress() {
        return this.root.findViewById(R.id.progress);
    }

    public final TextView getToView() {
        return (TextView) this.root.findViewById(R.id.to);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The marker argument is ignored; the call only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
