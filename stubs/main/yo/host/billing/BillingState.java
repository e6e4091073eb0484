package yo.host.billing;

/**
 * Stand-in for the store billing client (Google Play Billing is not rebuilt): it connects to
 * nothing and always answers unpaid. Only a test's own call to Runner.setReady may change that.
 */
public class BillingState {
    private final Runner runner = new Runner();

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
