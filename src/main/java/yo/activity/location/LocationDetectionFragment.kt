package yo.activity.location

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import n.e.host.HostFragment
import rs.lib.mp.locale.ErrorStrings

/**
 * Onboarding screen shown while the location is being detected: a spinner and a line of text.
 * Back is handled by the onboarding controller.
 */
class LocationDetectionFragment : HostFragment() {
	init {
		logTag = "LocationDetectionFragment"
	}

	/**
	 * Not restorable, like the other onboarding screens: the detection it waits for is gone after
	 * process death.
	 */
	override fun canRestore(): Boolean {
		return false
	}

	override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val context = inflater.context
		val layout = LinearLayout(context)
		layout.orientation = LinearLayout.VERTICAL
		layout.gravity = Gravity.CENTER
		layout.addView(ProgressBar(context))
		val text = TextView(context)
		text.gravity = Gravity.CENTER
		text.text = ErrorStrings.translate("Detecting location...")
		layout.addView(text)
		return layout
	}
}
