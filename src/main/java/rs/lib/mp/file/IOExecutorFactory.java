/*
 * Zero-argument function object that the IOExecutor lazy holder invokes to build its single
 * IOExecutor. super(0) declares an arity of zero.
 */
package rs.lib.mp.file;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IOExecutorFactory extends Lambda<IOExecutor> implements Function0<IOExecutor> {
	public static final IOExecutorFactory INSTANCE = new IOExecutorFactory();

    @Override
    public final IOExecutor invoke() {
            return new IOExecutor();
    }

    IOExecutorFactory() {
            super(0);
    }
}
