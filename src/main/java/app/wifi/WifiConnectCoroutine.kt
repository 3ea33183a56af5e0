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
    private val metWifiFunc: (Boolean) -> Unit,
    private val pw: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(3000)
        while (true){
            val wifiConfiguration = WifiHelper.findConfiguration(wifi)
            // keep polling while the configuration is still only ENABLED
            if (wifiConfiguration?.status != WifiConfiguration.Status.ENABLED) {
                GlobalScope.launch(Dispatchers.Main) {
                    if (wifiConfiguration != null && wifiConfiguration.status == WifiConfiguration.Status.DISABLED) {
                        val context = BaseApplication.getInstance()
                        Toast.makeText(context,
                            context.getString(R.string.error_passord), Toast.LENGTH_SHORT).show()
                        WifiHelper.wifiManager.removeNetwork(wifiConfiguration.networkId)
                        metWifiFunc(false)
                    } else {
                        WifiHelper.recordConnectTimes(wifi)
                        if (pw.isNotEmpty())
                            WifiPasswordStore.INSTANCE.saveWifiPassword(wifi.mUniqueId,pw )
                        metWifiFunc(true)
                    }
                }
                break
            } else {
                delay(3000)
            }
        }
    }
}
