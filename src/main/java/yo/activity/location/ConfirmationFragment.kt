/*
 * Onboarding screen that shows the city of the IP-detected location and asks whether it is the
 * user's location. Yes and No go to the activity's onboarding controller. Yes stores that location
 * as the first location, and No ends onboarding without storing it.
 */
package yo.activity.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import rs.lib.mp.locale.ErrorStrings
import yo.activity.MainActivity
import yo.app.R
import n.e.host.HostFragment
import yo.lib.mp.model.location.LocationInfoCollection

class ConfirmationFragment : HostFragment() {
	init {
		logTag = "ConfirmationFragment"
	}
	override fun canRestore(): Boolean {
		return false
	}

	override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)

		val activity = activity as MainActivity
		val controller = activity.onboarding

		var control = view.findViewById(R.id.right_button) as Button
		control.isActivated = true
		control.text = ErrorStrings.translate("Yes")
		// The controller stores the IP location only if one exists, and finishes onboarding either
		// way.
		control.setOnClickListener { controller.onConfirmationOk() }

		control = view.findViewById(R.id.left_button) as Button
		control.text  = ErrorStrings.translate("No")
		control.setOnClickListener { controller.onConfirmationNoK() }

		val text = view.findViewById(R.id.top_text) as TextView
		// The controller shows this screen only from continueWithIpLocation, after checking that
		// ipLocationInfo is set, so the throw marks a broken call order.
		val info = controller.getIpLocationInfo() ?: throw NullPointerException("ipLocationInfo is null")
		// requireInfo resolves the id to a registered location, and only the city name is
		// displayed.
		val locationName = LocationInfoCollection.requireInfo(info.landscapeOrId).cityName
		text.text = locationName

		val body = ErrorStrings.translate("Is this your location?")
		val bottomText = view.findViewById(R.id.bottom_text) as TextView
		bottomText.text = body
		return view
	}
}
