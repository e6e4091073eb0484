/*
 * Answers connectivity questions from the system connectivity service. On the first query it
 * registers a default-network callback that turns a network appearing or being lost into a change
 * event posted to the main thread. isOffline is the negation of isConnected.
 */
package rs.lib.mp.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import rs.lib.mp.AppContext
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.thread.ThreadController

/**
 * Network connectivity, from the system's ConnectivityManager. [onChange] is dispatched on the
 * main thread when a network comes or goes. Without an app context it reports connected.
 */
object NetworkMonitor {
    @JvmField
    val onChange = EventFlow<LibEvent>()

    private var isCallbackRegistered = false

    private fun manager(): ConnectivityManager? =
        AppContext.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @JvmStatic
    fun isConnected(): Boolean {
        val cm = manager() ?: return true
        // Registration is lazy: no change event fires until isConnected or isOffline has been
        // called once.
        registerCallback(cm)
        // No active network, or no capability data for it, counts as disconnected.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JvmStatic
    fun isOffline(): Boolean = !isConnected()

    @Synchronized
    private fun registerCallback(cm: ConnectivityManager) {
        // The flag is checked and set under the lock, so concurrent first calls register only one
        // callback.
        if (isCallbackRegistered) {
            return
        }
        isCallbackRegistered = true
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = notifyChange()

            override fun onLost(network: Network) = notifyChange()
        })
    }

    private fun notifyChange() {
        ThreadController.main.post {
            onChange.dispatch(LibEvent(LibEvent.CHANGE))
        }
    }
}
