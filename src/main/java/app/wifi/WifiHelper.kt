/*
 * Wraps Android Wi-Fi, connectivity and location services for the rest of the app. It covers four
 * jobs: scanning and ranking nearby access points, connecting to them through saved
 * configurations, answering connectivity and permission checks, and finding devices on the local
 * subnet by probing it and reading the kernel ARP table. Nearly every method reaches the system
 * through wifiManager and connectivityManager, so initNetworkCallbacks must run first. Scan
 * methods share connectedBean and beanCache. The device scan runs prepareNetwork, then
 * candidateAddresses and the UDP probes, then buildArpBeans, which all share localIp, localIpLong,
 * networkStart, networkEnd, macAddress and stopScan.
 */
package app.wifi

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.text.format.Formatter
import android.widget.Toast
import androidx.core.app.ActivityCompat
import app.network.callback.NetworkCallbackImpl
import app.network.callback.ScanReceiver
import app.wifi.model.ArpDevice
import app.wifi.model.WifiBean
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseApplication
import app.settings.AppConfig
import java.io.BufferedReader
import java.io.FileReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A process-wide singleton whose mutable fields are written by scans and read by later calls, with
 * no locking except in beanCache, so overlapping scans on different threads can see each other's
 * partial state.
 */
object WifiHelper {

    /**
     * Set only in initNetworkCallbacks. Reading any of these before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var networkCallback: NetworkCallbackImpl
    private lateinit var wifiReceiver: ScanReceiver
    private lateinit var networkRequest: NetworkRequest

    /**
     * Keyed by SSID concatenated with BSSID, for example "Home" + "aa:bb:cc:dd:ee:ff". Filled by
     * scanBeans and read by refreshConnected. Entries are replaced but never removed.
     */
    private val beanCache = ConcurrentHashMap<String, WifiBean>()
    /**
     * The local IPv4 address as an unsigned 32-bit number held in a Long. It stays 0 until
     * prepareNetwork finds a usable interface, and buildArpBeans adds the local device only when
     * it is non-zero.
     */
    private var localIpLong = 0L

    /**
     * 记录连接次数
     * @param bean
     */
    internal fun recordConnectTimes(bean: WifiBean?) {
        if(bean != null) {
            try {
                val sharedPreferences = BaseApplication.getInstance()
                    .getSharedPreferences("connect_times", Context.MODE_PRIVATE)
                // The key is the bean's mUniqueId. A missing key reads as 0, so the first
                // connection stores 1.
                val times = sharedPreferences?.getInt(bean.mUniqueId, 0) ?: 0
                // Counts stop growing at 100: a stored 99 becomes 100, and after that the write is
                // skipped.
                if(times < 100) {
                    //仅记录100次
                    sharedPreferences?.edit()?.putInt(bean.mUniqueId, times + 1)?.apply()
                }
            }
            catch(e: Exception) {
            }
        }
    }

    /**
     * Both managers use the application context, so they outlive any single Activity.
     */
    lateinit var wifiManager: WifiManager
    lateinit var connectivityManager: ConnectivityManager
    /**
     * Time of the last permission request in milliseconds, compared against the clock in
     * isLocationPermissionRefused.
     */
    private var lastPermissionRequest = 0L
    /**
     * Set only by prepareNetwork, when the prefix is longer than 30 bits, and cleared at its
     * start. The loops in candidateAddresses and scanArp poll it to end early.
     */
    private var stopScan = false

    private fun intToIp(i: Int): String {
        return "" + (i and 0xff) + "." + (i shr 8 and 0xff) + "." + (i shr 16 and 0xff) + "." + (i shr 24 and
                0xff)
    }

    /**
     * Holds the bean currently flagged connected. scanBeans and refreshConnected clear the flag on
     * the old bean (setConnect(0)) before flagging a new one, so at most one cached bean is marked
     * at a time.
     */
    private var connectedBean: WifiBean? = null

    fun currentWifiBean() = connectedBean

    /**
     * 创建连接需要的网络配置信息
     * @param SSID String
     * @param Password String
     * @param Type Int
     * @return WifiConfiguration
     */
    fun createWifiConfiguration(SSID: String, Password: String, Type: Int): WifiConfiguration {
        val config = WifiConfiguration()
        // A new WifiConfiguration is built from scratch each call, and every bit set is cleared
        // before the per-type bits are added.
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        // WifiConfiguration expects an SSID in double quotes when it is plain text.
        config.SSID = "\"" + SSID + "\""
        // Type uses the same codes as securityType and keyType: 0 open, 1 WEP, 2 PSK. Any other
        // value, such as 3 for EAP, leaves only the quoted SSID with empty bit sets.
        when(Type) {
            0 -> {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            1 -> {
                config.hiddenSSID = true
                // A quoted key marks an ASCII passphrase rather than a hex key, under the
                // WifiConfiguration convention.
                config.wepKeys[0] = "\"" + Password + "\""
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                config.wepTxKeyIndex = 0
            }
            2 -> {
                config.preSharedKey = "\"" + Password + "\""
                config.hiddenSSID = true
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                config.status = WifiConfiguration.Status.ENABLED
            }
        }
        return config
    }

    /**
     * Returns at most 50 beans. It merges the connected network into the list unless
     * excludeConnected is set, and updates connectedBean and beanCache as a side effect. Any
     * exception is printed, and whatever was collected before it is returned, normally an empty
     * array.
     */
    fun scanBeans(excludeConnected: Boolean = false): Array<WifiBean> {
        val beans = ArrayList<WifiBean>()
        try {
            val bean = getCurrentWifiBean()
            val results = wifiManager.scanResults
            if(results.isNullOrEmpty()) {
                return beans.toArray(arrayOf())
            }
            // Sorting happens before de-duplication. When two results share a key in scanResults,
            // the later one in this order replaces the earlier one.
            results.sortWith(ScanResultComparator)
            val scanResults = HashMap<String, WifiBean>()
            for(result in results) {
                val wifiBean = WifiBeanKt.toWifiBean(result)
                // A result counts as the current connection only when both BSSID and SSID match
                // what getCurrentWifiBean reports. Its saved configuration is then looked up and
                // attached.
                if(wifiBean.bssid == bean?.bssid && wifiBean.ssid == bean?.ssid) {
                    connectedBean?.setConnect(0)
                    connectedBean = wifiBean
                    wifiBean.setConnect(1)
                    connectedBean?.wifiConfiguration = findConfiguration(connectedBean!!)
                }

                // Only valid beans with a non-empty mId are kept. The map key falls back to the
                // SSID when mUniqueId is null.
                if(wifiBean.isMValid && !wifiBean.mId.isNullOrEmpty()) {
                    scanResults[wifiBean.mUniqueId ?: wifiBean.ssid!!] = wifiBean
                    beanCache[wifiBean.ssid + wifiBean.bssid] = wifiBean
                }
            }

            // connectedBean keeps its earlier value when no result matched in this pass, so either
            // branch may act on a bean from an earlier scan. The else branch re-adds it even if
            // the validity filter dropped it.
            if(excludeConnected) {
                scanResults.remove(connectedBean?.mUniqueId)
            }
            else {
                try {
                    connectedBean?.let {
                        scanResults[it.mUniqueId!!] = it
                    }
                }
                catch(e: Exception) {
                }

            }
            scanResults.forEach {
                beans.add(it.value)
            }
            beans.sort()
            // The list is sorted by WifiBean's own ordering before the cut, so the first 50 in
            // that order survive.
            val size = if(beans.size > 50) 50 else beans.size
            return beans.subList(0, size)
                .toTypedArray()
        }
        catch(e: Exception) {
            e.printStackTrace()
        }
        return beans.toArray(arrayOf())
    }

    /**
     * 删除双引号
     * @param value String
     * @return String
     */
    fun trimQuotes(value: String?): String {
        // Only one pair of surrounding quotes is removed: "\"Home\"" becomes "Home". A lone '"' or
        // an unquoted string is returned as is, and null becomes "".
        var result: String = value ?: ""
        val length = result.length
        if(length > 1 && result[0] == '"' && result[length - 1] == '"') {
            result = value!!.substring(1, length - 1)
        }
        return result
    }

    /**
     * 找到配置列表中相同的bean返回
     * @param bean
     * @return 如果未找到返回null
     */
    fun findConfiguration(bean: WifiBean) = try {
        // A saved network matches when the unquoted SSIDs are equal and keyType gives the bean's
        // encryptionType. Comparing the type keeps an open and a PSK network with the same name
        // apart. A null list or any exception yields null.
        wifiManager.configuredNetworks?.firstOrNull {
            TextUtils.equals(trimQuotes(bean.ssid),
                trimQuotes(it.SSID)) && keyType(it) == bean.encryptionType
        }
    }
    catch(e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * 初始化wifi相关的状态改变、扫描result变化的监听
     */
    fun initNetworkCallbacks() {
        // Must run once before any other method here. Calling it again registers a second receiver
        // and a second callback.
        val context = BaseApplication.getInstance()
        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiReceiver = ScanReceiver()
        networkCallback = NetworkCallbackImpl()
        networkRequest = NetworkRequest.Builder().build()
        val filter = IntentFilter()
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        context.registerReceiver(wifiReceiver, filter)
        // The receiver hears scan-result and Wi-Fi on/off broadcasts. The callback hears changes
        // to networks matching the default NetworkRequest.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun isLocationEnabled(context: Context): Boolean {
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            gpsEnabled || networkEnabled
        }
        catch(e: Exception) {
            false
        }
    }

    /**
     * True when any network reported by the deprecated getAllNetworkInfo is connected. Failures
     * read as false.
     */
    fun isAnyNetworkConnected() = try {
        val allNetworkInfo = connectivityManager.allNetworkInfo
        allNetworkInfo?.firstOrNull {
            it.isConnected
        } != null
    }
    catch(e: Exception) {
        false
    }

    fun isWifiNetworkConnected() = try {
        val wifiNetWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        wifiNetWorkInfo?.isConnected ?: false
    }
    catch(e: Exception) {
        false
    }

    fun isWifiOn() = wifiManager.isWifiEnabled

    /**
     * Re-syncs connectedBean with the live connection, using the cache first and a full scanBeans
     * only on a cache miss. When the device is not on Wi-Fi, connectedBean becomes null but the
     * old bean keeps its connected flag.
     */
    fun refreshConnected() {
        val wifiBean = getCurrentWifiBean()
        if(wifiBean != null) {
            connectedBean?.setConnect(0)
            connectedBean = beanCache[wifiBean.ssid + wifiBean.bssid]
            connectedBean?.setConnect(1)
            if(connectedBean == null) {
                scanBeans()
            }
        }
        else {
            connectedBean = null
        }
    }

    /**
     * Returns WifiManager.startScan's own result, or false without asking the system when neither
     * location permission is held. Results arrive later through the registered scan receiver.
     */
    fun startScan(activity: Activity) = if(hasLocationPermissions(activity)) {
        @Suppress("DEPRECATION")
        wifiManager.startScan()
    }
    else {
        false
    }

    fun setWifiEnabled(enabled: Boolean) = try {
        wifiManager.setWifiEnabled(enabled)
    }
    catch(e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * Reports refusal when this check falls within 500 ms of the last request in either direction,
     * or when the system would show a rationale for either location permission.
     */
    fun isLocationPermissionRefused(activity: Activity) =
        Math.abs(lastPermissionRequest - System.currentTimeMillis()) < 500
                || ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.ACCESS_COARSE_LOCATION
        )
                || ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        )

    fun requestLocationPermissions(activity: Activity, runnable: () -> Unit) {
        // The timestamp is stored before the request so that isLocationPermissionRefused can
        // compare against it. 3210 is the request code handed to PermissionUtils.
        lastPermissionRequest = System.currentTimeMillis()
        PermissionUtils.requestPermissions(
            activity, arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                    .permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE
            ), 3210, runnable
        )
    }

    fun hasLocationAccess(activity: Activity) = hasLocationPermissions(activity) && isLocationEnabled(activity)

    /**
     * Requires both fine and coarse location, as decided by PermissionUtils. hasLocationAccess
     * also requires a location provider to be switched on.
     */
    fun hasLocationPermissions(activity: Activity): Boolean {
        return PermissionUtils.hasPermissions(
            activity, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    fun connectNetwork(networkId: Int, bean: WifiBean?): Boolean {
        if(wifiManager == null) {
            return false
        }
        try {
            // Looks up WifiManager's connect(int, ActionListener) by reflection. If it is absent,
            // getDeclaredMethod throws and the catch returns false, so the else branch below is
            // reached only in theory.
            val executeSuccess: Any?
            val connect = wifiManager.javaClass.getDeclaredMethod(
                "connect",
                Integer.TYPE,
                Class.forName("android.net.wifi.WifiManager\$ActionListener")
            )
            if(connect != null) {
                // The connect count is recorded before invoking, so it rises even if the
                // connection then fails.
                recordConnectTimes(bean)
                connect.isAccessible = true
                executeSuccess = connect.invoke(wifiManager, networkId, null)
            }
            else {
                return false
            }
            // A null result, as a method with no return value gives, hands the outcome to
            // enableNetwork. A Boolean result is returned as is, and any other non-null value
            // counts as success.
            return if(executeSuccess == null || executeSuccess == "null") {
                wifiManager.enableNetwork(networkId, true)
            }
            else executeSuccess as? Boolean ?: true
        }
        catch(e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * 连接给定的wifi
     * @param wifiBean 要连接的wifi
     * @param password 密码
     * @param result 协程线程返回结果
     */
    fun connectWifi(wifiBean: WifiBean, password: String, result: (Boolean) -> Unit) {
        try {
            // A null encryptionType is treated as PSK (type 2). Only an explicit 0 uses
            // openConfiguration. Note that openConfiguration differs from type 0 in
            // createWifiConfiguration.
            val configuration =
                if(wifiBean.encryptionType == null || wifiBean.encryptionType != 0) {
                    createWifiConfiguration(
                        wifiBean.ssid!!, password, wifiBean.encryptionType
                            ?: 2
                    )
                }
                else {
                    openConfiguration(wifiBean.ssid!!)
                }
            // addNetwork returns -1 when the system rejects the configuration. That case shows the
            // wrong-password message, as does a failed enableNetwork or any exception.
            val addNetworkId = wifiManager.addNetwork(configuration)
            if(addNetworkId != -1) {
                val enableNetwork = wifiManager.enableNetwork(addNetworkId, true)
                if(enableNetwork) {
                    Toast.makeText(
                        BaseApplication.getInstance(),
                        BaseApplication.getInstance().getString(R.string.link_wifi_now),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    // On success the final result is reported later by WifiConnectCoroutine, not
                    // here, so result is never called twice. These Toasts expect to be shown from
                    // a thread with a Looper.
                    GlobalScope.launch(block = WifiConnectCoroutine(wifiBean, result, password))
                    return
                }
                else {
                    Toast.makeText(
                        BaseApplication.getInstance(),
                        BaseApplication.getInstance().getString(R.string.error_passord),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            else {
                Toast.makeText(
                    BaseApplication.getInstance(),
                    BaseApplication.getInstance().getString(R.string.error_passord),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Reached on each failure path that did not throw, so the caller always gets exactly
            // one answer.
            result(false)
        }
        catch(e: Exception) {
            Toast.makeText(
                BaseApplication.getInstance(),
                BaseApplication.getInstance().getString(R.string.error_passord),
                Toast.LENGTH_SHORT
            ).show()
            result(false)
        }

    }

    /**
     * 禁用配置并断开连接
     * @param networkId
     */
    fun disconnectNetwork(networkId: Int?) {
        // With a null id, only the current association is dropped and every saved configuration
        // stays enabled.
        if(networkId != null) {
            wifiManager.disableNetwork(networkId)
        }
        wifiManager.disconnect()
    }

    private var macAddress: String? = null
    private var networkStart: Long = 0L
    private var networkEnd: Long = 0L
    private var localIp: String? = null

    /**
     * Resets the scan state, then picks the first interface with a usable IPv4 address and derives
     * from its prefix the host range that candidateAddresses will probe. If no interface
     * qualifies, prefix and localIp keep the values of the last interface enumerated.
     */
    @Throws(SocketException::class)
    fun prepareNetwork() {
        stopScan = false
        macAddress = null
        localIp = null
        gatewayAddress()
        localIpLong = 0L
        networkStart = 0L
        networkEnd = 0L
        readMacAddress()

        var prefix: String? = null
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while(interfaces.hasMoreElements()) {
            val network = interfaces.nextElement()
            prefix = network.name
            localIp = interfaceAddress(network)
            localIpLong = localIp?.let { it.ipToLong() } ?: 0L
            if(localIp == null || localIpLong == 0L || localIp!!.startsWith("10.0.2")) {
                continue
            }
            break
        }
        prefix?.let { getPrefixLength(it) }
        if(prefix.isNullOrEmpty()) {
            return
        }
        try {
            var networkPrefixLength = getPrefixLength(prefix)
            // A prefix of 31 or 32 leaves no hosts to probe, so the scan is stopped instead of
            // computing a range.
            if(networkPrefixLength > 30) {
                stopScan = true
                return
            }

            // 不扫描要大的子网
            if(networkPrefixLength < 24) {
                networkPrefixLength = 24
            }
            val numBits = 32 - networkPrefixLength
            if(networkPrefixLength < 31) {
                networkStart = (localIpLong shr numBits shl numBits) + 1
                networkEnd =
                    networkStart or ((1 shl numBits) - 1).toLong() // Broadcast address
                networkEnd--
            }
            else {
                networkStart = (localIpLong shr numBits shl numBits)
                networkEnd =
                    networkStart or ((1 shl numBits) - 1).toLong() // Broadcast address
            }
        }
        catch(e: Exception) {
        }
    }

    /**
     * Returns the ARP entries, other than the DHCP server's own, whose MAC equals that server's
     * MAC. The result is empty when the server address is unknown or absent from the table. Read
     * errors are swallowed.
     */
    fun readArpEntries(): ArrayList<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()
        try {
            val arpFile = BufferedReader(FileReader("/proc/net/arp"), 8 * 1024)
            var line: String?
            val pattern =
                Pattern.compile("\\s*([0-9\\.]+)([\\s\\S]*)(\\S{2}:\\S{2}:\\S{2}:\\S{2}:\\S{2}:\\S{2})([\\s\\S]*)")
            try {
                val map = LinkedHashMap<String, String>()
                // Reading stops at the first empty line. The header row and lines without a MAC
                // pattern fail to match and are skipped.
                while(arpFile.readLine().also { line = it } != null) {
                    if(line.isNullOrEmpty()) {
                        break
                    }
                    val matcher = pattern.matcher(line)
                    if(!matcher.matches()) {
                        continue
                    }
                    // A zero MAC marks an incomplete ARP entry, one whose address was never
                    // resolved.
                    if("00:00:00:00:00:00" == matcher.group(3)) {
                        continue
                    }
                    // The map is keyed by IP, so a later line for the same IP overwrites the
                    // earlier MAC.
                    map[matcher.group(1)!!] = matcher.group(3)!!
                }
                // gatewayAddress actually returns the DHCP server address, and that address is
                // used here as the reference.
                val gatewayIp = gatewayAddress()
                val gatewayMac = map[gatewayIp]
                map.remove(gatewayIp)
                map.forEach { (k, v) ->
                    if(v == gatewayMac) {
                        result.add(Pair(k, v))
                    }
                }
            }
            catch(e: Exception) {
                e.printStackTrace()
            }
            arpFile.close()
        }
        catch(e: Exception) {
        }
        return result
    }

    fun getPrefixLength(prefix: String): Int {
        if(wifiManager == null) {
            return 24
        }
        // The netmask is a 32-bit int whose byte order does not matter to bitCount. Zero means
        // DHCP gave no mask, so the shell fallbacks are tried.
        if(wifiManager.dhcpInfo.netmask != 0) {
            return Integer.bitCount(wifiManager.dhcpInfo.netmask)
        }
        var result = 24
        try {
            if(!TextUtils.isEmpty(prefix)) {
                // Each execAndMatch pattern has one capture group for the value sought. The first
                // form matches a broadcast address line; the next one matches a point-to-point
                // "peer" line.
                val prefixLength = NetworkUtils.execAndMatch(
                    "/system/xbin/ip",
                    String.format(" -f inet addr show %s", prefix),
                    String.format("\\s*inet [0-9\\.]+\\/([0-9]+) brd [0-9\\.]+ scope global %s$", prefix)
                )
                if(prefixLength != null) {
                    return prefixLength.toInt()
                }
                val prefixLengthStr = NetworkUtils.execAndMatch(
                    "/system/xbin/ip",
                    String.format(" -f inet addr show %s", prefix),
                    String.format(
                        "\\s*inet [0-9\\.]+ peer [0-9\\.]+\\/([0-9]+) scope global %s$", prefix
                    )
                )
                if(prefixLengthStr != null) {
                    return prefixLengthStr.toInt()
                }
                // ifconfig reports a dotted netmask rather than a length, so it is converted with
                // NetworkUtils.netmaskToPrefixLength.
                val netmask = NetworkUtils.execAndMatch(
                    "/system/bin/ifconfig", " $prefix",
                    String.format(
                        "^%s: ip [0-9\\.]+ mask ([0-9\\.]+) flags.*", prefix
                    )
                )
                if(netmask != null) {
                    return NetworkUtils.netmaskToPrefixLength(netmask)
                }
            }
        }
        catch(e: Exception) {
        }
        // Also reached when prefix is empty or a parsed value throws, for example when toInt meets
        // text that is not a number.
        return result
    }

    /**
     * Null whenever getCurrentWifiInfo finds no usable connection.
     */
    fun getCurrentWifiBean() = getCurrentWifiInfo()?.let { WifiBeanKt.toWifiBeanFromInfo(it) }

    // 获取当前连接的WIFI信息。

    fun getCurrentWifiInfo(): WifiInfo? {
        // Returns null for no saved network id, for an all-zero BSSID on releases after KitKat,
        // and for an SSID that is empty or is contained in "<unknown ssid>" or "0x". If an
        // exception occurs after connectionInfo has been read, that info is returned unchecked.
        var wifiInfo: WifiInfo? = null
        try {
            wifiInfo = wifiManager.connectionInfo
            if(wifiInfo == null || wifiInfo.networkId == -1) {
                return null
            }
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && "00:00:00:00:00:00" == wifiInfo.bssid) {
                return null
            }
            val ssid = wifiInfo.ssid
            if(!TextUtils.isEmpty(ssid) && !"<unknown ssid>".contains(ssid) && !"0x".contains(ssid)) {
                return wifiInfo
            }
            return null
        }
        catch(e: Exception) {
        }
        return wifiInfo
    }

    fun gatewayAddress(): String? {
        try {
            wifiManager.dhcpInfo?.let {
                var result = Formatter.formatIpAddress(it.serverAddress)
                if(!result.isNullOrEmpty() && "0.0.0.0" != result) {
                    return result
                }
            }
        }
        catch(e: Exception) {
        }
        return null
    }

    // 获取本机mac地址。
    @SuppressLint("HardwareIds")
    fun readMacAddress(): String? {
        // Until AppConfig.instance.agreeProtocol is set, it returns "" without caching, so a later
        // call after agreement reads the address for real.
        if(!AppConfig.instance.agreeProtocol) {
            return ""
        }
        try {
            // A non-empty cached value is reused; prepareNetwork clears it to force a fresh read.
            if(!macAddress.isNullOrEmpty()) {
                return macAddress
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val e = NetworkInterface.getNetworkInterfaces()
                while(e.hasMoreElements()) {
                    val networkInterface = e.nextElement()
                    val address = networkInterface.hardwareAddress
                    // Only the interface named wlan0 with a hardware address is used. When none
                    // exists, the cached null is returned.
                    if("wlan0" == networkInterface.name && address != null) {
                        val buf = StringBuilder()
                        for(b in address) {
                            // Java's %X prints each byte as two unsigned hex digits, so a byte of
                            // -1 gives "FF". The trailing colon is then removed, giving a form
                            // like "02:1A:2B:3C:4D:5E".
                            buf.append(String.format("%02X:", b))
                        }
                        if(buf.isNotEmpty()) {
                            buf.deleteCharAt(buf.length - 1)
                        }
                        macAddress = buf.toString()
                    }
                }
                return macAddress
            }
            else {
                // On releases before M, the MAC comes from WifiInfo instead of the network
                // interfaces.
                macAddress = wifiManager.connectionInfo?.macAddress
                return macAddress
            }
        }
        catch(e: Exception) {
        }
        return null
    }

    fun netmaskAddress(): String? {
        try {
            wifiManager.dhcpInfo?.let {
                // Uses the same formatting and zero filter as gatewayAddress, applied to the DHCP
                // netmask.
                var result = Formatter.formatIpAddress(it.netmask)
                if(!result.isNullOrEmpty() && "0.0.0.0" != result) {
                    return result
                }
            }
        }
        catch(e: Exception) {
        }
        return null
    }

    fun dnsServers(): Pair<String, String>? {
        try {
            wifiManager.dhcpInfo?.let {
                return Pair(intToIp(it.dns1), intToIp(it.dns2))
            }
        }
        catch(e: Exception) {
        }
        return null
    }

    fun securityType(scanResult: ScanResult): Int {
        // The order of the checks decides mixed cases. "[WPA2-PSK-CCMP][ESS]" gives 2, and a
        // network that advertises both PSK and EAP also gives 2.
        return if(scanResult.capabilities.contains("WEP")) {
            1
        }
        else if(scanResult.capabilities.contains("PSK")) {
            2
        }
        else if(scanResult.capabilities.contains("EAP")) {
            3
        }
        else {
            0
        }
    }

    /**
     * Builds a configuration with key management NONE, SHARED authentication and the WEP/TKIP/CCMP
     * group ciphers, but no key. connectWifi uses it when encryptionType is 0.
     */
    fun openConfiguration(ssid: String): WifiConfiguration {
        val configuration = WifiConfiguration()
        configuration.allowedAuthAlgorithms.clear()
        configuration.allowedGroupCiphers.clear()
        configuration.allowedKeyManagement.clear()
        configuration.allowedPairwiseCiphers.clear()
        configuration.allowedProtocols.clear()
        configuration.SSID = "\"$ssid\""
        configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        return configuration
    }

    fun interfaceAddress(ni: NetworkInterface?): String {
        if(ni != null) {
            val addresses = ni.inetAddresses
            while(addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                // Returns the first address that is neither loopback nor IPv6, so link-local IPv6
                // entries are passed over.
                if(!address.isLoopbackAddress && address !is Inet6Address) {
                    return address.hostAddress
                }
            }
        }
        return "0.0.0.0"
    }

    fun longToIp(value: Long): String {
        var result = ""
        for(i in 3 downTo 0) {
            result += value shr i * 8 and 255L
            result += "."
        }
        return result.let {
            it.substring(0, result.length - 1)
        }
    }

    /**
     * Derives the same codes as securityType, but from a saved configuration, so that
     * findConfiguration can compare the two. Any non-null first WEP key means WEP.
     */
    fun keyType(configuration: WifiConfiguration) = if(configuration.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK]) {
        2
    }
    else if(configuration.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_EAP] || configuration.allowedKeyManagement[WifiConfiguration.KeyMgmt.IEEE8021X]) {
        3
    }
    else {
        configuration.wepKeys[0]?.let {
            1
        } ?: 0
    }

    /**
     * Builds the device list from the ARP table: one entry per MAC, leaving out the DHCP server's
     * IP. The local device, when known, is appended last.
     */
    fun buildArpBeans(): ArrayList<ArpDevice> {
        val entriesMap = HashMap<String, ArpDevice>()
        val discoveredDevices = ArrayList<ArpDevice>()
        val duplicateDevices = ArrayList<ArpDevice>()
        try {
            val arpFile = BufferedReader(FileReader("/proc/net/arp"), 8 * 1024)
            var line: String?
            val pattern =
                Pattern.compile("\\s*([0-9\\.]+)([\\s\\S]*)(\\S{2}:\\S{2}:\\S{2}:\\S{2}:\\S{2}:\\S{2})([\\s\\S]*)")
            try {
                while(arpFile.readLine().also { line = it } != null) {
                    if(line.isNullOrEmpty()) {
                        break
                    }
                    val matcher: Matcher = pattern.matcher(line)
                    if(!matcher.matches()) {
                        continue
                    }
                    if("00:00:00:00:00:00" == matcher.group(3)) {
                        continue
                    }
                    val mac = matcher.group(3) ?: continue
                    if(mac.isEmpty()) {
                        continue
                    }
                    val ip = matcher.group(1) ?: continue
                    // gatewayAddress is queried again on every line, so it reads current DHCP data
                    // each time.
                    if(ip.isEmpty() || ip == gatewayAddress()) {
                        continue
                    }
                    // The first IP seen for a MAC creates the device. A second sighting of that
                    // MAC marks it as a duplicate, but only once.
                    if(!entriesMap.containsKey(mac)) {
                        val arpDevice = ArpDevice()
                        arpDevice.mac = mac
                        arpDevice.ip = ip
                        arpDevice.ipLong = ip.ipToLong()
                        discoveredDevices.add(arpDevice)
                        entriesMap[mac] = arpDevice
                    }
                    else if(!duplicateDevices.contains(entriesMap[mac])) {
                        entriesMap[mac]?.let {
                            duplicateDevices.add(it)
                        }
                    }
                }
                // Any MAC seen with more than one IP is dropped entirely, together with its first
                // entry.
                discoveredDevices.removeAll(duplicateDevices)
            }
            catch(e: Exception) {
                e.printStackTrace()
            }
            try {
                arpFile.close()
            }
            catch(e: Exception) {
            }
        }
        catch(e: Exception) {
        }
        // Add this device
        try {
            // The local device uses the localIp, localIpLong and macAddress left by
            // prepareNetwork, and is flagged through setGateway(true).
            if(0L != localIpLong) {
                val ownDevice = ArpDevice()
                ownDevice.mac = macAddress
                ownDevice.ip = localIp
                ownDevice.ipLong = localIpLong
                ownDevice.setGateway(true)
                discoveredDevices.add(ownDevice)
            }
        }
        catch(e: Exception) {
        }
        return discoveredDevices
    }

    // 扫描路由器的所有子网ip。
    fun candidateAddresses(): ArrayList<Long> {
        // Lists every address from networkStart to networkEnd inclusive. When both are still 0,
        // the list holds only 0.
        val results = ArrayList<Long>()
        try {
            var ll = networkStart
            while(ll <= networkEnd) {
                if(stopScan) {
                    break
                }
                results.add(ll++)
            }
            var m: Matcher? = null
            val arpFile = BufferedReader(FileReader("/proc/net/arp"), 8 * 1024)
            try {
                var tip: String?
                val pattern =
                    Pattern.compile("\\s*([0-9\\.]+)([\\s\\S]*)(\\S{2}:\\S{2}:\\S{2}:\\S{2}:\\S{2}:\\S{2})([\\s\\S]*)")

                // Stops at the first ARP line that matches the pattern. Only that one entry's IP
                // is removed from the candidates. If no line matches, the following call throws
                // and the catch keeps the full list.
                while(arpFile.readLine().also { tip = it } != null) {
                    if(stopScan) {
                        break
                    }
                    m = pattern.matcher(tip)
                    if(m!!.matches()) {
                        break
                    }
                }
                if(m!!.groupCount() > 1) {
                    results.remove(m.group(1)!!.ipToLong())
                }
            }
            catch(e: Exception) {
            }
            arpFile.close()
        }
        catch(e: Exception) {
        }
        return results
    }

    fun String.ipToLong(): Long {
        val ips = split("\\.".toRegex()).toTypedArray()
        return ips[0].toLong() * 16777216 + ips[1].toInt() * 65536 + ips[2].toInt() * 256 + ips[3].toInt()
    }

    @Throws(InterruptedException::class, SocketException::class)
    fun scanArp(): ArrayList<ArpDevice> {
        // Blocking: it sends every probe and then sleeps up to three seconds, so it must not run
        // on the main thread. prepareNetwork runs only when no local IP is known yet.
        var waited = 0
        if(localIp.isNullOrEmpty()) {
            prepareNetwork()
        }
        val socket = DatagramSocket()
        val candidateAddresses = candidateAddresses()
        if(!candidateAddresses.isNullOrEmpty()) {
            for(i in candidateAddresses.indices) {
                if(stopScan) {
                    break
                }
                // A datagram sent to a host on the local subnet makes the kernel resolve that
                // host's MAC address, which fills /proc/net/arp before buildArpBeans reads it.
                sendPacket(socket, longToIp(candidateAddresses[i]), 80)
            }
        }
        try {
            socket.close()
        }
        catch(e: Exception) {
        }
        // Waits in one-second steps, up to three times, giving replies time to reach the ARP
        // table. The wait ends early only when stopScan is set.
        while(!stopScan && waited < 3) {
            Thread.sleep(1000)
            waited++
        }
        return buildArpBeans()
    }

    fun sendPacket(socket: DatagramSocket, host: String?, port: Int) {
        try {
            // Sends 100 zero bytes. getByName on a numeric address needs no DNS lookup, and any
            // send failure is ignored so that one unreachable host does not stop the sweep.
            socket.send(
                DatagramPacket(
                    ByteArray(100), 0, InetAddress.getByName(host), port
                )
            )
        }
        catch(e: Exception) {
        }
    }
}
