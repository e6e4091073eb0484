package app.comments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.app.R;
import yo.host.ui.location.organizer.view.EditTextWithBackListener;

/**
 * Each getter looks up its view under root on every call and nothing is cached. A missing id
 * returns null, and a view of the wrong type throws ClassCastException.
 */
final class EditorViews {

    private final ViewGroup root;
    public static final EditorViews.Companion Companion = new EditorViews.Companion((DefaultConstructorMarker) null);

    public EditorViews(ViewGroup root) {
        this.root = root;
    }


    public final View getButton() {
        View view = this.root.findViewById(R.id.button);
        return view;
    }

    public final View getDivider() {
        View view = this.root.findViewById(R.id.divider);
        return view;
    }

    /**
     * The view with id edit must be an EditTextWithBackListener in the inflated layout.
     */
    public final EditTextWithBackListener getEditText() {
        View view = this.root.findViewById(R.id.edit);
        return (EditTextWithBackListener) view;
    }

    public final View getEditBackground() {
        View view = this.root.findViewById(R.id.edit_background);
        return view;
    }

    public final View getEditControl() {
        View view = this.root.findViewById(R.id.edit_control);
        return view;
    }

    public final View getProgress() {
        View view = this.root.findViewById(R.id.progress);
        return view;
    }

    public final TextView getToView() {
        View view = this.root.findViewById(R.id.to);
        return (TextView) view;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
