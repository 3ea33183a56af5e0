/*
 * Robolectric tests drive the main screen, and the WifiHelper calls behind it, against a fake
 * device from TestDevice. Before each test, setUp installs that device and a local speed server.
 * Each test sets scan results, the connection, saved configurations or stored passwords first. It
 * then builds MainActivity through start() and waits with TestDevice.waitFor or idle for the
 * screen to update. Every built controller goes into controllers, and tearDown destroys them,
 * releases gate and stops the server. The last three tests call WifiHelper directly, without an
 * activity.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.settings.SettingStore
import app.wifi.WifiBeanKt
import app.wifi.WifiHelper
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.TestDevice
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter rather than a stored value, so each access reads TestDevice.wifiManager again.
     * Field initializers run before setUp, so a stored value could hold a manager from before
     * TestDevice.install().
     */
    private val wm get() = TestDevice.wifiManager
    /**
     * Every built activity is added here so tearDown can destroy it. A test that destroys one
     * early removes it first so tearDown does not repeat the lifecycle calls.
     */
    private val controllers = ArrayList<ActivityController<MainActivity>>()
    private lateinit var server: HttpServer
    /**
     * Passed to the speed server in the speed test. tearDown counts it down, so a download held on
     * it is released even if the test fails before its own countDown.
     */
    private val gate = CountDownLatch(1)

    /**
     * Home is a secured WPA2-PSK network at -60 dBm and Cafe an open one at -70 dBm. The tests
     * rely on that difference in security and in signal.
     */
    private val home = TestDevice.scanResult("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -60)
    private val cafe = TestDevice.scanResult("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -70)

    @Before
    fun setUp() {
        TestDevice.install()
        // Every speed test the screen starts by itself stays on this machine.
        server = TestDevice.speedServer()
    }

    @After
    fun tearDown() {
        // runCatching keeps one failing lifecycle call from skipping the other controllers and the
        // server stop below.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        gate.countDown()
        server.stop(0)
    }

    /**
     * setup() takes the activity through create, start and resume, so the screen is already
     * scanning when this returns.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.rv_home_wifi_list)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Waits until the adapter holds exactly count items. The !! relies on setup() having attached
     * the adapter.
     */
    private fun MainActivity.scanned(count: Int) = TestDevice.waitFor { list().adapter!!.itemCount == count }

    /** The page of the horizontal list at [position], scrolled into view. */
    private fun MainActivity.row(position: Int): View {
        // Rows out of view have no view holder, so without the scroll and the idle layout pass the
        // !! below would throw. Scrolling also changes which network the details panel describes.
        list().scrollToPosition(position)
        TestDevice.idle(100)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The SSID is quoted as WifiConfiguration stores plain-text names. Returns the network id that
     * addNetwork assigns.
     */
    private fun configure(ssid: String, keyMgmt: Int) =
        wm.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\""; allowedKeyManagement.set(keyMgmt) })

    @Test
    fun listsScannedNetworksAndShowsTheHintWhenScanningIsNotAllowed() {
        TestDevice.allowScanning()
        val app = TestDevice.app as Application
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With both location permissions denied, the hint must show however the rest of the device
        // is set.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TestDevice.setScanResults(cafe, home)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }
        val a = controller.get()
        val hint = a.findViewById<View>(R.id.cl_illegal_pos_hint)
        TestDevice.idle()
        assertEquals(View.VISIBLE, hint.visibility)

        // Permissions alone are not enough: with the location service off, the hint stays.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(location).setLocationEnabled(false)
        // pause().resume() makes the activity re-check permissions, location and Wi-Fi without
        // being rebuilt.
        controller.pause().resume()
        TestDevice.idle()
        assertEquals(View.VISIBLE, hint.visibility)
        // "立即开启" with the location service off: a dialog whose button opens its settings.
        ShadowDialog.getLatestDialog()?.dismiss()
        // Sleeps in real time, not on the looper clock, so this tap comes 600 ms after the earlier
        // activity. The other 600 ms sleeps in this file do the same.
        Thread.sleep(600)
        a.findViewById<View>(R.id.start_now_tv).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("您未开启定位服务，请手动开启定位功能才能扫描附近WiFI", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        shadowOf(a).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
        // Robolectric records the started intent instead of opening settings, so its action is
        // checked.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).nextStartedActivity.action)

        shadowOf(location).setLocationEnabled(true)
        // Wi-Fi off is a third blocking condition, which also leaves the list empty.
        wm.isWifiEnabled = false
        controller.pause().resume()
        TestDevice.idle()
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(0, a.list().adapter!!.itemCount)

        wm.isWifiEnabled = true
        controller.pause().resume()
        // All three conditions now hold, so the resume leads to a scan that fills the list.
        a.scanned(2)
        assertEquals(View.GONE, hint.visibility)
        assertEquals(View.VISIBLE, a.list().visibility)
        // Home comes first even though the scan results list Cafe first.
        assertEquals("Home", a.row(0).findViewById<TextView>(R.id.wifi_item_des).text.toString())
        assertEquals("Cafe", a.row(1).findViewById<TextView>(R.id.wifi_item_des).text.toString())
    }

    @Test
    fun detailsPanelDescribesTheShownNetwork() {
        TestDevice.allowScanning()
        TestDevice.setScanResults(home, cafe)
        TestDevice.connect("Home", "aa:bb:cc:dd:ee:01")
        // Sets the primary DNS that the connected network's panel reports.
        wm.dhcpInfo.dns1 = TestDevice.ip(192, 168, 1, 53)
        val a = start()
        a.scanned(2)
        assertEquals("加密方式:WPA/WPA2 PSK\n\n默认网关:192.168.1.1\n\n已分配IP地址:192.168.1.23", a.text(R.id.info_1_tx))
        assertEquals("MAC地址:aa:bb:cc:dd:ee:01\n\n子网掩码:255.255.255.0\n\n已分配主DNS:192.168.1.53", a.text(R.id.info_2_tx))
        assertEquals("断开", a.text(R.id.close_tx))

        // Showing Cafe, which is not connected, drops the IP and DNS lines, turns the button to
        // connect and hides the retest button.
        a.row(1)
        assertEquals("加密方式:无加密\n\n默认网关:192.168.1.1", a.text(R.id.info_1_tx))
        assertEquals("MAC地址:aa:bb:cc:dd:ee:02\n\n子网掩码:255.255.255.0", a.text(R.id.info_2_tx))
        assertEquals("连接", a.text(R.id.close_tx))
        assertEquals(View.GONE, a.findViewById<View>(R.id.again_test_tx).visibility)
    }

    @Test
    fun connectsOpenAndSecuredNetworksAndDisconnectsTheConnectedOne() {
        TestDevice.allowScanning()
        TestDevice.setScanResults(home, cafe)
        // Cafe already has a saved open configuration, so tapping its row enables that id
        // directly, with no password popup.
        val cafeId = configure("Cafe", WifiConfiguration.KeyMgmt.NONE)
        var a = start()
        a.scanned(2)
        Thread.sleep(600)
        a.row(1).performClick()
        assertEquals(cafeId, shadowOf(wm).lastEnabledNetwork.first)
        assertEquals(cafeId, wm.connectionInfo.networkId)

        Thread.sleep(600)
        // Home has no configuration and needs a password, so its row opens a popup.
        a.row(0).performClick()
        val popup = shadowOf(TestDevice.app as Application).latestPopupWindow
        val connect = popup.contentView.findViewById<View>(R.id.dialog_connect_wifi_connect_tv)
        // An empty password only raises a toast and leaves the popup open.
        connect.performClick()
        assertEquals(a.getString(R.string.plase_input_password), ShadowToast.getTextOfLatestToast())
        assertTrue(popup.isShowing)
        val password = popup.contentView.findViewById<EditText>(R.id.dialog_connect_wifi_password)
        password.setText("secret123")
        popup.contentView.findViewById<View>(R.id.dialog_connect_wifi_show_password).performClick()
        // The show-password toggle switches the field to visible-password text.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        connect.performClick()
        assertFalse(popup.isShowing)
        val homeConfig = wm.configuredNetworks.single { it.SSID == "\"Home\"" }
        // The password is stored only once the connection succeeds. Setting the new configuration
        // to CURRENT below stands for that success, after which the password is stored under its
        // SSID.
        assertFalse(SettingStore.instance.map.containsKey("Home"))
        homeConfig.status = WifiConfiguration.Status.CURRENT
        TestDevice.waitFor { SettingStore.instance.map["Home"] == "secret123" }

        TestDevice.connect("Home", "aa:bb:cc:dd:ee:01", homeConfig.networkId)
        // The first activity is removed before it is destroyed so tearDown does not destroy it
        // again. The new activity then starts with Home already connected.
        controllers.removeAt(0).pause().stop().destroy()
        a = start()
        TestDevice.waitFor { a.text(R.id.close_tx) == "断开" }
        assertTrue(shadowOf(wm).isNetworkEnabled(homeConfig.networkId))
        Thread.sleep(600)
        // The button now disconnects, which disables Home's network id.
        a.findViewById<View>(R.id.close_tx).performClick()
        assertEquals("正在尝试断开此WiFi...", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(wm).isNetworkEnabled(homeConfig.networkId))
    }

    @Test
    fun storedPasswordIsShownAndCopied() {
        TestDevice.allowScanning()
        TestDevice.setScanResults(home, cafe)
        // Only Home has a stored password, so only its row shows the see_ly button.
        SettingStore.instance.map = mutableMapOf("Home" to "secret123")
        val a = start()
        a.scanned(2)
        val see = a.row(0).findViewById<View>(R.id.see_ly)
        assertEquals(View.VISIBLE, see.visibility)
        see.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Home", dialog.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("secret123", dialog.findViewById<TextView>(R.id.ps).text.toString())
        dialog.findViewById<View>(R.id.copy).performClick()
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("secret123", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(View.GONE, a.row(1).findViewById<View>(R.id.see_ly).visibility)
    }

    @Test
    fun speedTestShowsAverageAndPeakOfTheTrafficSamples() {
        TestDevice.allowScanning()
        TestDevice.setScanResults(home)
        TestDevice.connect("Home", "aa:bb:cc:dd:ee:01")
        val a = start()
        // Connecting starts a first test by itself; it ends once the local download is done.
        TestDevice.waitFor { a.text(R.id.averSpeed_tx) != "--" }
        val again = a.findViewById<View>(R.id.again_test_tx)
        assertEquals(View.VISIBLE, again.visibility)

        // The running server is swapped for one held on gate, so the second test stays in progress
        // while samples are taken.
        server.stop(0)
        server = TestDevice.speedServer(gate = gate) // the download waits until the samples are taken
        val mb = 1024 * 1024
        // Sets the baseline total: 1,000,000 bytes received and none sent.
        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        ShadowTrafficStats.setTotalTxBytes(0)
        again.performClick()
        assertEquals("正在测速中", a.text(R.id.averSpeed_tx))
        // A second tap while a test runs starts nothing and only repeats the status as a toast.
        again.performClick()
        assertEquals("正在测速中", ShadowToast.getTextOfLatestToast())
        TestDevice.idle()
        // Sample 1: the received total rises by 2 MB. Sample 2 follows at 238: the sent total
        // rises by 1 MB while received stays put. So each sample is the change in received plus
        // sent bytes over one second.
        ShadowTrafficStats.setTotalRxBytes(1_000_000 + 2 * mb)
        TestDevice.idle(1000)
        ShadowTrafficStats.setTotalTxBytes(mb)
        TestDevice.idle(1000)
        gate.countDown()
        // The clock stands still while the download ends, so no further sample is taken.
        TestDevice.waitFor(stepMs = 0) { a.text(R.id.averSpeed_tx) != "正在测速中" }
        // Samples 0 (the baseline), 2 MB and 1 MB.
        assertEquals("1.0MB/S", a.text(R.id.averSpeed_tx))
        // The peak is the largest sample, 2 MB: (0 + 2 + 1) / 3 = 1.0 average and 2.0 peak.
        assertEquals("2.0MB/S", a.text(R.id.maxSpeed_tx))

        // Left while a test and the 20 s re-check are pending: neither keeps running.
        server.stop(0)
        // A separate latch, released only at the end, so this test stays pending while the
        // activity is destroyed.
        val hold = CountDownLatch(1)
        server = TestDevice.speedServer(gate = hold)
        again.performClick()
        TestDevice.idle(1000)
        controllers.removeAt(0).pause().stop().destroy()
        // Advancing 30 s passes the 20 s re-check. An empty queue shows that destroying the
        // activity cancelled both the test and the re-check.
        TestDevice.idle(30000)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        hold.countDown()
    }

    @Test
    fun menuAndHeaderButtonsOpenTheirScreens() {
        TestDevice.allowScanning()
        val a = start()
        a.findViewById<View>(R.id.close_tx).performClick() // no network listed yet: nothing to act on
        // nextStartedActivity consumes the recorded intent, so each call checks only the screen
        // the latest tap started.
        fun opens(screen: KClass<*>) = assertEquals(screen.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        for ((id, screen) in listOf(R.id.reset_ly to WiFioptAct::class, R.id.check_ly to WifiCheckActivity::class, R.id.setup_ly to SettingAct::class)) {
            a.findViewById<View>(R.id.iv_setting).performClick()
            val menu = ShadowDialog.getLatestDialog()
            assertTrue(menu.isShowing)
            menu.findViewById<View>(id).performClick()
            // Each menu entry dismisses the menu before starting its screen, so the next pass
            // opens a fresh one.
            assertFalse(menu.isShowing)
            opens(screen)
        }
        for ((id, screen) in listOf(R.id.iv_right_1 to SettingActivity::class, R.id.iv_right_2 to OtherActivity::class, R.id.super_share to ShareActivity::class)) {
            a.findViewById<View>(id).performClick()
            opens(screen)
        }
        a.findViewById<View>(R.id.super_scan).performClick()
        // Without the camera permission, the scan button only requests it, under
        // MainActivity.RC_PERMISSIONS_SCAN_QR.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(MainActivity.RC_PERMISSIONS_SCAN_QR, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Robolectric records the permission request as a started activity with this action, which
        // also clears it from the queue before the next opens check.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivity.action)
        shadowOf(TestDevice.app as Application).grantPermissions(Manifest.permission.CAMERA)
        a.findViewById<View>(R.id.super_scan).performClick()
        opens(QRScanActivity::class)
    }

    @Test
    fun systemWifiEventsReachTheMainScreen() {
        TestDevice.allowScanning()
        TestDevice.setScanResults(home)
        val a = start()
        // Marks the time just before the first scan, for the throttle wait below.
        val scannedAt = System.currentTimeMillis()
        a.scanned(1)
        val hint = a.findViewById<View>(R.id.cl_illegal_pos_hint)
        fun wifiState(state: Int) {
            // Sends the same broadcast the system sends, then runs the looper so the receiver acts
            // on it.
            TestDevice.app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state))
            TestDevice.idle()
        }
        wifiState(WifiManager.WIFI_STATE_DISABLED)
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(View.GONE, a.list().visibility)
        wifiState(WifiManager.WIFI_STATE_ENABLED)
        assertEquals(View.GONE, hint.visibility)
        assertEquals(View.VISIBLE, a.list().visibility)

        TestDevice.setScanResults(home, cafe)
        // The rescan comes 3 s after the event and must fall outside the 5 s scan throttle.
        Thread.sleep(maxOf(0, scannedAt + 2200 - System.currentTimeMillis()))
        a.findViewById<View>(R.id.refresh_img).performClick() // asks the device for a scan
        TestDevice.idle()
        // Right after the tap the list still holds the old single entry, because the new results
        // arrive only after the delayed rescan.
        assertEquals(1, a.list().adapter!!.itemCount)
        a.scanned(2)
    }

    @Test
    fun scanBeansPutTheConnectedNetworkFirstDropInvalidBssidsAndKeepFifty() {
        // N0 to N54 take their BSSID's fifth byte from the index in hex, with RSSI from -60 down
        // to -89 as it%30 grows. Zero and Broadcast have the strongest signal but all-zero and
        // all-ones BSSIDs.
        val results = (0 until 55).map { TestDevice.scanResult("N$it", "aa:bb:cc:dd:%02x:01".format(it), "[ESS]", -60 - it % 30) } +
            TestDevice.scanResult("Zero", "00:00:00:00:00:00", "[ESS]", -40) +
            TestDevice.scanResult("Broadcast", "ff:ff:ff:ff:ff:ff", "[ESS]", -40)
        TestDevice.setScanResults(*results.toTypedArray())
        // 0x36 is 54, so this connects N54, whose RSSI is -60 - 24 = -84.
        TestDevice.connect("N54", "aa:bb:cc:dd:36:01")
        val beans = WifiHelper.scanBeans()
        // 57 results, minus the two invalid BSSIDs, are cut to 50, and the connected N54 still
        // leads them.
        assertEquals(50, beans.size)
        assertEquals("N54", beans[0].ssid)
        assertSame(beans[0], WifiHelper.currentWifiBean())
        assertTrue(beans.none { it.ssid == "Zero" || it.ssid == "Broadcast" })
        // Passing true leaves the connected network out.
        assertTrue(WifiHelper.scanBeans(true).none { it.ssid == "N54" })
    }

    @Test
    fun findConfigurationMatchesTheUnquotedSsidAndTheKeyType() {
        val openHome = configure("Home", WifiConfiguration.KeyMgmt.NONE)
        val pskHome = configure("Home", WifiConfiguration.KeyMgmt.WPA_PSK)
        val eapWork = configure("Work", WifiConfiguration.KeyMgmt.WPA_EAP)
        // This WEP configuration keeps its SSID unquoted and sets no key management, only a WEP
        // key.
        val wepCafe = wm.addNetwork(WifiConfiguration().apply { SSID = "Cafe"; wepKeys[0] = "\"key\"" })
        fun find(ssid: String, caps: String) = WifiHelper.findConfiguration(
            WifiBeanKt.toWifiBean(TestDevice.scanResult(ssid, "aa:bb:cc:dd:ee:09", caps, -50)))?.networkId
        // Home has two configurations, so the scan's capabilities choose between the PSK one and
        // the open one.
        assertEquals(pskHome, find("Home", "[WPA2-PSK-CCMP][ESS]"))
        assertEquals(openHome, find("Home", "[ESS]"))
        assertEquals(eapWork, find("Work", "[WPA2-EAP-CCMP][ESS]"))
        assertEquals(wepCafe, find("Cafe", "[WEP][ESS]"))
        // The Cafe name matches, but a WEP configuration does not match PSK capabilities, so
        // nothing is found.
        assertNull(find("Cafe", "[WPA2-PSK-CCMP][ESS]"))
    }

    @Test
    fun refusedPasswordIsReportedAndItsConfigurationRemoved() {
        var result: Boolean? = null
        // connectWifi adds a configuration, enables it and reports the outcome to the callback
        // later.
        WifiHelper.connectWifi(WifiBeanKt.toWifiBean(home), "wrong") { result = it }
        val config = wm.configuredNetworks.single()
        assertEquals(config.networkId, shadowOf(wm).lastEnabledNetwork.first)
        // A DISABLED status stands for a refused password. The callback gets false, a toast
        // follows and the configuration is removed.
        config.status = WifiConfiguration.Status.DISABLED
        TestDevice.waitFor { result != null }
        assertEquals(false, result)
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(wm.configuredNetworks.isEmpty())

        // The configuration is gone before it connects: a failure too.
        result = null
        WifiHelper.connectWifi(WifiBeanKt.toWifiBean(home), "secret123") { result = it }
        // Removing the configuration before it reaches CURRENT also ends in false, and no password
        // is stored.
        wm.removeNetwork(wm.configuredNetworks.single().networkId)
        TestDevice.waitFor { result != null }
        assertEquals(false, result)
        assertFalse(SettingStore.instance.map.containsKey("Home"))
    }
}
