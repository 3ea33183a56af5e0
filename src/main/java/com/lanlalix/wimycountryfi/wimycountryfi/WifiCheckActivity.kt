/*
 * Runs a Wi-Fi check screen that steps through the checker's items one at a time and then shows a
 * pass or fail summary. startWifiCheck wires the back and restart buttons and binds two
 * StatusAdapters: one over checker.items that shows live progress, and one over checkList that
 * shows results. The checker callback marks each finished item, moves the "current" status to the
 * next item, and after the last item swaps the visible views and writes the summary. The summary
 * is skipped if the connected SSID differs from the one read at first access.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import app.wifi.WifiCheckData
import app.wifi.WifiCheckManager
import app.wifi.WifiHelper
import app.wifi.adapter.StatusAdapter
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import kotlinx.android.synthetic.main.activity_wifi_opt.*

/**
 * Each run fills checkList and failedList through the checker callback. Restart clears both lists
 * before calling startWifiCheck again, so one run's results never mix with the next.
 */
class WifiCheckActivity : BaseActivity(R.layout.activity_wifi_opt) {
    // Read once, on first access; the end-of-run SSID comparison uses this value to notice a
    // network change during the check.
    val currentWifi by lazy { WifiHelper.currentWifiBean() }
    val failedList = mutableListOf<WifiCheckData>()
    val checkList = mutableListOf<WifiCheckData>()
    // Created once and kept for the activity's life, so every restart calls run on the same
    // instance.
    val checker by lazy { WifiCheckManager(this, 0) }

    private fun startWifiCheck() {
        iv_back.setOnClickListener {
            finish()
        }
        setStatusBarDarkMode(this, true)

        recycler_wifi_check?.visibility = View.GONE
        // Returning here comes before the restart listener, the adapters and checker.run are set
        // up, so on this pass no check runs and the restart button has no listener.
        if (!WifiHelper.isWifiNetworkConnected()) {
            val string = getString(R.string.wifi_not_connect_plase_connect_first)
            Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
            return
        }


        btn_restart?.setOnClickListener {
            if (!WifiHelper.isWifiNetworkConnected()) {
                val string = getString(R.string.wifi_not_connect_plase_connect_first)
                Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            tv_wifi_check_title?.text = "检测中"
            btn_restart?.visibility = View.GONE
            recycler_check_status?.visibility = View.VISIBLE
            iv_anim_bg?.visibility = View.GONE
            lottie_cup?.visibility = View.VISIBLE
            failedList.clear()
            checkList.clear()
            startWifiCheck()
        }
        title_tx.text = currentWifi?.ssid

        val adapter = StatusAdapter()
        // The callback changes the stats of these item objects in place and refreshes them by
        // position.
        adapter.setItems(checker.items)
        recycler_check_status?.adapter = adapter
        val checkAdapter = StatusAdapter()
        // checkList is filled by the callback but checkAdapter is refreshed only once, at the end
        // of a run.
        checkAdapter.setItems(checkList)
        recycler_wifi_check?.layoutManager = LinearLayoutManager(this)
        recycler_wifi_check?.adapter = checkAdapter

        // Called for each finished check item with its position and result
        checker.run { position, any, extra ->
            if (any !is WifiCheckData) return@run
            // extra true gives status 3. Otherwise the item gets status 4 and goes into
            // failedList, which the summary below counts.
            if (extra) {
                any.stats = 3
            } else {
                any.stats = 4
                failedList.add(any)
            }
            checkList.add(any)
            adapter.notifyItemChanged(position)
            val lastClick = position
            // For example, with 5 items, finishing position 2 sets item 3 to status 1 and scrolls
            // to it, while position 4 is the last one and leads to the summary. The cast throws if
            // an item is not a WifiCheckData.
            if (lastClick < adapter.getItems().size - 1) {
                val i = lastClick + 1
                val next = adapter.getItems()[i] as WifiCheckData
                next.stats = 1
                adapter.notifyItemChanged(i)
                recycler_check_status?.smoothScrollToPosition(i)
            } else {
                recycler_check_status?.visibility = View.GONE
                btn_restart?.visibility = View.VISIBLE
                iv_anim_bg?.visibility = View.VISIBLE
                lottie_cup?.visibility = View.GONE
                recycler_wifi_check?.visibility = View.VISIBLE
                val connected = WifiHelper.currentWifiBean()
                // On a mismatch the title shows the network-changed message and returns before the
                // summary, so checkAdapter is not refreshed.
                if (connected?.ssid != currentWifi?.ssid) {
                    title_tx?.text = getString(R.string.wifi_has_changed_plase_connect)
                    return@run
                }
                // An empty failedList means no item ended with status 4, so the pass text shows
                // the full itemCount.
                if (failedList.isEmpty()) {
                    tv_wifi_check_title?.text =
                        String.format(getString(R.string.has_pass_number_test), checker.getItemCount())
                    title_tx?.text = getString(R.string.this_wifi_state_is_ok)
                } else {
                    // For example, 2 failed items out of 5 give the not-passed text formatted with
                    // 2.
                    tv_wifi_check_title?.text =
                        String.format(getString(R.string.has_not_pass_number_test), failedList.size)
                    title_tx?.text = getString(R.string.this_wifi_state_is_not_ok)
                }
                checkAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The restart button calls the same method again.
        startWifiCheck()
    }
}
