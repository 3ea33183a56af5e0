/*
 * Runs one of three check sequences, chosen by the type given at construction (0, 1 or 2), over a
 * list of items seeded from a default list. run starts a coroutine in the activity's lifecycle
 * scope that walks the items in order on a background dispatcher. It blocks on sleeps and network
 * or Wi-Fi probes, and reports each finished item on the main thread as index, item and passed
 * flag. reset refills the list between runs; any other type leaves the list empty and run does
 * nothing.
 */
package app.wifi

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.network.ApiService
import app.progress.PingTask
import app.progress.SpeedTester
import com.lanlalix.wimycountryfi.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiCheckManager (val context: AppCompatActivity, private val type : Int){
    /**
     * Set by discoverPeers and its listener callbacks, then read by the WPS check after a fixed
     * wait; it is true until the first discovery starts.
     */
    var peerDiscovered : Boolean = true
    /**
     * Holds items of mixed types, so each run filters them with an is-check for its own data
     * class; items of other classes get no callback.
     */
    val items = mutableListOf<Any>()
    init {
        when(type){
            0-> items.addAll(WifiCheckData.Companion.defaultList)
            1-> items.addAll(WifiOptimizationData.Companion.defaultList)
            2 -> items.addAll(WeChatCleanData.Companion.defaultList)
        }
    }
    /**
     * Counts the enum values for the type rather than the list size, so the two can differ; an
     * unknown type gives 0.
     */
    fun getItemCount() : Int{
        return when(type){
            0 -> WifiCheck.values().size
            1 -> WifiOptimization.values().size
            2 -> ScanItem.values().size
            else->0
        }
    }
    /**
     * Passes only if both requests succeed and each final request URL contains its marker text.
     * The URL is read from the raw OkHttp response, so it reflects any redirect. An exception in
     * the first request leaves the result false and skips the second. The requests run
     * synchronously with execute, so this must be called off the main thread.
     */
    internal fun checkWebAccess(): Boolean {
        var connected = false
        try {
            // Query web using http
            val response = ApiService.service.fetchPage("http://tools.3g.qq.com/wifi/ssl")!!.execute()
            val doc = response.raw()
            connected = doc.request().url().toString().contains("baidu")
        } catch (e: Exception) {
        }

        // Second request, over https
        if (connected) {
            try {
                val response = ApiService.service.fetchPage("https://m.taobao.com")!!.execute()
                val doc = response.raw()
                connected = doc.request().url().toString().contains(".taobao.com")
            } catch (e: Exception) {
                connected = false
            }

        }
        return connected
    }

    /**
     * Starts Wi-Fi Direct peer discovery and returns at once; the outcome arrives later through
     * the listener on the main looper passed to initialize. The flag is cleared first, so a reader
     * that checks before any callback sees false.
     */
    internal fun discoverPeers() {
        peerDiscovered = false
        //初始化WifiP2pManger 用于管理Wifi直连相关对象
        val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        val channel = manager.initialize(context, Looper.getMainLooper(), null)
        try {
            manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    peerDiscovered = true
                }

                override fun onFailure(reasonCode: Int) {
                    peerDiscovered = false
                }
            })
        } catch (e: Exception) {
            peerDiscovered = false
        }

    }

    /**
     * Pauses one second for each listed scan type, sets stats to 3 and always reports the item as
     * passed, even if the pause threw.
     */
    private fun wechatClean(block : (Int,Any,Boolean) -> Unit ){
        context.lifecycleScope.launch (Dispatchers.Default){
            items.forEachIndexed { i, it ->
                if (it is WeChatCleanData){
                    try {
                        when(it.scanType){
                            ScanItem.AUDIO,
                            ScanItem.CACHE,
                            ScanItem.EMOJI,
                            ScanItem.IMAGE,
                            ScanItem.RUBBISH_FILE -> {
                                Thread.sleep(1000)
                            }
                        }
                    }catch (e : java.lang.Exception){
                        e.printStackTrace()
                    }
                    it.stats = 3
                    withContext(Dispatchers.Main){
                        block(i,it,true)
                    }
                }
            }
        }
    }

    /**
     * Thread.sleep blocks a Default worker instead of suspending. withContext suspends the loop
     * until the callback has run on Main, so items report strictly in order. An exception fails
     * only that item, and the loop goes on.
     */
    private fun wifiCheckRun(block : (Int,Any,Boolean) -> Unit ){
        context.lifecycleScope.launch (Dispatchers.Default){
            items.forEachIndexed { i,it ->
                var pass = false
                if (it is WifiCheckData){
                    try {
                        when(it.check){
                            WifiCheck.WIFI_CONNECT ->{
                                Thread.sleep(800)
                                pass = WifiHelper.isWifiNetworkConnected()
                            }
                            WifiCheck.INTERNET ->{
                                Thread.sleep(1500)
                                pass = WifiHelper.isAnyNetworkConnected()
                            }
                            WifiCheck.DNS -> {
                                Thread.sleep(800)
                                pass = checkWebAccess()
                            }
                            WifiCheck.ARP -> {
                                Thread.sleep(900)
                                pass = WifiHelper.readArpEntries().isEmpty()
                            }
                            WifiCheck.FAKE -> {
                                Thread.sleep(1200)
                                pass =  true
                            }
                            WifiCheck.ENCRYPT -> {
                                Thread.sleep(1000)
                                val wifiBean = WifiHelper.currentWifiBean()
                                // A null bean gives a null encryptionType, which is not 0, so with
                                // no current network this check passes.
                                if (wifiBean?.encryptionType == 0) {
                                    pass =  false
                                } else {
                                    pass =  true
                                }
                            }
                            WifiCheck.WPS ->{
                                // Discovery is asynchronous, so the result is whatever the
                                // listener set within 500 ms; with no callback yet, it is still
                                // the false set by discoverPeers.
                                discoverPeers()
                                Thread.sleep(500)
                                pass = peerDiscovered
                            }
                        }
                    }catch (e : java.lang.Exception){
                        e.printStackTrace()
                        pass =  false
                    }
                    withContext(Dispatchers.Main){
                        block(i,it, pass)
                    }
                }
            }
        }
    }

    /**
     * Always reports true and sets stats to 3, even when a step threw; desc then keeps its earlier
     * value.
     */
    private fun wifiOptimization(block : (Int,Any,Boolean) -> Unit ){
        context.lifecycleScope.launch (Dispatchers.Default){
            items.forEachIndexed { i,it ->
                if (it is WifiOptimizationData){
                    try {
                        when(it.optimization){
                            WifiOptimization.PROGRESS_SCAN -> {
                                Thread.sleep(1000)
                                it.desc = context.getString(R.string.wifi_progress_finish)
                            }
                            WifiOptimization.ROUTER_LOAD_CHECK -> {
                                // Load is the scan count over 256, clamped: 64 results give 0.25
                                // and "25", 300 give 0.9 and "90", none give 0.05 and "5"; exactly
                                // 256 stays 1.0 and gives "100".
                                var percent = (WifiHelper.scanBeans().size.toFloat() / 256)
                                when{
                                    percent>1 -> percent = 0.9f
                                    percent<=0 -> percent = 0.05f
                                }
                                val p = (percent*100).toInt().toString()
                                it.desc = String.format(context.getString(R.string.router_percent),p)
                            }
                            WifiOptimization.LEVEL_CHECK -> {
                                Thread.sleep(300)
                                val wifiBean = WifiHelper.currentWifiBean()
                                it.desc = if (wifiBean == null)
                                {
                                    // With no current Wi-Fi bean, the text only says whether some
                                    // other network is connected.
                                    if (WifiHelper.isAnyNetworkConnected())
                                        context.getString(R.string.network_level_ok)
                                    else
                                        context.getString(R.string.network_level_error_plase_change)
                                }else
                                    String.format(context.getString(R.string.level_percent),wifiBean.getSignalLevel().toString())
                            }
                            WifiOptimization.NETWORK_DELAY -> {
                                Thread.sleep(300)
                                // The ping is waited on for at most 5000 ms; after a timeout,
                                // avgValue is read as it stands while the ping thread may still
                                // run.
                                val r = PingTask("ping -c 3 " + SpeedTester.serverHost("182.61.200.6"))
                                Thread(r).apply {
                                    this.start()
                                    this.join(5000)
                                }
                                it.desc = String.format(context.getString(R.string.network_delay_percent),r.avgValue)
                            }
                        }
                    }catch (e : java.lang.Exception){
                        e.printStackTrace()
                    }
                    it.stats = 3
                    withContext(Dispatchers.Main){
                        block(i,it, true)
                    }
                }
            }
        }
    }

    /**
     * Refills the list as init does; because run iterates this same list on a background thread,
     * call it only when no run is in progress.
     */
    fun reset(){
        items.clear()
        when(type){
            0-> items.addAll(WifiCheckData.Companion.defaultList)
            1-> items.addAll(WifiOptimizationData.Companion.defaultList)
            2 -> items.addAll(WeChatCleanData.Companion.defaultList)
        }
    }
    /**
     * Returns at once; results arrive later on the main thread, and the work stops at its next
     * suspension once the activity's lifecycle scope is cancelled.
     */
    fun run(resultCallback: (Int,Any,Boolean) -> Unit ) {
        when(type){
            0-> wifiCheckRun(resultCallback)
            1-> wifiOptimization(resultCallback)
            2 -> wechatClean(resultCallback)
        }
    }
}
