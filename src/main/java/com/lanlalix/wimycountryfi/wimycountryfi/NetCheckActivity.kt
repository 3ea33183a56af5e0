/*
 * Measures network speed by running a multi-threaded download through SpeedTester on an IO
 * coroutine while the main thread samples the device's total traffic counters. Tapping the
 * animation calls beginTest, which resets the sampling state, starts the once-per-second handler
 * loop, and builds and starts the tester. Each handler tick turns the byte difference since the
 * previous tick into a sample and updates the running peak. When the tester reports completion,
 * onFinish stops the loop and computes the average and peak from the samples. It writes them into
 * the two result views and clears testing and speedTester so another test can begin.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.annotation.SuppressLint
import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import app.speed.SpeedValue
import app.progress.ProgressListener
import app.progress.SpeedTester
import app.util.ToastUtil
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetCheckActivity : BaseActivity(R.layout.activity_net_check) {
    /**
     * Set in beginTest and cleared only inside onFinish. While it is true, taps on the animation
     * show a toast instead of starting a second run.
     */
    private var testing = false
    /**
     * The most recent tick's byte difference. The first tick after a reset returns it unchanged,
     * so that sample is 0.
     */
    private var lastTrafficDelta: Long = 0
    /**
     * Reused only while a run is in progress. onFinish sets it to null, so the next beginTest
     * builds a fresh tester.
     */
    private var speedTester: SpeedTester? = null

    //最大速度
    private var maxSpeed: Long = 0

    // 结果
    private var resultOne = ""
    private var resultTwo = ""

    // 速度样本
    private val samples: ArrayList<Long> = ArrayList()

    // 测速下载地址
    private val urls: ArrayList<String> = arrayListOf(
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk"
    )

    val speedFormat = DecimalFormat("0.0")
    /**
     * -1 means no reading yet. computeTrafficDelta then stores the current total as the baseline
     * instead of subtracting from it.
     */
    private var lastTotalBytes: Long = -1

    /**
     * Runs on the main thread once per second while a test runs. Each tick records a sample,
     * updates the peak and shows the current speed, then schedules itself again. The loop stops
     * through removeMessages(0) in onFinish, or in onDestroy when the screen is left mid-test.
     */
    private val uiHandler: Handler =
        Handler(Looper.getMainLooper()) { msg: Message ->
            val delta = computeTrafficDelta()
            samples.add(delta)
            updateMaxSpeed(delta)
            // Whole kilobytes. For example, 153600 bytes in a tick gives 150, shown as 150.0.
            val displayValue = (delta / 1024)
            findViewById<TextView>(R.id.tv_content).text = speedFormat.format(displayValue).toString()
            msg.target.sendEmptyMessageDelayed(0, 1000)
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        bindClickListeners()
    }

    override fun onDestroy() {
        uiHandler.removeMessages(0)
        super.onDestroy()
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_net_check_back).setOnClickListener { this.finish() }
        findViewById<LottieAnimationView>(R.id.lottie_net_check).setOnClickListener {
            if (!testing) {
                beginTest(true)
            } else {
                ToastUtil.showToast("正在测速中")
            }
        }
    }


    private fun updateResultViews() {
        findViewById<TextView>(R.id.img_one_one).text = resultOne
        findViewById<TextView>(R.id.img_two_two).text = resultTwo
    }

    private fun updateMaxSpeed(speed: Long) {
        // The peak is kept in raw bytes per tick, the same unit as the samples, so onFinish
        // formats both the same way.
        if (speed > maxSpeed) {
            maxSpeed = speed
        }
    }

    private fun beginTest(reset: Boolean) {
        testing = true
        if (reset) {
            // Clearing the baseline makes the first tick only record the current total, instead of
            // counting traffic since an earlier run.
            lastTotalBytes = -1
            lastTrafficDelta = 0
            maxSpeed = 0
            samples.clear()
        }
        uiHandler.sendEmptyMessageDelayed(0, 0)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // A new tester is built only when none exists. Because onFinish resets it to null,
                // each completed test gets a new one.
                if (speedTester == null) {
                    val builder = SpeedTester.Builder()
                    builder.host("182.61.200.6")
                    builder.url(urls[0])
                    builder.threads(6)
                    builder.timeout(10000)
                    // The tester's text messages are dropped here.
                    builder.callback(SilentSpeedCallback)
                    builder.listener(object : ProgressListener {
                        override fun onStart() {
                        }

                        @SuppressLint("SetTextI18n")
                        override fun onFinish(bytesReceived: Long, totalBytes: Long) {
                            // Results are computed on Main, the thread where the handler ticks add
                            // samples and where views may be touched.
                            lifecycleScope.launch(Dispatchers.Main) {
                                uiHandler.removeMessages(0)
                                // Uses this activity's own sampled peak, not the tester's byte counts.
                                val maxValue = SpeedValue.formatSpeed(this@NetCheckActivity.maxSpeed.toFloat())
                                // The average is the mean bytes per tick. For example, samples 0,
                                // 2048 and 4096 give 6144 / 3 = 2048. If formatting throws, the
                                // peak value is shown as the average too.
                                val average = try {
                                    val avgBytes = samples.sum().toFloat() / samples.size
                                    SpeedValue.formatSpeed(avgBytes)
                                } catch (e: Exception) {
                                    maxValue
                                }
                                resultOne = average.value + average.unit
                                resultTwo = maxValue.value + maxValue.unit
                                updateResultViews()
                                testing = false
                                speedTester = null
                            }
                        }

                        override fun onProgress(bytesReceived: Long, totalBytes: Long) {
                        }
                    })
                    speedTester = builder.build()
                }
                // Called inside the IO context, so any blocking work in start stays off the main
                // thread.
                speedTester?.start()
            }
        }
    }

    /**
     * Adds received and transmitted bytes for the whole device, so other traffic during the test
     * is counted too. For example, totals of 10000000 and then 10512000 give a delta of 512000.
     */
    private fun computeTrafficDelta(): Long {
        val currentTotal = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        if (lastTotalBytes == -1L) {
            lastTotalBytes = currentTotal
            return lastTrafficDelta
        }
        val delta = currentTotal - lastTotalBytes
        lastTrafficDelta = delta
        lastTotalBytes = currentTotal
        return delta
    }
}
