/*
 * Runs a list of Wi-Fi optimization checks for the current network, shows their progress, and then
 * shows a result screen. initLogic sets up the back and rerun buttons and shows the SSID. It sizes
 * the progress bar, binds the check manager's items to a StatusAdapter and registers a callback
 * with the manager. Each callback posts to the main thread, moves the bar forward by one,
 * refreshes the finished row, and then marks the next row and scrolls to it. After the last item,
 * the callback waits 1500 ms and resetUi swaps the running layout for the result layout and starts
 * a spinning icon.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.wifi.adapter.StatusAdapter
import com.airbnb.lottie.LottieAnimationView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.wifi.model.WifiBean
import app.wifi.WifiCheckManager
import app.wifi.WifiHelper
import app.wifi.WifiOptimizationData

class WiFioptAct : BaseActivity(R.layout.activity_wifi_optimization) {

    /**
     * Delegates to WifiHelper.currentWifiBean. Through the lazy below, the bean reference is
     * fetched once, on the first read of dataModel, and reused for the activity's lifetime.
     */
    private object SharedDataHolder {
        fun load(): WifiBean? = WifiHelper.currentWifiBean()
    }
    private val dataModelLazy by lazy { SharedDataHolder.load() }
    val dataModel: WifiBean? get() = dataModelLazy
    /**
     * Built on first access from this activity and 1. The same instance serves the first run,
     * every rerun and onDestroy.
     */
    private val checkManagerLazy by lazy { WifiCheckManager(this, 1) }
    val checkManager: WifiCheckManager get() = checkManagerLazy
    /**
     * Kept so that resetUi and onDestroy can cancel the result icon's spin.
     */
    private var resultAnimator: ObjectAnimator? = null


    fun initLogic() {
        findViewById<ImageView>(R.id.back)
            .setOnClickListener { finish() }

        setStatusBarDarkMode(this, true)
        findViewById<View?>(R.id.optimize_again)?.setOnClickListener {
            // setProgress(int, boolean) with animation needs API 24 (N). Older releases set
            // progress directly. Resetting to 0 matters because the callback adds 1 to whatever
            // the bar currently shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<ProgressBar?>(R.id.wifi_optimization_progress)?.setProgress(0, true)
            } else {
                findViewById<ProgressBar?>(R.id.wifi_optimization_progress)?.progress = 0
            }
            findViewById<LinearLayout?>(R.id.wifi_optimization_running_layout)?.visibility = View.VISIBLE
            findViewById<LinearLayout?>(R.id.wifi_optimization_result_layout)?.visibility = View.GONE
            findViewById<LottieAnimationView?>(R.id.wifi_optimization_animation)?.playAnimation()
            // Each rerun calls initLogic again, which registers another run callback on the same
            // check manager and builds a new StatusAdapter.
            initLogic()
        }
        findViewById<TextView>(R.id.wifi_optimization_name)?.text = dataModel?.ssid
        // The bar's max is the check manager's item count, so a full pass with one step per item fills
        // it exactly.
        findViewById<ProgressBar?>(R.id.wifi_optimization_progress)?.max = checkManager.getItemCount()
        val statusAdapter = StatusAdapter()
        statusAdapter.setItems(checkManager.items)
        findViewById<RecyclerView?>(R.id.wifi_optimization_list)?.adapter = statusAdapter

        // pos is the index of the item just reported. The work is launched on Dispatchers.Main
        // because it updates views, and only WifiOptimizationData beans move the bar.
        checkManager.run { pos, bean, _ ->
            lifecycleScope.launch(Dispatchers.Main) {
                if (bean is WifiOptimizationData) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            findViewById<ProgressBar?>(R.id.wifi_optimization_progress)?.setProgress(
                                findViewById<ProgressBar?>(R.id.wifi_optimization_progress)!!.progress + 1, true
                            )
                        } else {
                            findViewById<ProgressBar?>(R.id.wifi_optimization_progress)?.progress =
                                findViewById<ProgressBar?>(R.id.wifi_optimization_progress)!!.progress + 1
                        }

                        statusAdapter.notifyItemChanged(pos)
                        // With 5 items, positions 0 to 3 mark and scroll to the next row. Position
                        // 4 takes the else branch and finishes the run.
                        if (pos < statusAdapter.getItems().size - 1) {
                            (statusAdapter.getItems().get(pos + 1) as WifiOptimizationData).stats = 1
                            statusAdapter.notifyItemChanged(pos + 1)
                            findViewById<RecyclerView?>(R.id.wifi_optimization_list)?.smoothScrollToPosition(pos + 1)
                        } else {
                            // The 1500 ms delay suspends this coroutine without blocking. When
                            // withContext returns, execution is back on Main, where resetUi
                            // touches views.
                            withContext(Dispatchers.Default) {
                                delay(1500L)
                            }
                            resetUi()
                        }
                    } catch (e: Exception) {
                        // A failure is only printed, so that callback's bar and list updates stop
                        // where the exception was thrown.
                        e.printStackTrace()
                    }
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initLogic()
    }

    /**
     * The result icon's animator is cancelled and the check manager reset before super.onDestroy.
     */
    override fun onDestroy() {
        resultAnimator?.cancel()
        findViewById<ImageView?>(R.id.wifi_optimization_result_icon)?.clearAnimation()
        checkManager.reset()
        super.onDestroy()
    }

    private fun resetUi() {
        // Stops the Lottie running animation and switches to the result layout, which shows the
        // same SSID as the running screen.
        findViewById<LottieAnimationView?>(R.id.wifi_optimization_animation)?.cancelAnimation()
        findViewById<LinearLayout?>(R.id.wifi_optimization_running_layout)?.visibility = View.GONE
        findViewById<LinearLayout?>(R.id.wifi_optimization_result_layout)?.visibility = View.VISIBLE
        findViewById<TextView?>(R.id.wifi_optimization_result_name)?.setText(dataModel?.ssid)
        // Clearing and cancelling first stop any earlier animation on the icon before a new animator
        // is started.
        findViewById<ImageView>(R.id.wifi_optimization_result_icon)?.clearAnimation()
        resultAnimator?.cancel()
        // The icon spins on its Y axis from 0 to 360 degrees every 3000 ms at constant speed,
        // repeating until the animator is cancelled.
        resultAnimator = ObjectAnimator.ofFloat(
            findViewById<ImageView>(R.id.wifi_optimization_result_icon),
            View.ROTATION_Y,
            0f, 360f
        ).also {
            it.repeatCount = ObjectAnimator.INFINITE
            it.duration = 3000
            it.interpolator = LinearInterpolator()
            it.start()
        }
    }

}
