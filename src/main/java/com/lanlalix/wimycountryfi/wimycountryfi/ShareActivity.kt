/*
 * Lets the user pick a Wi-Fi network, type its password and open a QR code for it.
 * handleWifiPermission asks for location access, starts a scan and posts a delayed handler message
 * that calls it again, so it keeps polling while access holds. The "wifi_1" event makes
 * getDeviceScanResults fill scanResults and the list adapter. selectedBean holds the connected
 * network found in a scan, currentBean the row the user tapped, and sharing prefers currentBean.
 * The typed password is checked against SettingStore's map before QRCodeActivity starts.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import com.lanlalix.wimycountryfi.base.BaseApplication
import app.wifi.WifiEvent
import app.wifi.model.WifiBean
import app.wifi.FastClickGuard
import app.wifi.WifiHelper
import app.wifi.adapter.WifiShareAdapter
import app.settings.SettingStore
import app.util.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareActivity : BaseActivity(R.layout.activity_share)  {

    /**
     * Time of the last accepted scan read; getDeviceScanResults ignores calls within 5000 ms of
     * it.
     */
    private var lastScanTime: Long = 0
    /**
     * Time of the last accepted refresh tap, kept apart from lastScanTime so the two 5-second
     * throttles run independently.
     */
    private var lastClickTime: Long = 0
    /**
     * Connected network found in the last scan; cleared on every "wifi_1" or "wifi_3" event and
     * shared only when currentBean is null.
     */
    private var selectedBean: WifiBean? = null
    /**
     * Row the user tapped; nothing here clears it, so once set it wins over selectedBean for every
     * later share.
     */
    private var currentBean: WifiBean? = null
    /**
     * Keeps scan order and drops entries equal to ones already added, by WifiBean's own equality.
     */
    private val scanResults = LinkedHashSet<WifiBean>()

    /**
     * lazy defers reading wifiSelectListener, which is declared further down, until first use
     * after construction.
     */
    private val adapterLazy by lazy {
        WifiShareAdapter().apply {
            setSelectListener(wifiSelectListener)
        }
    }

    // Message 1 re-runs the permission check, which schedules the next attempt
    private val handler=Handler(Looper.getMainLooper()){
        when(it.what){
            0x01->{
                handleWifiPermission()
            }
        }
        // Returning false lets Handler.handleMessage run after this callback; the plain Handler's
        // version does nothing.
        false
    }

    /**
     * A row with a null SSID is refused with a toast and leaves the earlier choice and label
     * unchanged.
     */
    private val wifiSelectListener: (WifiBean) -> Unit = listener@{
        if (FastClickGuard.isFastClick()) {
            ToastUtil.showToast(getString(R.string.please_try_again_later))
            return@listener
        }
        val ss = it.ssid
        if (ss != null) {
            findViewById<TextView>(R.id.share_wifi_ssid).text = ss
            currentBean = it
        } else {
            ToastUtil.showToast(getString(R.string.wifi_error_please_try_again))
        }
    }

    /**
     * Both handled events drop the connected-network choice first, so a stale selectedBean is
     * never shared after a new scan or recheck.
     */
    override fun onEventReceived(event: WifiEvent) {
        super.onEventReceived(event)
        when(event.type){
            "wifi_1"->{
                selectedBean = null
                getDeviceScanResults()
            }
            "wifi_3"->{
                selectedBean = null
                handleWifiPermission()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor( resources.getColor(R.color.main_color))
        WifiHelper.initNetworkCallbacks()
        initRlv()
        initClick()
    }

    /**
     * Removing the pending message stops the polling loop from calling handleWifiPermission after
     * the activity is gone.
     */
    override fun onDestroy() {
        handler.removeMessages(0x01)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            // Checks the live permission state rather than grantResults, so a grant made any other
            // way also resumes scanning.
            if (WifiHelper.hasLocationPermissions(this)) {
                handleWifiPermission()
            } else {
                if (grantResults.isNotEmpty()) {
                    // Stops at the first denied entry and toasts only when WifiHelper reports the
                    // permission as refused.
                    for(i in grantResults.indices){
                        if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                            if(WifiHelper.isLocationPermissionRefused(this)){
                                ToastUtil.showToast("检查权限")
                            }
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        // Shown on every result, including a denial or a caught exception.
        ToastUtil.showToast("扫描中...")
    }

    private fun getAdapterWifi(): WifiShareAdapter = adapterLazy

    /**
     * Only a known SSID is checked: with map {"Home"->"abc"}, typing "abd" for Home gives the
     * wrong-password toast, while an SSID absent from the map opens the QR code with whatever was
     * typed.
     */
    private fun checkConnectWifi(wifiBean: WifiBean) {
        val ssid = wifiBean.ssid
        if (ssid != null) {
            val passWord = findViewById<EditText>(R.id.share_wifi_password).text.toString()
            if (passWord.isEmpty()) {
                ToastUtil.showToast(getString(R.string.plase_input_password))
                return
            }
            val passwordMap = SettingStore.instance.map
            if (passwordMap.containsKey(ssid)) {
                val savedPassword = passwordMap[ssid]
                // A stored entry that is null or empty blocks sharing rather than accepting any
                // password.
                if (savedPassword.isNullOrEmpty()) {
                    ToastUtil.showToast(getString(R.string.wifi_error_please_try_again))
                    return
                }
                if (savedPassword != passWord) {
                    ToastUtil.showToast(getString(R.string.error_passord))
                    return
                }
            }
            openQrCode(ssid, passWord, wifiBean.encryptionType)
        }
    }

    private fun openQrCode(ssid: String, passWord: String, encryptionType: Int?) {
        QRCodeActivity.start(this, ssid, passWord, encryptionType)
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.iv_refresh).setOnClickListener {
            // Math.abs also rejects taps when the clock went back by under 5 s; a tap 3000 ms
            // after the last accepted one is refused.
            if (Math.abs(lastClickTime - System.currentTimeMillis()) < 5000) {
                ToastUtil.showToast(getString(R.string.please_try_again_later))
                return@setOnClickListener
            }
            lastClickTime = System.currentTimeMillis()
            handleWifiPermission()
        }
        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            // The tapped row beats the connected network; if neither exists the tap does nothing.
            if (currentBean != null) {
                checkConnectWifi(currentBean!!)
            } else
                selectedBean?.also { checkConnectWifi(it) }
        }
        findViewById<ImageView>(R.id.share_wifi_show_password).setOnClickListener {
            // Any tag other than "see", including no tag, takes the hide branch.
            if (findViewById<ImageView>(R.id.share_wifi_show_password).tag.equals("see")) {
                findViewById<EditText>(R.id.share_wifi_password).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                findViewById<ImageView>(R.id.share_wifi_show_password).setImageResource(R.drawable.unsee)
                findViewById<ImageView>(R.id.share_wifi_show_password).tag = "unsee"
            } else {
                findViewById<EditText>(R.id.share_wifi_password).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                findViewById<ImageView>(R.id.share_wifi_show_password).setImageResource(R.drawable.see)
                findViewById<ImageView>(R.id.share_wifi_show_password).tag = "see"
            }
        }
        findViewById<EditText>(R.id.share_wifi_password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                // Only the button background changes; the share click stays active and
                // checkConnectWifi rejects an empty password itself.
                if (findViewById<EditText>(R.id.share_wifi_password).text.length>0) {
                    findViewById<TextView>(R.id.tv_share).setBackgroundResource(R.drawable.btn_zhong)
                } else {
                    findViewById<TextView>(R.id.tv_share).setBackgroundResource(R.drawable.btn_zhong_dis)
                }
            }

        })
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun initRlv() {
        findViewById<RecyclerView>(R.id.rv_share_wifi_list).apply {
            layoutManager = LinearLayoutManager(this@ShareActivity)
            adapter = getAdapterWifi()
            isNestedScrollingEnabled = true
        }
    }

    private fun getDeviceScanResults(){
        // Throttled to one read per 5000 ms; "wifi_1" events inside that window are dropped and
        // not queued.
        if( Math.abs(lastScanTime-System.currentTimeMillis()) < 5000){
            return
        }
        lastScanTime=System.currentTimeMillis()
        lifecycleScope.launch(Dispatchers.Main) {
            // Scanning and configuration lookup run off the main thread; the SSID label is set
            // back on Main.
            withContext(Dispatchers.Default) {
                scanResults.clear()
                val lists = WifiHelper.scanBeans()

                for (item in lists) {
                    // The connected network is looked up again for each item, and the last
                    // matching item becomes selectedBean.
                    if (item.mUniqueId == WifiHelper.currentWifiBean()?.mUniqueId) {
                        selectedBean = item
                        withContext(Dispatchers.Main) {
                            findViewById<TextView>(R.id.share_wifi_ssid).text = item.ssid
                        }
                    }
                    item.wifiConfiguration = WifiHelper.findConfiguration(item)
                    scanResults.add(item)
                }
            }
            // Runs on Main again after withContext returns, so the adapter is rebuilt from the
            // full set in one pass.
            findViewById<RecyclerView>(R.id.rv_share_wifi_list).scrollTo(0, 0)
            getAdapterWifi().also {
                it.clearItems()
                it.addData(scanResults, this@ShareActivity)
                it.notifyDataSetChanged()
            }
            // Retry later when nothing was found or the connected network is not known yet
            if(scanResults.size==0){
                handler.removeMessages(0x01)
                handler.sendEmptyMessageDelayed(0x01,6000)
            }else{
                if(selectedBean?.ssid.isNullOrEmpty()){
                    handler.removeMessages(0x01)
                    handler.sendEmptyMessageDelayed(0x01,6000)
                }
            }
        }
    }

    /**
     * A call inside the FastClickGuard window is dropped silently, including one from the
     * handler's retry.
     */
    private fun handleWifiPermission(){
        if(FastClickGuard.isFastClick()){
            return
        }
        WifiHelper.requestLocationPermissions(this){
            if (!WifiHelper.hasLocationAccess(this)) {
                if(!WifiHelper.isLocationEnabled(BaseApplication.getInstance())){
                    ToastUtil.showToast("检查权限")
                }
            } else {
                // Each successful check starts a scan and schedules the next one 20000 ms later;
                // removing first keeps at most one retry pending.
                WifiHelper.startScan(this)
                handler.apply {
                    removeMessages(0x01)
                    sendEmptyMessageDelayed(0x01,20000)
                }
            }
        }
    }
}
