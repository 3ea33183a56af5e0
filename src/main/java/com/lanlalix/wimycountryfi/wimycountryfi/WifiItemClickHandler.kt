/*
 * Handles taps on Wi-Fi items for MainActivity and can be used as a function value. Taps that come
 * too fast only show a toast. For a connectable network: while Wi-Fi is connected, tapping the
 * current network disconnects it; while it is not connected, the tap starts a connection and shows
 * loading. Any other network opens a password dialog. A successful connection there stores the
 * password under the SSID, then loading is hidden and the scan is refreshed.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.util.Log
import androidx.constraintlayout.widget.ConstraintLayout
import app.settings.SettingStore
import app.util.ToastUtil
import app.wifi.FastClickGuard
import app.wifi.WifiHelper
import app.wifi.model.WifiBean
import app.wifi.ui.WifiDialogHelper
import com.lanlalix.wimycountryfi.R

/** 点击 WiFi 时的处理 */
internal class WifiItemClickHandler(private val activity: MainActivity) : (WifiBean) -> Unit{
    override fun invoke(wifi: WifiBean) = onWifiClicked(wifi)

    fun onWifiClicked(wifi: WifiBean) {
        val app = activity
        if (FastClickGuard.isFastClick()) {
            val tip = app.getString(R.string.please_try_again_later)
            ToastUtil.showToast(tip)
            return
        }
        if (wifi.isConnectable()) {
            if (WifiHelper.isWifiNetworkConnected()) {
                val curWifi = WifiHelper.currentWifiBean()
                val access = curWifi?.mUniqueId
                val target = wifi.mUniqueId
                // 点击的是当前已连接的 WiFi 时断开
                if (access == target) {
                    val curItem = app.curItem
                    curItem?.bssid = ""
                    ToastUtil.showToast("正在尝试断开此WiFi...")
                    val cur = WifiHelper.currentWifiBean()!!
                    val cfg = cur.wifiConfiguration
                    // networkId is null when the current bean has no configuration, and it is
                    // passed on as is.
                    WifiHelper.disconnectNetwork(cfg?.networkId)
                }
            } else {
                val cfg = wifi.wifiConfiguration
                if (cfg != null) {
                    WifiHelper.connectNetwork(cfg.networkId, wifi)
                } else {
                    // Without a saved configuration, the connection is tried with an empty
                    // password and a no-op callback, so the result is not awaited here.
                    WifiHelper.connectWifi(wifi, "") {}
                }
                app.showLoading(true)
                val linkText = app.getString(R.string.link_wifi_now)
                ToastUtil.showToast(linkText)
            }
        } else {
            val root = activity.findViewById<ConstraintLayout>(R.id.main_root)
            WifiDialogHelper.showConnectDialog(app, root, wifi) { data, pwd ->
                WifiHelper.connectWifi(data, pwd) { success ->
                    if (success) {
                        val store = SettingStore.instance
                        val newMap = store.getMap()
                        // The map is keyed by SSID text, so connecting to the same SSID again
                        // overwrites the earlier password. The whole map is read, changed and
                        // written back.
                        newMap["${data.ssid}"] = pwd
                        store.setMap(newMap)
                        val savedSsids = store.getMap().keys.toString()
                        Log.d("appdebug", "addps---$savedSsids")
                        app.showLoading(true)
                    }
                    // Runs whether or not the connection succeeded, and is followed by a fresh
                    // scan.
                    app.showLoading(false)
                    app.refreshScanResult()
                }
            }
        }
    }
}
