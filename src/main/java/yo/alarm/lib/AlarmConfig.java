package yo.alarm.lib;

/**
 * Configuration of the alarm engine: the authority of its alarm provider.
 */
public final class AlarmConfig {

    private AlarmConfig() {
    }

    public static final class Provider {
        private static String authority = "yo.app.deskclock.provider";

        private Provider() {
        }

        public static void setAuthority(String value) {
            authority = value;
        }

        public static String getAuthority() {
            return authority;
        }
    }
}
