/*
 * Global mutable switches shared across the app through static fields, plus a private-constructor
 * singleton that holds no state. Values are read directly by other classes, such as
 * Logger.logIfEnabled checking flagC. They are changed only by assignment from outside this file.
 * Static initialization creates INSTANCE and sets scale before any other code can read them.
 */
package rs.lib.mp;

public final class Flags {
	/**
	 * Start false; flagC is the one that gates Logger.logIfEnabled.
	 */
	public static boolean flagD;

	public static boolean flagF;

	public static boolean flagC;

	public static boolean flagB;

	public static boolean flagI;

	public static boolean flagJ;

	public static boolean flagH;

	public static boolean flagG;

	/**
	 * Starts at 1.0 from the static block, not from a field initializer.
	 */
	public static float scale;

	/**
	 * Named debug, build and test switches read across the app; all start false but uiEnabled.
	 */
	public static boolean advancedEnabled;
	public static boolean altMode;
	public static boolean ampmEnabled;
	public static boolean animationsOff;
	public static boolean beta;
	public static boolean checksEnabled;
	/**
	 * debug, isDebug and Logger.debug are separate fields; setting one leaves the others
	 * unchanged, and the same holds for pairs such as beta and isBeta or staticMode and
	 * isStaticMode.
	 */
	public static boolean debug;
	public static boolean debugItemsEnabled;
	public static boolean debugToastsEnabled;
	public static boolean devMode;
	public static boolean failFast;
	public static boolean forceBackExit;
	public static boolean forcePermissionRequest;
	public static boolean forceSquare;
	public static boolean frequentAnimationsOff;
	public static boolean guideEnabled;
	public static boolean hideLiveInfo;
	public static boolean hidePrecipitationChance;
	public static boolean isAssertEnabled;
	public static boolean isAutomatedTest;
	public static boolean isBeta;
	public static boolean isDebug;
	public static boolean isDemo;
	public static boolean isDevBuild;
	public static boolean isDevMode;
	public static boolean isHudToggle;
	public static boolean isJellyBean;
	public static boolean isKeyMenu;
	public static boolean isPreloadRequired;
	public static boolean isPressEnabled;
	public static boolean isStatic;
	public static boolean isStaticMode;
	public static boolean isStoreCheckDisabled;
	public static boolean isStrict;
	public static boolean isTesting;
	public static boolean isTv;
	public static boolean isVerbose;
	public static boolean isVillage2Enabled;
	public static boolean logOnly;
	public static boolean manualCheckEnabled;
	public static boolean profile;
	public static boolean quickScaleEnabled;
	public static boolean reportDisabled;
	public static boolean reportErrors;
	public static boolean reportExceptions;
	public static boolean seasonOverrideEnabled;
	public static boolean serverItemEnabled;
	public static boolean silent;
	public static boolean skipFreeAppCheck;
	public static boolean staticMode;
	public static boolean storeShotsMode;
	public static boolean strictSizeCheck;
	public static boolean test;
	public static boolean ugcDisabled;
	/**
	 * The app's own on-screen UI (the live wallpaper's landscape panel) is shown.
	 */
	public static boolean uiEnabled = true;
	public static boolean useAlternateProviders;
	public static boolean verbose;
	public static boolean verboseLog;
	public static boolean videoCaptureMode;

	/**
	 * Speed of the star-field clock; 1 is real time.
	 */
	public static double timeSpeed = 1.0;
	/**
	 * The constructor is private and INSTANCE is the only object created.
	 */
	public static final Flags INSTANCE;
	private Flags() {
	}
	static {
		INSTANCE = new Flags();
		scale = 1.0F;
	}

}
