/*
 * Base activity that delays its real creation until async resources are ready, then hosts one
 * content fragment in a container. onCreate removes a restored fragment when resources are not
 * ready yet or when the fragment says it cannot be restored. It then runs onHostReady at once or
 * when resources report ready. onHostReady either shows the incompatibility dialog or calls
 * doCreate, then creates a fragment if the container is empty. Back presses go first to a
 * BackPressHandler fragment in the container. The subclass destroy hooks run only if the host
 * became ready.
 */
package n.e.host;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;

import core.engine.StoreConfig;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;

import rs.lib.mp.Action;
import rs.lib.mp.AsyncResources;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;

public abstract class HostActivity<F extends Fragment> extends AppCompatActivity implements ResourcesHost, FragmentHost<F> {
	static {
		// Runs once when the class loads, before any host is created.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	/**
	 * Shared by every host; gates the lifecycle log lines for start, resume, pause, stop and
	 * destroy.
	 */
	public static boolean loggingEnabled = false;
	/**
	 * Held from onCreate until onHostReady passes it to doCreate and doCreateFragment;
	 * showFragment clears it after use.
	 */
	private Bundle savedState;
	private AsyncResources asyncResources;
	/**
	 * -1 means no container, so onCreate, onHostReady and onBackPressed skip all fragment lookups.
	 */
	private int containerId = -1;
	private F currentFragment;
	/**
	 * Set only after onHostReady passes its checks; it gates doDestroy and doPostDestroy.
	 */
	private boolean hostReady;
	protected boolean isNavBarThemesSupported = true;
	/**
	 * Set by onDestroy, so a late ready callback does nothing and a second onDestroy is caught.
	 */
	private boolean destroyed;

	/**
	 * Host Activity constructor
	 *
	 * @param resources   host resources
	 * @param containerId host Fragment container ID
	 */
	public HostActivity(AsyncResources resources, int containerId) {
		this(resources);
		this.containerId = containerId;
	}

	public HostActivity(AsyncResources resources) {
		this.asyncResources = resources;
	}

	private void onBackPressedWithFix() {
		// On API 29, an activity that is the task root with an empty fragment back stack finishes
		// with finishAfterTransition; every other case uses the default back handling.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			if (isTaskRoot()) {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					finishAfterTransition();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}


	@Override
	public void finish() {
		Logger.info(getClass().getSimpleName() + ".finish()");
		super.finish();
	}

	@Override
	public AsyncResources getAsyncResources() {
		return asyncResources;
	}

	public boolean isReady() {
		// Having no resources counts as ready.
		return asyncResources == null || asyncResources.isReady();
	}

	@Override
	public void onBackPressed() {
		// Before resources are ready no fragment is consulted, since doCreate has not run.
		if (!isReady()) {
			doBackPressed();
			return;
		}
		BackPressHandler handler = null;
		if (containerId != -1 && getSupportFragmentManager().findFragmentById(containerId) instanceof BackPressHandler) {
			handler = (BackPressHandler) getSupportFragmentManager().findFragmentById(containerId);
		}
		// A handler that returns true consumes the press; otherwise default handling runs.
		if (handler != null && handler.doBackPressed()) {
			return;
		}
		doBackPressed();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// doBeforeCreate runs before the fragment check and before savedState is stored.
		doBeforeCreate(savedInstanceState);
		savedState = savedInstanceState;
		Logger.debug(getClass().getSimpleName() + ".onCreate()");
		boolean isReady = asyncResources == null || asyncResources.isReady();
		Fragment oldFragment = containerId != -1 ? getSupportFragmentManager().findFragmentById(containerId) : null;
		boolean canRestoreFragment = !(oldFragment instanceof BackPressHandler) || ((BackPressHandler) oldFragment).canRestore();
		// Example: if resources are still loading, a restored fragment is removed with commitNow,
		// so onHostReady later finds an empty container and creates a fresh fragment.
		if (oldFragment != null && (!isReady || !canRestoreFragment)) {
			Logger.info(getClass().getSimpleName() + ".onCreate(): removing current fragment");
			getSupportFragmentManager().beginTransaction().remove(oldFragment).commitNow();
		}
		if (isReady && oldFragment != null) {
			//noinspection unchecked
			currentFragment = (F) oldFragment;
		}
		// The destroyed check covers a ready callback that arrives after the activity has been
		// destroyed.
		Action hostReadyAction = () -> {
			if (destroyed) return;
			onHostReady();
		};
		if (isReady) hostReadyAction.run();
		else asyncResources.onReady(hostReadyAction);
	}

	@Override
	protected final void onDestroy() {
		if (loggingEnabled) Logger.info(getClass().getSimpleName() + ".onDestroy()");
		if (destroyed) {
			// In debug builds a second onDestroy throws; otherwise it is ignored.
			if (rs.lib.mp.Flags.debug) throw new RuntimeException("Already destroyed");
			return;
		}
		destroyed = true;
		// doDestroy runs before the platform teardown and doPostDestroy after it, both only when
		// doCreate was reached.
		if (hostReady) doDestroy();
		super.onDestroy();
		if (hostReady) doPostDestroy();
		currentFragment = null;
	}

	@Override
	protected void onPause() {
		if (loggingEnabled) Logger.info(getClass().getSimpleName() + ".onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (loggingEnabled) Logger.info(getClass().getSimpleName() + ".onResume()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (loggingEnabled) Logger.info(getClass().getSimpleName() + ".onStart()");
	}

	@Override
	protected void onStop() {
		if (loggingEnabled) Logger.info(getClass().getSimpleName() + ".onStop()");
		super.onStop();
	}

	/**
	 * Host activity specific code, called when before everything is initialized
	 *
	 * @param savedInstanceState Bundle
	 */
	protected void doBeforeCreate(Bundle savedInstanceState) {
	}

	protected abstract void doCreate(Bundle savedInstanceState);

	/**
	 * Create main content Fragment instance
	 *
	 * @return content Fragment
	 */
	protected F doCreateFragment(Bundle savedInstanceState) {
		return null;
	}

	protected void doBackPressed() {
		onBackPressedWithFix();
	}

	/**
	 * Some code called inside onDestroy BEFORE super()
	 */
	protected void doDestroy() {

	}

	/**
	 * Some code called inside onDestroy AFTER super()
	 */
	protected void doPostDestroy() {

	}

	private void onHostReady() {
		Logger.info(getClass().getSimpleName() + ".onHostReady(): " + destroyed);
		if (destroyed) return;
		// An incompatibility reason replaces normal startup with the dialog and leaves hostReady
		// false, so no destroy hook runs later.
		if (AndroidApp.incompatibleReason != null) {
			openResourceNotFoundDialog();
			return;
		}
		hostReady = true;
		doCreate(savedState);
		// On API 29 and up, the light navigation bar flag is set unless the subclass clears
		// isNavBarThemesSupported or the keep_system_ui resource is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (isNavBarThemesSupported && !getResources().getBoolean(R.bool.keep_system_ui))
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}
		// A fragment already in the container, such as one kept across recreation, is reused; a
		// new one is made only when the container is empty.
		if (containerId != -1 && !isFinishing()) {
			//noinspection unchecked
			currentFragment = (F) getSupportFragmentManager().findFragmentById(containerId);
			if (currentFragment == null) {
				showFragment();
			}
		}
	}

	private void openResourceNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String reason = AndroidApp.incompatibleReason;
		String title = ":( " + reason;
		String messageEnglish = "This version of the app is not compatible with your device.";
		String messageOpenStore = "Please, install YoWindow from Google Play.";
		String messageFinal = ErrorStrings.localize(messageEnglish) + " " + ErrorStrings.localize(messageOpenStore);
		builder.setMessage(messageFinal);
		builder.setTitle(title);
		// The button opens the store URL from StoreConfig in a new task and finishes; any
		// dismissal of the dialog also finishes.
		builder.setPositiveButton(ErrorStrings.localize("Open Google Play"), (dialogInterface, i) -> {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(StoreConfig.getInstance().googlePlayUrl));
			startActivity(intent);
			finish();
		});
		// Each time the dialog is shown, an exception is sent to the crash reporter.
		CrashReporter.logException(new RuntimeException("Resource NOT found dialog shown"));
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dismissedDialog -> finish());
		dialog.show();
	}

	/**
	 * The fragment in the container, or null before it is created.
	 */
	@Override
	public F getFragment() {
		return currentFragment;
	}

	/**
	 * Replaces the fragment in the container at once, without animation.
	 */
	public void showFragment(F fragment) {
		currentFragment = fragment;
		// commitAllowingStateLoss lets the replace go through even after state has been saved,
		// though the change may then be missing from the saved state.
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
	}

	@Override
	public void showFragmentWithAnimation(F fragment) {
		currentFragment = fragment;
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
				.replace(containerId, fragment)
				.commitAllowingStateLoss();
	}

	/**
	 * doCreateFragment may return null; then nothing is added and currentFragment stays null.
	 */
	private void showFragment() {
		F fragment = doCreateFragment(savedState);

		currentFragment = fragment;
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
		}
		// Cleared so the saved state reaches doCreateFragment only once.
		savedState = null;
	}
}
