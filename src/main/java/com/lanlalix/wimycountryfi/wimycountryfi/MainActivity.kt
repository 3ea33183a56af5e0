/*
 * Shows nearby Wi-Fi networks in a horizontal list, details of the first visible one, and a
 * throughput reading for the current link. onResume runs checkPermissions and
 * checkLocationService, which lead to refreshScanResult: scanning fills scanResults off the main
 * thread, then the adapter is refilled and updateConnectInfo fills the panel on the main thread.
 * saveCurConnectStatus records curItem and starts testSpeed unless a test is running; speedHandler
 * samples TrafficStats once per second while SpeedTester downloads, and onFinish turns the samples
 * into average and maximum text. scanHandler message 1 reruns checkLocationService on a timer, and
 * onDestroy removes the pending messages of both handlers.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import com.lanlalix.wimycountryfi.base.BaseApplication
import com.lanlalix.wimycountryfi.view.HintPopup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.wifi.WifiEvent
import app.wifi.FastClickGuard
import app.wifi.PermissionUtils
import app.wifi.WifiHelper
import app.wifi.model.WifiBean
import app.progress.ProgressListener
import app.progress.SpeedTester
import app.speed.SpeedValue
import app.wifi.adapter.WifiListAdapter
import app.settings.SettingStore
import app.util.ToastUtil.showToast
import java.text.DecimalFormat
import java.util.LinkedHashSet
import kotlin.math.abs

class MainActivity : BaseActivity(R.layout.activity_main) {
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private var hasPermission = false
    /**
     * Created by the first findCachedView call and null until then; maps view ids to looked-up
     * views.
     */
    private var mViewCache: HashMap<Int, View?>? = null

    private lateinit var psDialog: Dialog

    private lateinit var psDialogNameTx: TextView
    private lateinit var psDialogPsTx: TextView

    private lateinit var mBottomDialog: Dialog

    private lateinit var mHiddenAction: TranslateAnimation

    /**
     * Time of the last refreshScanResult call that got past its throttle; calls less than
     * SCAN_PERIOD_MILLS after it return at once.
     */
    private var lastScanTime = 0L
    /**
     * Shared by the refresh_lottie and refresh_img click handlers, so a tap on either blocks both
     * for SCAN_PERIOD_MILLS.
     */
    private var lastClickTime = 0L
    /**
     * Set by saveCurConnectStatus to the scanned bean whose SSID matches the connected network,
     * and null after a disconnect status; refreshScanResult schedules an early rescan when its
     * ssid is null or empty.
     */
    internal var curItem: WifiBean? = null

    /**
     * Keeps scan order and drops beans that WifiBean's equals treats as the same; cleared at the
     * start of each scan.
     */
    private val scanResults = LinkedHashSet<WifiBean>()

    /**
     * The lazy block runs on first access in initRecyclerView, during onCreate, so
     * itemClickCallback and messageCallback, declared below, are already set when the listeners
     * are attached.
     */
    private val freeWifiAdapter by lazy {
        WifiListAdapter().apply {
            setSelectListener(itemClickCallback)
            setClickListener(messageCallback)
        }
    }

    /**
     * Held as a Lazy rather than with by, so showLoading can read isShowing through value; the
     * popup is built on the first showLoading call.
     */
    private val loadingDialogLazy = lazy {
        HintPopup(this)
    }

    /**
     * Only what 1 does work here, by rerunning checkLocationService; returning false lets
     * Handler's own handleMessage run as well.
     */
    private val scanHandler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            1 -> {
                checkLocationService()
            }
        }

        false
    }

    /**
     * Every stored entry whose key equals bean.ssid opens the dialog. A null or empty name shows a
     * placeholder.
     */
    private var messageCallback: (WifiBean) -> Unit = { bean ->
        val allPassword = SettingStore.instance.map
        allPassword.forEach {
            val wifiName = it.key
            val password = it.value
            if (wifiName == bean.ssid) {
                psDialogNameTx.text = if (bean.ssid.isNullOrEmpty()) {
                    "<空>"
                } else {
                    bean.ssid
                }
                // The stored value is shown unchanged, and the copy button in initPsDialog copies
                // this text.
                psDialogPsTx.text = password
                psDialog.show()
            }
        }
    }

    /**
     * Used both as the adapter's select listener and by the close_tx button, so both routes call
     * the same handler with a WifiBean.
     */
    private val itemClickCallback: (WifiBean) -> Unit = WifiItemClickHandler(this)

    /**
     * First visible list position last seen by the scroll listener; starts at 0, matching
     * refreshScanResult's updateConnectInfo(0), and close_tx acts on the item at this position.
     */
    private var mUpdateIndex: Int = 0

    /**
     * testSpeed reads only element 0 of this list.
     */
    private val downloadUrls: ArrayList<String> = arrayListOf(
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
        "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
    )

    /**
     * Built on the first testSpeed call and reset to null in onFinish, so the next test builds a
     * new tester.
     */
    private var speedTester: SpeedTester? = null
    /**
     * Largest one-second traffic delta in bytes since the last reset, kept by updateMaxSpeed.
     */
    private var maxSpeed: Long = 0L
    /**
     * Filled in onFinish and shown by setSpeedTextsTesting(false); both texts stay empty until a
     * test has finished.
     */
    private var avgSpeedText: String = ""
    private var maxSpeedText: String = ""
    /**
     * True from the start of testSpeed until onFinish; saveCurConnectStatus and the again_test_tx
     * button skip starting a test while it is set.
     */
    private var isTesting = false
    /**
     * One traffic delta per speedHandler tick; after a reset the first sample is 0, because that
     * tick only records the baseline.
     */
    private var speedSamples = ArrayList<Long>()

    private val speedFormat = DecimalFormat("0.0")

    // Samples the traffic delta once per second while a speed test runs
    private val speedHandler = Handler(Looper.getMainLooper()) {
        val deltaBytes = getTrafficDelta()

        // For example, if the total went from 1,000,000 to 1,250,000 bytes since the last tick,
        // 250,000 is added here and becomes the new maximum if it is the largest so far.
        speedSamples.add(deltaBytes)
        updateMaxSpeed(deltaBytes)

        // Reposts itself every 1000 ms, so each sample is roughly bytes per second. The loop runs
        // until finishSpeed (or onDestroy) removes message 0. Any other message with what 0 would
        // start a second loop.
        it.target.sendEmptyMessageDelayed(0, 1000L)
        false
    }

    /**
     * Last computed delta; on the tick that only records the baseline, getTrafficDelta returns
     * this value, which is 0 after a reset.
     */
    private var trafficDelta = 0L

    /**
     * -1 means no baseline yet; testSpeed(true) sets it back so the next sample starts a new
     * baseline.
     */
    private var lastTrafficTotal: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        setStatusBarDarkMode(this, true)
        // The adapter and layout manager are attached before listeners are bound;
        // bindClickListeners reads mBottomDialog only inside a listener, so creating the dialogs
        // afterwards still has them ready before any tap.
        initRecyclerView()
        WifiHelper.initNetworkCallbacks()
        bindClickListeners()
        initDialogs()
    }

    override fun onDestroy() {
        // Removing the pending messages stops both self-repeating handler loops from running after
        // the activity is gone.
        scanHandler.removeMessages(1)
        speedHandler.removeMessages(0)
        super.onDestroy()
    }


    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground; if checkPermissions reaches refreshScanResult, a
        // second call within SCAN_PERIOD_MILLS is dropped by that method's throttle.
        checkPermissions()
        checkLocationService()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is read. A granted QR request opens the scanner; every other
        // outcome, including a denied camera request, goes to the location handling below.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == RC_PERMISSIONS_SCAN_QR) {
            val i =
                Intent(this, QRScanActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            startActivity(i)
        } else {
            // Any exception in this block is ignored, so checkPermissions below still runs.
            try {

                if (WifiHelper.hasLocationPermissions(this)) {
                    checkLocationService()
                } else {

                    if (grantResults.isNotEmpty()) {
                        // Stops at the first denied result. The settings dialog appears only when
                        // isLocationPermissionRefused reports a refusal.
                        for (grantResult in grantResults) {
                            if (grantResult == PackageManager.PERMISSION_DENIED) {

                                if (WifiHelper.isLocationPermissionRefused(this)) {
                                    val builder = AlertDialog.Builder(this)

                                    with(builder) {
                                        setMessage(R.string.must_open_location)
                                        setNegativeButton(getString(R.string.cancel), null)
                                        setPositiveButton(R.string.to_set) { _, _ ->
                                            PermissionUtils.instance.openAppSettings(this@MainActivity)
                                            val toast =
                                                Toast.makeText(
                                                    this@MainActivity.applicationContext,
                                                    getString(R.string.setting_permission_help),
                                                    Toast.LENGTH_SHORT
                                                )
                                            toast.show()
                                        }
                                        show()
                                    }
                                }
                                break
                            }
                        }
                    }
                }

            } catch (e: Exception) {
            }
            // Runs after every result that is not a granted QR request, so the hint or the list is
            // shown again to match the new permission state.
            checkPermissions()
        }
    }

    override fun onEventReceived(event: WifiEvent) {
        super.onEventReceived(event)

        when (event.type) {
            "wifi_1" -> {
                // Runs in GlobalScope, so it is not cancelled with the activity. After 3 s it
                // marks the link as disconnected (which starts a speed test if none is running)
                // and rescans; a connected SSID found by the scan sets curItem again.
                GlobalScope.launch {
                    delay(3000)

                    Log.d("test", "messageEvent: WIFI_SCAN")
                    saveCurConnectStatus(false)
                    refreshScanResult()
                }
            }
            "wifi_2" -> {
                val data = event.data
                if (data is Int) {
                    // 1 shows the illegal-position hint, 3 shows the content again
                    when (data) {
                        1 -> showIllegalPosHint(true)
                        3 -> showIllegalPosHint(false)
                    }
                }
            }


            "wifi_3" -> {
                GlobalScope.launch {
                    delay(3000)
                    // When FastClickGuard reports a recent call, this whole refresh is skipped.
                    if (!FastClickGuard.isFastClick()) {
                        Log.d("test", "messageEvent: WIFI_STATE || NETWORK_CHANGED")
                        saveCurConnectStatus(false)
                        checkPermissions()
                        checkLocationService()
                        // Passing false dismisses the loading popup 2 s later.
                        showLoading(false)
                    }
                }
            }


        }
    }


    /**
     * Looks each id up once and serves later calls from mViewCache. A null result is stored too,
     * but because of the null check the lookup is repeated on the next call.
     */
    fun findCachedView(id: Int): View? {
        val cache = mViewCache ?: HashMap<Int, View?>().also { mViewCache = it }
        var view: View? = cache[id]
        if (view == null) {
            view = findViewById(id)
            cache[id] = view
        }
        return view
    }

    fun updateConnectInfo(index: Int) {
        // An empty list leaves the panel unchanged; for a non-empty list, index must be a valid
        // position or the get throws.
        if (freeWifiAdapter.getItems().isEmpty()) return
        val wifiBean: WifiBean = freeWifiAdapter.getItems()[index]
        val wifiHelper = WifiHelper
        val dnsServers = wifiHelper.dnsServers()
        // The connected branch applies only when this item's SSID equals the current network's and
        // Wi-Fi is connected. It adds IP and DNS lines, shows the speed rows and the retest
        // button, and switches close_tx to the unlink style. A null encryptionType picks entry 2
        // of security_array, and a null dnsServers result is printed as null.
        if (wifiBean.ssid == wifiHelper.currentWifiBean()?.ssid && wifiHelper.isWifiNetworkConnected()) {
            (findCachedView(R.id.info_1_tx) as TextView).text = "加密方式:" + resources.getStringArray(R.array.security_array)[wifiBean.encryptionType ?: 2] + "\n\n默认网关:" + wifiHelper.gatewayAddress() + "\n\n已分配IP地址:" + Formatter.formatIpAddress(wifiHelper.wifiManager.dhcpInfo.ipAddress)
            (findCachedView(R.id.info_2_tx) as TextView).text =
                "MAC地址:" + wifiBean.mac + "\n\n子网掩码:" + wifiHelper.netmaskAddress() + "\n\n已分配主DNS:" + dnsServers?.first
            (findCachedView(R.id.math_ly) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(R.id.max_ly) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(R.id.again_test_tx) as TextView).visibility = View.VISIBLE
            (findCachedView(R.id.close_tx) as TextView).setBackgroundResource(R.drawable.unlink)
            (findCachedView(R.id.close_tx) as TextView).text = "断开"
        } else {
            (findCachedView(R.id.info_1_tx) as TextView).text = "加密方式:" + resources.getStringArray(R.array.security_array)[wifiBean.encryptionType ?: 2] + "\n\n默认网关:" + wifiHelper.gatewayAddress()
            (findCachedView(R.id.info_2_tx) as TextView).text = "MAC地址:" + wifiBean.mac + "\n\n子网掩码:" + wifiHelper.netmaskAddress()
            (findCachedView(R.id.math_ly) as LinearLayout).visibility = View.GONE
            (findCachedView(R.id.max_ly) as LinearLayout).visibility = View.GONE
            (findCachedView(R.id.again_test_tx) as TextView).visibility = View.GONE
            (findCachedView(R.id.close_tx) as TextView).setBackgroundResource(R.drawable.link)
            (findCachedView(R.id.close_tx) as TextView).text = "连接"
        }
    }

    /**
     * The permission check runs on Dispatchers.Default and the result is handled back on the main
     * thread; app settings open only when location permissions are missing, and nothing happens
     * otherwise.
     */
    fun toSettingPer() {
        lifecycleScope.launch {
            val isConnect = withContext(Dispatchers.Default) {
                WifiHelper.hasLocationPermissions(this@MainActivity)
            }
            if (!isConnect) {
                PermissionUtils.instance.openAppSettings(this@MainActivity)
                showToast(getString(R.string.setting_wifi_permission_help))
            }
        }
    }

    internal fun showLoading(start: Boolean) {
        if (start) {
            // post defers show until the container's queue runs it; the isShowing check happens
            // before posting.
            if (!loadingDialogLazy.value.isShowing) {
                (findCachedView(R.id.home_container) as ConstraintLayout).post {
                    loadingDialogLazy.value.show(findCachedView(R.id.home_container) as ConstraintLayout)
                }
            }
        } else {
            (findCachedView(R.id.home_container) as ConstraintLayout).postDelayed({ loadingDialogLazy.value.dismiss() }, 2000)
        }
    }

    private fun showIllegalPosHint(show: Boolean) {
        // runOnUiThread lets callers on any thread use this, such as the wifi_2 event branch.
        runOnUiThread {
            if (show) {
                (findCachedView(R.id.cl_illegal_pos_hint) as ConstraintLayout).visibility = View.VISIBLE
                (findCachedView(R.id.rv_home_wifi_list) as RecyclerView).visibility = View.GONE
                (findCachedView(R.id.bot_ly) as LinearLayout).visibility = View.GONE
                (findCachedView(R.id.title_info) as TextView).visibility = View.GONE
                (findCachedView(R.id.refresh_lottie) as LottieAnimationView).visibility = View.GONE
            } else if (hasPermission) {
                (findCachedView(R.id.cl_illegal_pos_hint) as ConstraintLayout).visibility = View.GONE
                (findCachedView(R.id.rv_home_wifi_list) as RecyclerView).visibility = View.VISIBLE
                (findCachedView(R.id.bot_ly) as LinearLayout).visibility = View.VISIBLE
                (findCachedView(R.id.title_info) as TextView).visibility = View.VISIBLE
                (findCachedView(R.id.refresh_lottie) as LottieAnimationView).visibility = View.VISIBLE
            }
        }
    }

    private fun checkPermissions() {
        val wifiHelper = WifiHelper
        // Example cases: with permission, location and Wi-Fi on, the hint is hidden and a scan
        // runs. With Wi-Fi off, the hint is hidden at the next line and shown again at the end. If
        // permission or location is missing, only the final call runs.
        if (wifiHelper.hasLocationPermissions(this) && wifiHelper.isLocationEnabled(BaseApplication.getInstance())) {
            showIllegalPosHint(false)
            if (wifiHelper.isWifiOn()) {
                this.hasPermission = true
                showIllegalPosHint(false)
                refreshScanResult()
                return
            }
        }
        showIllegalPosHint(true)
    }


    internal fun refreshScanResult() {
        // abs also throttles when the clock goes backwards. Example: last scan at 10,000 ms and
        // now 13,000 ms gives 3,000, less than 5,000, so the call returns.
        if (abs(lastScanTime - System.currentTimeMillis()) < SCAN_PERIOD_MILLS) {
            return
        }
        lastScanTime = System.currentTimeMillis()

        lifecycleScope.launch(Dispatchers.Main) {
            // Collection runs on Dispatchers.Default; the adapter is touched only after
            // withContext returns on the main thread.
            withContext(Dispatchers.Default) {
                scanResults.clear()

                WifiHelper.scanBeans().forEach {
                    if (it.ssid == WifiHelper.currentWifiBean()?.ssid) {
                        // The bean matching the connected SSID becomes curItem, which also starts
                        // a speed test if none is running.
                        saveCurConnectStatus(true, it)
                    }
                    it.wifiConfiguration = WifiHelper.findConfiguration(it)
                    scanResults.add(it)
                }
            }

            freeWifiAdapter.clearItems()
            Log.d("test", "refreshScanResult: sourceSize: ${scanResults.size} ; curItem: ${curItem?.ssid}")
            freeWifiAdapter.addData(scanResults, this@MainActivity)
            freeWifiAdapter.notifyDataSetChanged()

            // With no results or no connected item, an earlier rescan is queued 6 s out, and it
            // replaces any pending message 1, such as the 20 s one from checkLocationService.
            if (scanResults.size == 0 || curItem?.ssid.isNullOrEmpty()) {
                Log.d("test", "refreshScanResult: WIFI_SCAN")
                scanHandler.removeMessages(1)
                scanHandler.sendEmptyMessageDelayed(1, 6000)
            }
            (findCachedView(R.id.refresh_lottie) as LottieAnimationView).pauseAnimation()

            val recycleView = findCachedView(R.id.rv_home_wifi_list) as RecyclerView
            recycleView.scrollToPosition(0)
            // The list jumps to the first item and the panel is refilled for index 0.
            updateConnectInfo(0)

        }

    }

    private fun setSpeedTextsTesting(isIng: Boolean) {
        // false restores the texts from the last finished test, which are empty if no test has
        // finished.
        if (isIng) {
            (findCachedView(R.id.averSpeed_tx) as TextView).text = "正在测速中"
            (findCachedView(R.id.maxSpeed_tx) as TextView).text = "正在测速中"
        } else {
            (findCachedView(R.id.averSpeed_tx) as TextView).text = avgSpeedText
            (findCachedView(R.id.maxSpeed_tx) as TextView).text = maxSpeedText
        }
    }

    private fun saveCurConnectStatus(connected: Boolean, bean: WifiBean? = null) {
        // The launched block runs later on the main thread, so the testSpeed call below runs
        // before curItem changes.
        lifecycleScope.launch(Dispatchers.Main) {
            if (connected) {
                curItem = bean
                (findCachedView(R.id.center1_level_1) as ImageView).post {
                    (findCachedView(R.id.center1_level_1) as ImageView).setImageResource(R.drawable.icon_liajie_l)
                }
            } else {
                curItem = null
                (findCachedView(R.id.center1_level_1) as ImageView).post {
                    (findCachedView(R.id.center1_level_1) as ImageView).setImageResource(R.drawable.icon_lianjie_n)
                }
            }
        }
        // Every status save, whether connected or not, starts a new speed test with reset when
        // none is running.
        if (!isTesting) {
            testSpeed(true)
        }
    }

    private fun updateMaxSpeed(speed: Long) {
        if (speed > maxSpeed) {
            maxSpeed = speed
        }
    }

    private fun checkLocationService() {
        // Rejected when FastClickGuard reports a recent call; this return schedules nothing,
        // including no new message 1.
        if (FastClickGuard.isFastClick()) {
            return
        }

        WifiHelper.requestLocationPermissions(this) {
            // With no location access and location services off, a dialog points to the system
            // location settings; with no access and services on, nothing happens here.
            if (!WifiHelper.hasLocationAccess(this)) {
                if (!WifiHelper.isLocationEnabled(this)) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage("您未开启定位服务，请手动开启定位功能才能扫描附近WiFI")
                    builder.setPositiveButton("确定") { _, _ ->
                        try {
                            // The try shows a toast instead of crashing when the device has no
                            // activity for this settings screen.
                            val settingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivity(settingIntent)
                        } catch (
                            e: Exception,
                        ) {
                            Toast.makeText(
                                this,
                                "您的手机暂不支持",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    builder.show()
                }
            } else {
                // With location access granted, a scan is asked for and checkLocationService reruns
                // every 20 s through scanHandler message 1. removeMessages keeps a single pending
                // message.
                WifiHelper.startScan(this)
                scanHandler.removeMessages(1)
                scanHandler.sendEmptyMessageDelayed(1, 20000)
            }
        }
    }

    private fun testSpeed(reset: Boolean) {
        // Set first, so callers that check isTesting will not start another test while this one
        // runs.
        isTesting = true
        if (reset) {
            // A reset clears the baseline, last delta, maximum and samples, so the new result
            // reflects only this run.
            this@MainActivity.lastTrafficTotal = -1L
            this@MainActivity.trafficDelta = 0
            this@MainActivity.maxSpeed = 0

            this@MainActivity.speedSamples.clear()

        }

        // Delay 0 starts sampling at once; the first tick only records the traffic baseline.
        speedHandler.sendEmptyMessageDelayed(0, 0)
        lifecycleScope.launch {
            withContext(Dispatchers.Default) {
                // Runs on Dispatchers.Default; the tester is built only when none exists and is
                // started from this background thread.
                if (speedTester == null) {
                    speedTester = SpeedTester.Builder().apply {
                        host("182.61.200.6")
                        url(downloadUrls[0])
                        threads(6)
                        timeout(10000)
                        callback { }
                        listener(object : ProgressListener {
                            override fun onStart() {
                            }

                            @SuppressLint("SetTextI18n")
                            override fun onFinish(bytesReceived: Long, totalBytes: Long) {

                                // onFinish switches to the main thread before touching handlers,
                                // text views and shared fields.
                                lifecycleScope.launch(Dispatchers.Main) {
                                    // Stops the sampling loop, so no sample is added after the
                                    // numbers below are computed.
                                    speedHandler.removeMessages(0)

                                    val maxSpeedValue = SpeedValue.formatSpeed(maxSpeed.toFloat())
                                    // If SpeedValue.formatSpeed throws, the average falls back to the
                                    // maximum value.
                                    val avgSpeedValue = try {
                                        // Average of the per-second samples. Example: samples 0,
                                        // 400,000 and 600,000 give 1,000,000 / 3, about 333,333.3
                                        // bytes, before formatting.
                                        SpeedValue.formatSpeed(speedSamples.sum().toFloat() / speedSamples.size)
                                    } catch (e: Exception) {
                                        maxSpeedValue
                                    }

                                    avgSpeedText = avgSpeedValue.value.toString() + avgSpeedValue.unit
                                    maxSpeedText = maxSpeedValue.value.toString() + maxSpeedValue.unit

                                    setSpeedTextsTesting(false)

                                    this@MainActivity.isTesting = false
                                    // Cleared so the next testSpeed builds a fresh tester instead
                                    // of starting this one again.
                                    speedTester = null

                                }

                            }

                            override fun onProgress(bytesReceived: Long, totalBytes: Long) {
                            }
                        })
                    }.build()
                }
                speedTester?.start()
            }
        }
    }

    // Bytes sent and received since the previous sample
    private fun getTrafficDelta(): Long {
        // Sums bytes received and sent by the whole device, not just this app.
        val trafficTotal: Long =
            TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        // Example: after a reset, the first call stores 5,000,000 as the baseline and returns 0; a
        // later total of 5,300,000 returns 300,000 and becomes the new baseline.
        if (lastTrafficTotal == -1L) {
            lastTrafficTotal = trafficTotal
        } else {
            trafficDelta = trafficTotal - lastTrafficTotal
            lastTrafficTotal = trafficTotal
        }
        return trafficDelta
    }


    private fun initRecyclerView() {
        mLinearLayoutManager = LinearLayoutManager(this)
        // The list scrolls sideways, and the panel follows the first visible item.
        mLinearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        val recycleView = findCachedView(R.id.rv_home_wifi_list) as RecyclerView
        recycleView.layoutManager = mLinearLayoutManager
        recycleView.adapter = freeWifiAdapter
        recycleView.isNestedScrollingEnabled = true

        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The panel is refilled only when the first visible position changes. Example:
                // scrolling from 0 to 2 calls updateConnectInfo(2), then stores 2 in mUpdateIndex.
                val position = mLinearLayoutManager.findFirstVisibleItemPosition()
                if (position != RecyclerView.NO_POSITION) {
                    if (position != mUpdateIndex) {

                        updateConnectInfo(position)
                    }
                    mUpdateIndex = position
                }
            }
        })
    }


    private fun initDialogs() {
        initPsDialog()
        initBottomDialog()
    }


    private fun initPsDialog() {
        // Built once; messageCallback only sets its texts and shows it.
        psDialog = Dialog(this)
        val rootView = View.inflate(this, R.layout.dialog_ps_show, null)
        psDialog.setContentView(rootView)

        psDialogNameTx = rootView.findViewById(R.id.name)
        psDialogPsTx = rootView.findViewById(R.id.ps)
        // Copies the text currently shown in psDialogPsTx, under the clip label Label.
        rootView.findViewById<TextView>(R.id.copy).setOnClickListener {
            val clipboard =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText(
                    "Label",
                    psDialogPsTx.text.toString()
                )
            clipboard.setPrimaryClip(clip)
            showToast("已复制邮箱地址到剪贴板")
        }
        rootView.findViewById<ImageView>(R.id.close).setOnClickListener {
            psDialog.dismiss()
        }
    }


    private fun initBottomDialog() {
        // These locals live in the touch listener's closure: mDownY is the ACTION_DOWN position,
        // mMoveY the current downward offset, and isAnimating stops a second slide while one runs.
        var mDownY = 0
        var mMoveY = 0
        var isAnimating = false
        mBottomDialog = Dialog(this, R.style.Dialog)
        val rootView: View = View.inflate(this, R.layout.bottom_dialog, null)
        mBottomDialog.setContentView(rootView)

        val window: Window? = mBottomDialog.window
        window?.setGravity(Gravity.BOTTOM)
        val dialogWindow: Window? = mBottomDialog.window
        dialogWindow?.setGravity(Gravity.BOTTOM)
        val lp: WindowManager.LayoutParams? = dialogWindow?.getAttributes()
        val dm = DisplayMetrics()

        val wm = windowManager
        wm.defaultDisplay.getMetrics(dm)
        // Makes the bottom dialog as wide as the screen, in pixels.
        lp?.width = dm.widthPixels * 1
        dialogWindow?.setAttributes(lp)


        rootView.findViewById<LinearLayout>(R.id.reset_ly).setOnClickListener {
            // Each menu entry dismisses the sheet before starting its screen.
            mBottomDialog.dismiss()
            val i = Intent(this, WiFioptAct::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        rootView.findViewById<LinearLayout>(R.id.check_ly).setOnClickListener {
            mBottomDialog.dismiss()
            val i = Intent(this, WifiCheckActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        rootView.findViewById<LinearLayout>(R.id.setup_ly).setOnClickListener {
            mBottomDialog.dismiss()
            val i = Intent(this, SettingAct::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }


        // Swiping down by more than 30px slides the dialog out and dismisses it
        rootView.setOnTouchListener { _, event ->
            event?.apply {
                when (action) {
                    MotionEvent.ACTION_DOWN -> mDownY = rawY.toInt()
                    MotionEvent.ACTION_MOVE -> {
                        mMoveY = rawY.toInt() - mDownY
                        // Only a downward drag counts: the offset is current rawY minus the press
                        // position, so dragging from 500 to 540 gives 40 and starts the slide.
                        if (mMoveY > 30) {
                            // Moves the view from 0 to 1 times its own height on the Y axis, so it
                            // slides fully down over 500 ms before onAnimationEnd dismisses the
                            // dialog.
                            mHiddenAction =
                                TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF,
                                    0f,
                                    Animation.RELATIVE_TO_SELF,
                                    0f,
                                    Animation.RELATIVE_TO_SELF,
                                    0f,
                                    Animation.RELATIVE_TO_SELF,
                                    1f
                                )
                            mHiddenAction.duration = 500
                            mHiddenAction.setAnimationListener(object :
                                Animation.AnimationListener {
                                override fun onAnimationStart(arg0: Animation) {
                                    isAnimating = true
                                }

                                override fun onAnimationRepeat(arg0: Animation?) {
                                }

                                override fun onAnimationEnd(arg0: Animation) {
                                    mBottomDialog.dismiss()
                                    isAnimating = false
                                }
                            })
                            // A new animation object is created on each move past 30 px, but it is
                            // started only while no slide is running.
                            if (!isAnimating) {
                                rootView.startAnimation(mHiddenAction)
                            }
                        }
                    }
                }
            }
            // Returning true consumes every touch on the root view.
            true
        }
    }

    private fun bindClickListeners() {
        (findCachedView(R.id.iv_setting) as ImageView).setOnClickListener {
            mBottomDialog.show()
        }

        (findCachedView(R.id.close_tx) as TextView).setOnClickListener {
            // Acts on the item that scrolling last reported as first visible, if the list has one.
            freeWifiAdapter.getItems().getOrNull(mUpdateIndex)?.let(itemClickCallback)
        }
        (findCachedView(R.id.again_test_tx) as TextView).setOnClickListener {
            if (!isTesting) {
                // The placeholder text shows until onFinish writes the new average and maximum.
                setSpeedTextsTesting(true)
                testSpeed(true)
            } else {
                showToast("正在测速中")
            }
        }

        (findCachedView(R.id.iv_right_1) as ImageView).setOnClickListener {
            val i =
                Intent(this, SettingActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        (findCachedView(R.id.iv_right_2) as ImageView).setOnClickListener {
            val i =
                Intent(this, OtherActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        (findCachedView(R.id.refresh_lottie) as LottieAnimationView).setOnClickListener {
            // Same throttle and shared lastClickTime as refresh_img; a tap within 5 s of the last
            // accepted one only shows a toast.
            if (abs(lastClickTime - System.currentTimeMillis()) < SCAN_PERIOD_MILLS) {
                showToast(getString(R.string.please_try_again_later))
                return@setOnClickListener
            }

            lastClickTime = System.currentTimeMillis()
            (findCachedView(R.id.refresh_lottie) as LottieAnimationView).loop(true)
            (findCachedView(R.id.refresh_lottie) as LottieAnimationView).playAnimation()

            checkLocationService()
        }

        (findCachedView(R.id.super_scan) as ConstraintLayout).setOnClickListener {
            // The block opens the scanner; when the permission has to be requested first,
            // onRequestPermissionsResult opens it for RC_PERMISSIONS_SCAN_QR.
            requestCameraPermission(
                this,
                RC_PERMISSIONS_SCAN_QR
            ) {
                val i =
                    Intent(this, QRScanActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
            }
        }
        (findCachedView(R.id.super_share) as ConstraintLayout).setOnClickListener {
            val i = Intent(this, ShareActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        (findCachedView(R.id.wifi_setting) as TextView).setOnClickListener {
            toSettingPer()
        }

        (findCachedView(R.id.start_now_tv) as TextView).setOnClickListener { checkLocationService() }

        (findCachedView(R.id.refresh_img) as ImageView).setOnClickListener {

            if (abs(lastClickTime - System.currentTimeMillis()) < SCAN_PERIOD_MILLS) {
                showToast(getString(R.string.please_try_again_later))
                return@setOnClickListener
            }

            lastClickTime = System.currentTimeMillis()
            checkLocationService()
        }
    }


    companion object {

        /**
         * Request code that onRequestPermissionsResult matches to open the QR scanner after a
         * grant.
         */
        const val RC_PERMISSIONS_SCAN_QR = 32212

        private const val DURATION = 5000

        /**
         * 5000 ms minimum gap between scans in refreshScanResult and between accepted refresh
         * taps.
         */
        const val SCAN_PERIOD_MILLS = DURATION.toLong()
    }

}
