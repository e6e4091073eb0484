/*
 * Drives first-run location setup. It can run GPS detection (when location services are on and
 * permission is granted) alongside IP-based detection, and it switches between the explanation,
 * detection and confirmation screens. A GPS result is stored as the first location and ends
 * onboarding at once. When GPS is unavailable, denied or fails, the IP result is offered for
 * confirmation, or onboarding ends if there is none. start must be called once on the main thread
 * before the other calls. dispose cancels both tasks and detaches listeners. finishOnboarding sets
 * isFinished and dispatches changeSignal.
 */
package yo.activity.location

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.Fragment
import lib.android.AndroidApp
import rs.lib.mp.Logger
import lib.android.event.EventDispatcher
import lib.android.system.settings.LocationSettingsNavigator
import lib.android.system.util.PermissionUtil
import lib.android.util.PathUtils
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadUtil as ThreadChecker
import yo.activity.MainActivity
import yo.app.PermissionCallback
import yo.host.Host
import yo.host.Permissions
import n.e.host.FragmentHost
import n.e.host.HostFragment
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationRequestTask

class LocationOnboardingController(private val fragmentHost: FragmentHost<Fragment>) {
	private val handler = AndroidApp.getInstance().getHandler()
	private val locationStore = Host.getInstance().getModel().getLocationManager()
	private val context = AndroidApp.getInstance().getContext()
	val changeSignal = EventDispatcher<Boolean>()
	/**
	 * Blocks a second permission dialog while one is pending. The permission callback clears it
	 * again.
	 */
	private var permissionRequested = false
	private var geoTask: LocationRequestTask? = null
	private var ipTask: Task2? = null
	private var ipLocationInfo: LocationInfo? = null
	private var locationInfo: LocationInfo? = null
	/**
	 * True once GPS can no longer supply a location: location services are off, permission is
	 * denied, or the GPS task has ended. IP callbacks act only while this is true.
	 */
	private var permissionDenied = false
	var isStarted = false
		private set
	var isFinished = false
		private set

	fun start() {
		Logger.log("LocationOnboardingController", "start")
		PathUtils.assertFalse(isStarted, "Already started")
		ThreadChecker.assertMainThread()
		val locationAllowed = LocationSettingsNavigator.isLocationEnabled(context)
		if (locationAllowed) {
			if (hasLocationPermission()) {
				locationStore.isGeoLocationEnabled = true
				startGeoLocationDetection()
			}
		} else {
			// With location services off, GPS is ruled out from the start, so a later IP result
			// goes straight to confirmation.
			permissionDenied = true
		}
		// A previously stored IP location is reused, and IP detection runs only when there is
		// none.
		val info = locationStore.ipLocationInfo
		if (info == null) {
			startIpLocationDetection()
		} else {
			ipLocationInfo = LocationInfoCollection.requireInfo(checkNotNull(info.locationId))
		}
		// Set last, because the IP finish listener checks this flag to decide whether to defer its
		// handling.
		isStarted = true
	}

	fun dispose() {
		changeSignal.removeAll()
		ipTask?.run {
			cancel()
			onFinishSignal.removeAll()
		}

		cancelGeoLocationTask()
	}

	/**
	 * Below Android 6 (M, API 23) there is no runtime permission to explain, so onboarding opens
	 * directly on the detection screen.
	 */
	val onboardingFragment: Fragment
		get() {
			return if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
				// Android below 6 has no location permissions
				LocationDetectionFragment()
			} else ExplanationFragment()
		}

	fun getIpLocationInfo(): LocationInfo? {
		return ipLocationInfo
	}

	/**
	 * Returns false before start or after finish, so the host handles back itself. Otherwise back
	 * acts as the skip choice on the current screen and is always consumed.
	 */
	fun onBackPressed(): Boolean {
		if (!isStarted || isFinished) return false
		val fragment = fragmentHost.getFragment() as HostFragment
		val fragmentTag = fragment.logTag
		Logger.log("LocationOnboardingController", "onBackPressed: $fragmentTag")
		if (fragment is ExplanationFragment) {
			onExplanationNext()
		} else if (fragment is ConfirmationFragment) {
			onConfirmationNoK()
		} else if (fragment is LocationDetectionFragment) {
			// On the detection screen, back falls back to the IP result if one is known, and ends
			// onboarding if not.
			if (ipLocationInfo != null) {
				continueWithIpLocation()
			} else {
				finishOnboarding()
			}
		}
		return true
	}

	fun onExplanationNext() {
		Logger.log("LocationOnboardingController", "onExplanationNext")
		if (permissionRequested) {
			return
		}
		permissionRequested = true
		requestLocationPermission()
	}

	fun onConfirmationNoK() {
		Logger.log("LocationOnboardingController", "onConfirmationNoK")
		finishOnboarding()
	}

	fun onConfirmationOk() {
		Logger.log("LocationOnboardingController", "onConfirmationOk")
		val info = ipLocationInfo
		if (info != null) {
			locationStore.isGeoLocationEnabled = false
			locationStore.setFirstLocation(info)
			locationStore.apply()
		}
		finishOnboarding()
	}

	fun onGeoLocationPermissionResult(result: Int) {
		Logger.log("LocationOnboardingController", "onGeoLocationPermissionResult: result=$result")
		if (result == PackageManager.PERMISSION_DENIED) {
			onGeoLocationPermissionDenied()
			return
		}
		// Once granted, the detection screen is shown, GPS use is saved, and GPS detection starts.
		showLocationPermissionFragment()
		locationStore.isGeoLocationEnabled = true
		locationStore.apply()
		startGeoLocationDetection()
	}

	private fun onGeoLocationPermissionDenied() {
		Logger.log("LocationOnboardingController", "onGeoLocationPermissionDenied")
		permissionDenied = true
		continueWithIpLocation()
	}

	/**
	 * permissionDenied is set on every finish, including success, so a later IP result leads to
	 * confirmation only while locationInfo is still null.
	 */
	private fun onGeoLocationTaskFinished(task: LocationRequestTask) {
		geoTask = null
		permissionDenied = true
		Logger.log("LocationOnboardingController", "onGeoLocationTaskFinished: cancelled=${task.isCancelled()}, success=${task.isSuccess()}")
		// A cancelled task is ignored, because cancellation comes from this controller.
		if (task.isCancelled()) {
			return
		}
		if (!task.isSuccess()) {
			continueWithIpLocation()
			return
		}
		// A successful task must carry a result, and this throws if it does not.
		val info = task.result ?: throw NullPointerException("locationInfo is null")
		locationInfo = info
		Logger.log("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=${info.id}")
		locationStore.setFirstLocation(info)
		locationStore.apply()
		finishOnboarding()
	}

	/**
	 * Has three outcomes. A known IP location shows the confirmation screen. An IP task that
	 * finished without a result ends onboarding. An IP task still running shows the detection
	 * screen and waits for onIpLocationTaskFinished.
	 */
	private fun continueWithIpLocation() {
		Logger.log("LocationOnboardingController", "continueWithIpLocation")
		cancelGeoLocationTask()
		if (ipLocationInfo != null) {
			showConfirmationFragment()
			return
		}
		val ipTask = ipTask ?: return

		// IP detection finished with failure
		if (ipTask.isFinished) {
			finishOnboarding()
			return
		}
		showLocationPermissionFragment()
	}

	private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
		Logger.log("LocationOnboardingController", "onIpLocationTaskFinished: cancelled=${task.isCancelled()}, success=${task.isSuccess()}")
		if (task.isCancelled()) {
			return
		}
		// An IP failure ends onboarding only when GPS is already out; otherwise the GPS result is
		// still awaited.
		if (!task.isSuccess() || task.locationInfo == null) {
			finishIfPermissionDenied()
			return
		}
		val info = task.locationInfo ?: return
		ipLocationInfo = info
		Logger.logFormat("LocationOnboardingController", "onIpLocationDetected: %s", info.id)
		// While GPS may still succeed, the IP result is only kept for later.
		continueIfPermissionDenied()
	}

	private fun continueIfPermissionDenied() {
		if (!permissionDenied) return
		if (locationInfo == null) {
			continueWithIpLocation()
		}
	}

	private fun finishIfPermissionDenied() {
		if (!permissionDenied) return
		if (locationInfo == null) {
			finishOnboarding()
		}
	}

	private fun requestLocationPermission() {
		val mainActivity = fragmentHost as MainActivity
		// Only the first result is used. A null or empty result array changes nothing except
		// re-enabling the Next button's request.
		mainActivity.permissionHelper.requestPermissions(22, Permissions.getLocationPermissions(),
				object : PermissionCallback() {
					override fun onResult(results: IntArray?) {
						permissionRequested = false
						if (results != null && !(results.isEmpty())) {
							onGeoLocationPermissionResult(results[0])
						}
					}
				})
	}

	private fun showLocationPermissionFragment() {
		showOnboardingFragment(LocationDetectionFragment())
	}

	private fun showConfirmationFragment() {
		showOnboardingFragment(ConfirmationFragment())
	}

	private fun showOnboardingFragment(fragment: HostFragment) {
		Logger.log("LocationOnboardingController", "showOnboardingFragment: ${fragment.logTag}")
		fragmentHost.showFragmentWithAnimation(fragment)
	}

	private fun startGeoLocationDetection() {
		Logger.log("LocationOnboardingController", "startGeoLocationDetection")
		// Only one GPS task may exist at a time. The task clears itself on finish or through
		// cancelGeoLocationTask.
		PathUtils.assertNull(geoTask, "GeoTask allready initialized")
		val monitor = checkNotNull(locationStore.monitor)
		// The monitor is resumed just for this request and paused again in the finish listener,
		// after the result is handled.
		monitor.resume()
		val task = LocationRequestTask(monitor)
		task.useCachedLocation = true
		task.isAutoDetect = true
		// The task uses a 5000 ms timeout.
		task.timeoutMs = 5000L
		task.onFinishSignal.addOnce(object : LibEventListener<LibEvent> {
			override fun onEvent(eventArg: LibEvent?) {
				onGeoLocationTaskFinished(task)
				monitor.pause()
			}
		})
		geoTask = task
		// Posted, so the task starts on a later main-loop pass instead of inside the caller.
		handler.post { task.start() }
	}

	private fun cancelGeoLocationTask() {
		val task = geoTask ?: return
		Logger.log("LocationOnboardingController", "cancelGeoLocationTask")
		task.cancel()
		// Removing the listeners after cancel detaches the task, so it can no longer reach
		// onGeoLocationTaskFinished.
		task.onFinishSignal.removeAll()
		geoTask = null
	}

	private fun finishOnboarding() {
		isFinished = true
		changeSignal.dispatch()
	}

	private fun startIpLocationDetection() {
		Logger.log("LocationOnboardingController", "startIpLocationDetection")
		val task = locationStore.startIpDetection()
		task.onFinishSignal.addOnce(object : LibEventListener<LibEvent> {
			override fun onEvent(eventArg: LibEvent?) {
				// The task can finish while start() is still running, before the state it needs is
				// set. Posting delays handling until start() has returned.
				if (!isStarted) {
					// the task finished before start() completed, handle it later
					handler.post { onIpLocationTaskFinished(task) }
					return
				}
				onIpLocationTaskFinished(task)
			}
		})
		ipTask = task
	}

	private fun hasLocationPermission(): Boolean {
		// Before Android 6, location permission is granted at install time, so it counts as held.
		return if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			true
		} else PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
	}

	companion object {
	}
}
