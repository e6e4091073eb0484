package yo.host.billing;

/**
 * Stand-in for the store billing client (Google Play Billing is not rebuilt): it connects to
 * nothing and always answers unpaid. Only a test's own call to Runner.setReady may change that.
 */
public class BillingState {
    private static BillingState instance;

    private final Runner runner = new Runner();

    public BillingState() {
        instance = this;
    }

    /** The billing state the host made last; null before the host made one. */
    public static BillingState getInstance() {
        return instance;
    }

    public void start() {
    }

    public Runner getRunner() {
        return runner;
    }

    /**
     * The purchase state: ready means a paid (unlimited) purchase is known.
     */
    public static class Runner {
        private boolean ready;

        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean value) {
            ready = value;
        }
    }
}
