/*
 * Waits for a Wi-Fi connection attempt to settle by polling the network's saved configuration
 * every three seconds, then reports once on the main thread. On success it records the connection
 * and stores a non-empty password. On failure it shows a toast, removes any configuration found
 * and reports false.
 */
package app.wifi

import android.net.wifi.WifiConfiguration
import android.widget.Toast
import app.wifi.model.WifiBean
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WifiConnectCoroutine(
    private val wifi: WifiBean,
    private val onResult: (Boolean) -> Unit,
    private val password: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(3000)
        var polls = 0
        while (true){
            val wifiConfiguration = WifiHelper.findConfiguration(wifi)
            // keep polling while the configuration is still only ENABLED, for at most 20 polls;
            // only a CURRENT (connected) configuration is a success
            if (wifiConfiguration?.status != WifiConfiguration.Status.ENABLED || ++polls == 20) {
                GlobalScope.launch(Dispatchers.Main) {
                    if (wifiConfiguration?.status != WifiConfiguration.Status.CURRENT) {
                        val context = BaseApplication.getInstance()
                        Toast.makeText(context,
                            context.getString(R.string.error_passord), Toast.LENGTH_SHORT).show()
                        wifiConfiguration?.let { WifiHelper.wifiManager.removeNetwork(it.networkId) }
                        onResult(false)
                    } else {
                        WifiHelper.recordConnectTimes(wifi)
                        if (password.isNotEmpty())
                            WifiPasswordStore.INSTANCE.saveWifiPassword(wifi.mUniqueId, password)
                        onResult(true)
                    }
                }
                break
            } else {
                delay(3000)
            }
        }
    }
}
