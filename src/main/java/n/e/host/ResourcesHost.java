package n.e.host;

import rs.lib.mp.AsyncResources;

/**
 * A host whose content waits for its AsyncResources to be ready.
 */
public interface ResourcesHost {
	AsyncResources getAsyncResources();
}
