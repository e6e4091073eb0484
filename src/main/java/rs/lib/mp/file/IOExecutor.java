/*
 * Holds one process-wide executor for disk work by background and text load tasks. It is built
 * lazily by IOExecutorFactory on the first getInstance call.
 */
package rs.lib.mp.file;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class IOExecutor {
	public static final Companion Companion = new Companion();

	/**
	 * Kotlin's lazy synchronizes initialization by default, so concurrent first calls still build
	 * only one instance.
	 */
	private static final Lazy<IOExecutor> instance = LazyKt.lazy(IOExecutorFactory.INSTANCE);
	private final Executor executor;
	private final long TIMEOUT_SECS = 30L;

	public static IOExecutor getInstance() {
		return Companion.getInstance();
	}

	public final Executor getExecutor() {
			return this.executor;
	}

	IOExecutor() {
		// One core thread, one maximum thread and an unbounded queue mean tasks run one at a time
		// in submission order. Under the executor's defaults, the 30-second keep-alive does not
		// retire the core thread.
		this.executor = new ThreadPoolExecutor(1, 1, this.TIMEOUT_SECS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public static final class Companion {

		public final IOExecutor getInstance() {
			return (IOExecutor) IOExecutor.instance.getValue();
		}

		private Companion() {
		}
	}
}
