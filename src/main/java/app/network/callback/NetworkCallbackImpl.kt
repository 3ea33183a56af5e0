/*
 * Listens for connectivity changes and, when a network is lost or its capabilities or link
 * properties change, refreshes the Wi-Fi helper's state off the main thread. Those three callbacks
 * share notifyNetworkChanged, which is gated on AppConfig's agreeProtocol flag; the other
 * overrides only forward to super.
 */
package app.network.callback

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import app.wifi.analytics.Analytics
import app.wifi.WifiHelper
import app.settings.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NetworkCallbackImpl : ConnectivityManager.NetworkCallback(){
    // Refreshes the Wi-Fi state in the background, then logs the change on the main thread
    private fun notifyNetworkChanged() {
        // The flag is read on every callback, so nothing runs until it is set, and later callbacks
        // pick it up without re-registering.
        if (!AppConfig.instance.agreeProtocol)
            return
        GlobalScope.launch(Dispatchers.Default) {
            try {
                WifiHelper.refreshConnected()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A separate try block lets prepareNetwork still run when refreshConnected throws;
            // both failures are only printed.
            try {
                WifiHelper.prepareNetwork()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Started only after both steps return, so the event is logged once per notification
            // even when a step failed.
            launch(Dispatchers.Main) {
                Analytics.logEvent("wifi_3")
            }
        }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        notifyNetworkChanged()
    }

    override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            }
        }

        // Runs for every capability update, validated or not, so each update in a burst starts its
        // own background job.
        notifyNetworkChanged()
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
        notifyNetworkChanged()
    }

    override fun onUnavailable() {
        super.onUnavailable()
    }
}
