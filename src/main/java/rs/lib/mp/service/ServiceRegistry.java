package rs.lib.mp.service;

/**
 * Process-wide registry of shared services. The app starts the scheduler once its model and
 * location are ready.
 */
public final class ServiceRegistry {
    private static final ServiceRegistry instance = new ServiceRegistry();
    private final Scheduler scheduler = new Scheduler();

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Start switch of the scheduled services; starting again does nothing.
     */
    public static final class Scheduler {
        private boolean started;

        public void start() {
            if (started) {
                return;
            }
            started = true;
        }

        public boolean isStarted() {
            return started;
        }
    }
}
