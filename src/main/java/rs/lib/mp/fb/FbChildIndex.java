package rs.lib.mp.fb;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Index of the children of a display object by name.
 *
 * @param fbDob Parent to build index for.
 */
public final class FbChildIndex {
    /**
     * Lazy initialized children without a parent id, by name.
     */
    private final Lazy<HashMap<String, FbDob>> children;
    private FbDob dob;

    /**
     * The index is built on first getChild or clear call, not here, so the parent's children are
     * read only when needed.
     */
    public FbChildIndex(FbDob fbDob) {
        dob = fbDob;
        children = LazyKt.lazy(new Function0<HashMap<String, FbDob>>() {
            @Override
            public HashMap<String, FbDob> invoke() {
                HashMap<String, FbDob> result = new HashMap<>();

                // The child count is read once; children added later are not indexed.
                int count = dob.getChildCount();
                for (int i = 0; i < count; i++) {
                    FbDob child = dob.getChildDob(i);
                    if (child == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    // Children that carry a parent id are left out of the index.
                    if (child.getParentId() != null) {
                        continue;
                    }
                    String name = child.getName();
                    // A root child without a name stops indexing with an exception instead of
                    // being skipped.
                    if (name == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    // With duplicate names the later child replaces the earlier one.
                    result.put(name, child);
                }

                return result;
            }

        });
    }

    private HashMap<String, FbDob> getChildren() {
        return children.getValue();
    }

    /**
     * Forces the lazy build first, then empties it; later lookups return null and the index is not
     * rebuilt.
     */
    public final void clear() {
        getChildren().clear();
    }

    /**
     * Get child by name.
     *
     * @param name Child name.
     * @return Child, if found, otherwise null.
     */
    public final FbDob getChild(String name) {
        return getChildren().get(name);
    }

    public final FbDob getDob() {
        return dob;
    }
}
