/*
 * First onboarding screen on Android 6 and later. It explains why location access is needed before
 * the permission prompt appears. Next passes control to the onboarding controller, which asks for
 * the permission. The background-use note is shown only below Android 11 and mentions ads only
 * when the license allows them. The illustration is re-checked on every configuration change.
 */
package yo.activity.location

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import lib.android.DeviceInfo
import rs.lib.mp.locale.ErrorStrings
import yo.activity.MainActivity
import yo.app.R
import yo.host.Host
import n.e.host.HostFragment

class ExplanationFragment : HostFragment() {
	init {
		logTag = "ExplanationFragment"
	}

	override fun canRestore(): Boolean {
		return false
	}

	private fun updateImageVisibility(view: View) {
		val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
		val shortScreen = DeviceInfo.isShortScreen
		val imageView = view.findViewById(R.id.image) as ImageView
		// Hides the image only in landscape on a short screen. A short screen in portrait, or any
		// taller screen, keeps it visible.
		imageView.visibility = if (portrait || !shortScreen) View.VISIBLE else View.GONE
	}

	@SuppressLint("SetTextI18n")
	override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val result = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)

		val goButton = result.findViewById(R.id.button) as Button
		goButton.text = ErrorStrings.translate("Next")
		// The activity is looked up at click time, not at view creation. The controller ignores
		// repeated clicks while a permission request is pending.
		goButton.setOnClickListener {
			val activity = getActivity() as MainActivity
			val controller = activity.onboarding
			controller.onExplanationNext()
		}

		val topText = result.findViewById(R.id.top_text) as TextView
		topText.text = ErrorStrings.translate("Allow YoWindow to access your location")

		val bottomText = result.findViewById(R.id.bottom_text) as TextView
		bottomText.text = ErrorStrings.translate("Get accurate weather forecast right for your location.")

		val bgInfoText = result.findViewById(R.id.background_info) as TextView
		// The background-location note is hidden on Android 11 (API 30) and later and shown on
		// older versions.
		bgInfoText.visibility = if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) View.GONE else View.VISIBLE
		var text = ErrorStrings.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
		// The ads sentence is appended only when the current license allows ads.
		if (Host.getInstance().getModel().getLicenseModel().isAdsAllowed()) {
			text += " " + ErrorStrings.translate("This data is also used to support ads.")
		}
		bgInfoText.text = text
		updateImageVisibility(result)
		return result
	}

	/**
	 * Rotation can change orientation without recreating the view, so image visibility is
	 * recomputed here. This throws if the view is gone.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val view = view ?: throw IllegalStateException("Required value was null.")
		updateImageVisibility(view)
	}
}
