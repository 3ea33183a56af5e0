package com.lanlalix.wimycountryfi

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import app.settings.AppConfig
import app.settings.PrefsDelegate
import app.settings.SettingStore
import app.wifi.WifiHelper
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The phone as the tests set it up, through Robolectric's shadows. */
object TestDevice {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val wifiManager get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Lets real threads (coroutines, downloads) run until [done] holds, idling the main looper by
     * [stepMs] each round (0: posted work runs, the clock stands still).
     */
    fun waitFor(timeoutMs: Long = 15000, stepMs: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle(stepMs)
        }
    }

    /**
     * A new install: the singletons' stores are emptied and WifiHelper is pointed at this test's
     * phone with no connection remembered; [agreed] is the stored privacy agreement.
     */
    fun install(agreed: Boolean = true) {
        PrefsDelegate.prefsOf(AppConfig.instance).edit().clear().commit()
        PrefsDelegate.prefsOf(SettingStore.instance).edit().clear().commit()
        AppConfig.instance.agreeProtocol = agreed
        System.clearProperty("speedtest.server")
        WifiHelper.wifiManager = wifiManager
        WifiHelper.connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        WifiHelper.refreshConnected()
    }

    /** Location permission and service on, Wi-Fi on. */
    fun allowScanning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE
        )
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        wifiManager.isWifiEnabled = true
    }

    fun scanResult(ssid: String, bssid: String, caps: String, level: Int): ScanResult =
        ShadowScanResult.newInstance(ssid, bssid, caps, level, 2412)

    fun setScanResults(vararg results: ScanResult) = shadowOf(wifiManager).setScanResults(results.toList())

    /** Connected to [ssid]/[bssid] as network [networkId], with its DHCP figures. */
    fun connect(ssid: String, bssid: String, networkId: Int = 1) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID(bssid)
        shadowOf(info).setNetworkId(networkId)
        shadowOf(info).setRssi(-50)
        shadowOf(info).setMacAddress("02:00:00:00:00:01")
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"))
        shadowOf(wifiManager).setConnectionInfo(info)
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply {
            ipAddress = ip(192, 168, 1, 23); gateway = ip(192, 168, 1, 1); serverAddress = ip(192, 168, 1, 1)
            netmask = ip(255, 255, 255, 0); dns1 = ip(192, 168, 1, 1); dns2 = ip(8, 8, 4, 4)
        })
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        ))
    }

    /** An address as DhcpInfo holds it (first octet in the low byte). */
    fun ip(a: Int, b: Int, c: Int, d: Int) = a or (b shl 8) or (c shl 16) or (d shl 24)

    /**
     * A local HTTP server with a file of [size] bytes, set as the speed test's server; with a
     * [gate], each download waits until the gate opens.
     */
    fun speedServer(size: Int = 256 * 1024, gate: CountDownLatch? = null): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val body = ByteArray(size)
        server.createContext("/file.bin") { ex ->
            gate?.await(20, TimeUnit.SECONDS)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("speedtest.server", "http://127.0.0.1:${server.address.port}/file.bin")
        return server
    }
}
