package rs.lib.mp;

public final class Flags {
	public static boolean flagD;

	public static boolean flagF;

	public static boolean flagC;

	public static boolean flagB;

	public static boolean flagI;

	public static boolean flagJ;

	public static boolean flagH;

	public static boolean flagG;

	/**
	 * Starts at 1.0; the boolean flags start false.
	 */
	public static float scale;
	public static final Flags INSTANCE;
	private Flags() {
	}
	static {
		Flags instance = new Flags();
		INSTANCE = instance;
		scale = 1.0F;
	}

}
