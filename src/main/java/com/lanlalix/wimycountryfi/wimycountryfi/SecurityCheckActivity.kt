/*
 * Runs a step-by-step Wi-Fi security check and shows its progress as a horizontal list. When Wi-Fi
 * is connected, startCheck gives the checker's items to a StatusAdapter, shows the Lottie
 * animation and runs the checker. Its callback marks each finished item and moves the highlight to
 * the next one. After the last item it hides the animation and the list, then opens
 * CheckResultActivity only if the SSID still matches the one read at the start.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.wifi.WifiCheckData
import app.wifi.WifiCheckManager
import app.wifi.WifiHelper
import com.airbnb.lottie.LottieAnimationView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import app.wifi.adapter.StatusAdapter
import app.util.ToastUtil

class SecurityCheckActivity : BaseActivity(R.layout.activity_security_check) {

    /**
     * Lazy, so the manager is built only when startCheck first uses it, which happens after the
     * Wi-Fi connection test has passed.
     */
    private val checkerLazy = lazy { WifiCheckManager(this, 0) }
    /**
     * Gathers every item the checker reported as not normal, in the order the results arrive.
     */
    private val checkItems = mutableListOf<WifiCheckData>()
    /**
     * Read once, on first access. startCheck touches it before running, so the final comparison
     * uses the starting network and not one read at the end.
     */
    private val currentWifiLazy = lazy { WifiHelper.currentWifiBean() }

    private val currentWifi by currentWifiLazy
    private val checker by checkerLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        startCheck()
        initBackButton()
    }


    private fun setLottieVisible(boolean: Boolean) {
        val lottieView = findViewById<LottieAnimationView>(R.id.security_check_lottie)
        if (boolean) {
            lottieView.visibility = View.VISIBLE
        } else {
            lottieView.visibility = View.GONE
        }
    }

    private fun initBackButton() {
        findViewById<ImageView>(R.id.security_check_back).setOnClickListener { finish() }
    }

    private fun startCheck() {
        if (!WifiHelper.isWifiNetworkConnected()) {
            ToastUtil.showToast(getString(R.string.wifi_not_connect_plase_connect_first))
            return
        }
        currentWifi // the network the check starts on, compared when it ends
        val statusAdapter = StatusAdapter()
        statusAdapter.setItems(checker.items)

        findViewById<RecyclerView>(R.id.wifi_optimization_rv).adapter = statusAdapter
        findViewById<RecyclerView>(R.id.wifi_optimization_rv).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        setLottieVisible(true)
        // The callback gets each item's position in the adapter list and whether it passed, and it
        // updates that row before deciding whether the check continues.
        checker.run { index, item, isNormal ->
            if (item is WifiCheckData) {
                // Record the result of this check; failed checks are collected
                if (isNormal) {
                    item.stats = 3
                } else {
                    item.stats = 4
                    checkItems.add(item)
                }
                statusAdapter.notifyItemChanged(index)
                // With five items, indexes 0 to 3 each set the following row's stats to 1 and
                // scroll to it, while index 4 ends the check.
                if (index < statusAdapter.getItems().size - 1) {
                    val nextIndex = index + 1
                    (statusAdapter.getItems()[nextIndex] as WifiCheckData).stats = 1
                    statusAdapter.notifyItemChanged(nextIndex)
                    findViewById<RecyclerView>(R.id.wifi_optimization_rv).smoothScrollToPosition(nextIndex)
                } else {
                    setLottieVisible(false)
                    findViewById<ViewGroup>(R.id.wifi_optimization_rv).visibility = View.GONE
                    // Only show the result if the network did not change during the check
                    if (WifiHelper.currentWifiBean()
                            ?.ssid == currentWifi?.ssid
                    ) {
                        CheckResultActivity.start(this)
                    } else {
                        ToastUtil.showToast("WiFi已变更，请保持连接完成检测")
                    }
                }
            }
        }
    }
}
