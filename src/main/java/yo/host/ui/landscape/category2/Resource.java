/*
 * Wraps a loaded value with a numeric state and an optional error message; instances are created
 * only through the factory methods. State 0 means success, 1 loading and 2 error.
 */
package yo.host.ui.landscape.category2;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A generic class that contains data and status about loading this data.
 */
public final class Resource<D> {
    public final static Companion Companion = new Companion(null);
    private D data;
    /**
     * An empty resource also has state 0, so isSuccess is true for it while hasData is false.
     */
    private int state;
    private String error;

    private Resource(int state, D data, String error) {
        this.state = state;
        this.data = data;
        this.error = error;
    }

    public final D getData() {
        return this.data;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isSuccess() {
        return this.state == 0;
    }

    public final boolean isError() {
        return this.state == 2;
    }

    public final boolean hasData() {
        return this.state == 0 && this.data != null;
    }

    public final boolean isLoading() {
        return this.state == 1;
    }

    @Override
    public String toString() {
        return super.toString() + ": state=" + getState() + ", error=" + this.error + ", data=" + this.data;
    }

    /**
     * Static shortcuts that delegate to Companion; there is no static shortcut for empty.
     */
    public static <D> Resource<D> error(String message) {
        return Companion.error(message);
    }

    public static <D> Resource<D> success(D data) {
        return Companion.success(data);
    }

    public static <D> Resource<D> loading() {
        return Companion.loading();
    }

    /**
     * Resource can be created only in Companion
     */
    public static final class Companion {

        private Companion() {
        }

        public final <D> Resource<D> empty() {
            return new Resource<>(0, null, null);
        }

        public final <D> Resource<D> error(String message) {
            return new Resource<>(2, null, message);
        }

        public final <D> Resource<D> success(D data) {
            return new Resource<>(0, data, null);
        }

        public final <D> Resource<D> loading() {
            return new Resource<>(1, null, null);
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
