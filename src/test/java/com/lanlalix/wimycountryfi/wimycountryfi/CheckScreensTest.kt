/*
 * Robolectric tests of the check screens and of the engines behind them: net-check speed sampling,
 * the seven-row security and Wi-Fi checks, optimisation progress, the cleaning run, the status
 * adapter, SpeedTester and PingTask. Before each test the device is set up as a new install, and
 * HTTP and HTTPS are sent to a proxy on a closed port. Speed tests point SpeedTester at local
 * HttpServers through speedtest.server. Real background threads run while the main looper stays
 * paused, so tests poll with TestDevice.waitFor and advance the looper explicitly.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.progress.PingTask
import app.progress.ProgressListener
import app.progress.SpeedTester
import app.wifi.ScanItem
import app.wifi.WeChatCleanData
import app.wifi.WifiCheck
import app.wifi.WifiCheckData
import app.wifi.WifiCheckManager
import app.wifi.WifiHelper
import app.wifi.WifiOptimization
import app.wifi.WifiOptimizationData
import app.wifi.adapter.StatusAdapter
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.TestDevice
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CheckScreensTest {
    private val app get() = TestDevice.app
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Consumes the next started intent and returns its class name; throws if nothing was started.
     */
    private fun started(a: android.app.Activity) = shadowOf(a).nextStartedActivity.component!!.className
    /**
     * Binds a free loopback port and closes it again, leaving a port nothing listens on, so
     * connections to it are refused.
     */
    private fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Before
    fun setUp() {
        TestDevice.install()
        // The web check (http://tools.3g.qq.com...) goes through a proxy on a closed local port: no network.
        for (p in listOf("http", "https")) {
            System.setProperty("$p.proxyHost", "127.0.0.1"); System.setProperty("$p.proxyPort", "${closedPort()}")
        }
    }

    @After
    fun tearDown() = listOf("http", "https").forEach {
        System.clearProperty("$it.proxyHost"); System.clearProperty("$it.proxyPort")
    }

    /** Connected to [ssid]; the main list's scan marks it as the current network. */
    private fun joinWifi(ssid: String, caps: String) {
        TestDevice.allowScanning()
        TestDevice.setScanResults(TestDevice.scanResult(ssid, "aa:bb:cc:dd:ee:01", caps, -50))
        TestDevice.connect(ssid, "aa:bb:cc:dd:ee:01")
        // Runs after connect so the scan can see the connection it is to mark.
        WifiHelper.scanBeans()
    }

    @Test
    fun speedCheckShowsLiveSpeedThenAverageAndPeak() {
        // The security card must open SecurityCheckActivity and the net card NetCheckActivity,
        // whose intent is then reused to start the net check.
        val other = Robolectric.buildActivity(OtherActivity::class.java).setup().get()
        other.findViewById<View>(R.id.cl_security_check).performClick()
        assertEquals(SecurityCheckActivity::class.java.name, started(other))
        other.findViewById<View>(R.id.cl_net_check).performClick()
        val intent = shadowOf(other).nextStartedActivity
        assertEquals(NetCheckActivity::class.java.name, intent.component!!.className)

        val gate = CountDownLatch(1) // holds the download until the samples are taken
        // The 1024-byte download is held by gate, so the screen keeps sampling as long as the test
        // needs.
        val server = TestDevice.speedServer(1024, gate)
        // Baseline counters: 5000 bytes received and 0 sent.
        ShadowTrafficStats.setTotalRxBytes(5000); ShadowTrafficStats.setTotalTxBytes(0)
        val controller = Robolectric.buildActivity(NetCheckActivity::class.java, intent).setup()
        val a = controller.get()
        val lottie = a.findViewById<View>(R.id.lottie_net_check)
        val before = text(a, R.id.img_one_one)
        lottie.performClick()
        TestDevice.idle() // first tick: baseline only
        lottie.performClick()
        // A click while a test runs is expected only to show the busy toast.
        assertEquals("正在测速中", ShadowToast.getTextOfLatestToast())
        // One second later, received and sent bytes each rose by 10240, and the shown 20.0 is
        // their 20480-byte sum in KB.
        ShadowTrafficStats.setTotalRxBytes(5000 + 10240); ShadowTrafficStats.setTotalTxBytes(10240)
        TestDevice.idle(1000)
        assertEquals("20.0", text(a, R.id.tv_content))
        // In the next second only received bytes rise, by 40960, so 40960 / 1024 = 40.0.
        ShadowTrafficStats.setTotalRxBytes(5000 + 10240 + 40960)
        TestDevice.idle(1000)
        assertEquals("40.0", text(a, R.id.tv_content))
        gate.countDown()
        TestDevice.waitFor(stepMs = 0) { text(a, R.id.img_one_one) != before } // no further 1-second sample
        // The average of the samples is 61440 / 3 = 20480 bytes, shown as 20KB/S.
        assertEquals("20KB/S", text(a, R.id.img_one_one)) // samples 0, 20480, 40960
        // The peak is the largest sample, 40960 bytes.
        assertEquals("40KB/S", text(a, R.id.img_two_two))
        server.stop(0)

        // Left mid-test: the sampling stops with the screen.
        val hold = CountDownLatch(1)
        val held = TestDevice.speedServer(1024, hold)
        lottie.performClick()
        TestDevice.idle(1000)
        controller.pause().stop().destroy()
        val shown = text(a, R.id.tv_content)
        // A jump to 1000000 received bytes would show as a new value if sampling were still
        // running.
        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        TestDevice.idle(1000)
        assertEquals(shown, text(a, R.id.tv_content))
        hold.countDown(); held.stop(0)
    }

    @Test
    fun securityCheckRunsSevenChecksThenOpensResult() {
        // With no connection, the screen is expected to show the not-connected toast and leave the
        // list without an adapter.
        val offline = Robolectric.buildActivity(SecurityCheckActivity::class.java).setup()
        assertEquals(app.getString(R.string.wifi_not_connect_plase_connect_first), ShadowToast.getTextOfLatestToast())
        assertNull(offline.get().findViewById<RecyclerView>(R.id.wifi_optimization_rv).adapter)
        offline.pause().stop().destroy()

        joinWifi("Home", "[WPA2-PSK-CCMP][ESS]")
        val controller = Robolectric.buildActivity(SecurityCheckActivity::class.java).setup()
        val a = controller.get()
        val rows = (a.findViewById<RecyclerView>(R.id.wifi_optimization_rv).adapter as StatusAdapter).getItems()
        // One row per check.
        assertEquals(7, rows.size)
        // Polls until any activity is started, then expects that start to be the result screen.
        TestDevice.waitFor(30000) { shadowOf(a).peekNextStartedActivity() != null }
        // The web (DNS) check fails, as there is no network, and WPS, as peer discovery can't run here.
        assertEquals(listOf(3, 3, 4, 3, 3, 3, 4), rows.map { (it as WifiCheckData).stats })
        val result = shadowOf(a).nextStartedActivity
        assertEquals(CheckResultActivity::class.java.name, result.component!!.className)
        controller.pause().stop().destroy()

        val r = Robolectric.buildActivity(CheckResultActivity::class.java, result).setup().get()
        for (id in listOf(R.id.check_result_image, R.id.check_result_text)) {
            // Both the image and the text of the result screen must lead to OtherActivity.
            r.findViewById<View>(id).performClick()
            assertEquals(OtherActivity::class.java.name, started(r))
        }
    }

    @Test
    fun securityCheckWarnsInsteadOfResultWhenTheNetworkChangesMidway() {
        joinWifi("Home", "[WPA2-PSK-CCMP][ESS]")
        val controller = Robolectric.buildActivity(SecurityCheckActivity::class.java).setup()
        val rows = (controller.get().findViewById<RecyclerView>(R.id.wifi_optimization_rv).adapter as StatusAdapter).getItems()
        // Waits until the first check has passed, so the network changes mid-run.
        TestDevice.waitFor { (rows[0] as WifiCheckData).stats == 3 }
        joinWifi("Cafe", "[WPA2-PSK-CCMP][ESS]")
        // Waits for the last row to reach a final status, 3 or 4.
        TestDevice.waitFor(30000) { (rows[6] as WifiCheckData).stats >= 3 }
        assertEquals("WiFi已变更，请保持连接完成检测", ShadowToast.getTextOfLatestToast())
        // No result screen is started after the network changed.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.pause().stop().destroy()
    }

    @Test
    fun wifiCheckSummarisesFailuresAndRestarts() {
        joinWifi("Cafe", "[ESS]") // open: the encryption check fails; the web and WPS checks fail here
        val controller = Robolectric.buildActivity(WifiCheckActivity::class.java).setup()
        val a = controller.get()
        val title = a.findViewById<TextView>(R.id.tv_wifi_check_title)
        // The failure template is filled with 3: the encryption, web and WPS checks.
        val failed = String.format(app.getString(R.string.has_not_pass_number_test), 3)
        TestDevice.waitFor(30000) { title.text.toString() == failed }
        assertEquals(app.getString(R.string.this_wifi_state_is_not_ok), text(a, R.id.title_tx))
        assertEquals(7, a.findViewById<RecyclerView>(R.id.recycler_wifi_check).adapter!!.itemCount)

        a.findViewById<View>(R.id.btn_restart).performClick()
        // The restart resets the title and hides the button while the checks run.
        assertEquals("检测中", title.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_restart).visibility)
        // The button coming back marks the end of the second run.
        TestDevice.waitFor(30000) { a.findViewById<View>(R.id.btn_restart).visibility == View.VISIBLE }
        assertEquals(failed, title.text.toString()) // counts this run only
        controller.pause().stop().destroy()
    }

    @Test
    fun wifiOptimisationFillsProgressShowsResultAndRunsAgain() {
        joinWifi("Home", "[WPA2-PSK-CCMP][ESS]")
        TestDevice.speedServer().stop(0) // the delay step pings 127.0.0.1
        val controller = Robolectric.buildActivity(WiFioptAct::class.java).setup()
        val a = controller.get()
        val progress = a.findViewById<ProgressBar>(R.id.wifi_optimization_progress)
        val result = a.findViewById<View>(R.id.wifi_optimization_result_layout)
        assertEquals("Home", text(a, R.id.wifi_optimization_name))
        // Two rounds: the first must end at 4 of 4, then optimize_again resets progress to 0 and
        // hides the result, and the second must end at 4 of 4 again.
        repeat(2) {
            TestDevice.waitFor(30000) { result.visibility == View.VISIBLE }
            assertEquals(4, progress.max)
            assertEquals(4, progress.progress)
            assertEquals(View.GONE, a.findViewById<View>(R.id.wifi_optimization_running_layout).visibility)
            assertEquals("Home", text(a, R.id.wifi_optimization_result_name))
            if (it == 0) {
                a.findViewById<View>(R.id.optimize_again).performClick()
                assertEquals(0, progress.progress)
                assertEquals(View.GONE, result.visibility)
            }
        }
        controller.pause().stop().destroy()
    }

    @Test
    fun cleaningRunReportsEachItemInOrderAsDone() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val reports = CopyOnWriteArrayList<Triple<Int, Any, Boolean>>()
        // With 2 as the second argument the manager reports WeChatCleanData items: five of them,
        // in index order 0 to 4, one per ScanItem, each passed with status 3.
        WifiCheckManager(activity, 2).run { i, item, ok -> reports += Triple(i, item, ok) }
        TestDevice.waitFor(20000) { reports.size == 5 }
        assertEquals((0..4).toList(), reports.map { it.first })
        assertEquals(ScanItem.values().toList(), reports.map { (it.second as WeChatCleanData).scanType })
        assertTrue(reports.all { it.third && (it.second as WeChatCleanData).stats == 3 })
    }

    /** A screen whose device has no Wi-Fi Direct service: the WPS check throws. */
    class NoP2pActivity : AppCompatActivity() {
        /**
         * Null for the Wi-Fi P2P service only; every other service comes from the normal lookup.
         */
        override fun getSystemService(name: String): Any? =
            if (name == Context.WIFI_P2P_SERVICE) null else super.getSystemService(name)
    }

    @Test
    fun checksRunAgainAfterResetAndAThrowingCheckFails() {
        joinWifi("Home", "[WPA2-PSK-CCMP][ESS]")
        val activity = Robolectric.buildActivity(NoP2pActivity::class.java).setup().get()
        val reports = CopyOnWriteArrayList<Pair<Any, Boolean>>()
        // reset() is called before run, and all seven checks must still report, the seventh being
        // WPS, which fails because the P2P service is null.
        WifiCheckManager(activity, 0).apply { reset() }.run { _, item, pass -> reports += item to pass }
        TestDevice.waitFor(30000) { reports.size == 7 }
        assertEquals(WifiCheck.WPS to false, (reports[6].first as WifiCheckData).check to reports[6].second)
    }

    @Test
    fun statusAdapterShowsIconPerStatusOnReusedRows() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val parent = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val adapter = StatusAdapter()
        // Three holders are created once and rebound for each status, so a row must not keep the
        // icon or animation of the status before.
        val holders = List(3) { adapter.onCreateViewHolder(parent, 0) }
        // Status 1 shows the loading icon and is the only one expected to animate; binding 3 right
        // after it must clear that animation.
        val icons = linkedMapOf(1 to R.drawable.check_loading, 3 to R.drawable.done_ic,
            0 to R.drawable.waiting_clean_ic, 4 to R.drawable.check_wrong)
        for ((stats, icon) in icons) {
            adapter.setItems(listOf(WifiCheckData(WifiCheck.DNS, stats, null),
                WifiOptimizationData(WifiOptimization.LEVEL_CHECK, stats, "信号强度：80%"), WeChatCleanData(ScanItem.CACHE, stats, null)))
            holders.forEachIndexed { i, h ->
                adapter.onBindViewHolder(h, i)
                val iv = h.itemView.findViewById<ImageView>(R.id.item_check_safe_state_icon)
                assertEquals("stats $stats row $i", icon, shadowOf(iv.drawable).createdFromResId)
                assertEquals("spinning $stats row $i", stats == 1, iv.animation != null)
            }
        }
        // Names come from the last binding: string resources for the check and cleaning rows, and
        // the optimisation row's own text as given.
        val names = holders.map { it.itemView.findViewById<TextView>(R.id.item_check_safe_name_tv).text.toString() }
        assertEquals(listOf(app.getString(R.string.is_dns_ok), "信号强度：80%", app.getString(R.string.wechat_scan_app_cache)), names)
    }

    /**
     * Filled from listener threads, hence the thread-safe lists and volatile fields.
     */
    private class Run {
        val finishes = CopyOnWriteArrayList<Pair<Long, Long>>()
        val messages = CopyOnWriteArrayList<String>()
        @Volatile var started = 0L
        @Volatile var finished = 0L
    }

    private fun runTester(threads: Int, timeout: Long): Run {
        val run = Run()
        // No host or url is set; the speedtest.server property set by the test supplies both.
        SpeedTester.Builder().threads(threads).timeout(timeout).callback { run.messages += it }
            .listener(object : ProgressListener {
                override fun onStart() { run.started = System.currentTimeMillis() }
                override fun onProgress(bytesReceived: Long, totalBytes: Long) {}
                override fun onFinish(bytesReceived: Long, totalBytes: Long) {
                    run.finished = System.currentTimeMillis(); run.finishes += bytesReceived to totalBytes
                }
            }).build().start()
        // Allows the timeout plus 15 s for the ping and thread start.
        TestDevice.waitFor(timeout + 15000) { run.finishes.isNotEmpty() }
        Thread.sleep(300) // room for a second onFinish
        return run
    }

    @Test
    fun speedTesterFinishesOnceWithTheBytesOnFailureSuccessAndTimeout() {
        val port = closedPort()
        System.setProperty("speedtest.server", "http://127.0.0.1:$port/file.bin")
        // Three refused workers give no bytes and no lengths, so the single finish is (0, 0), and
        // each worker reports its own failure line.
        val refused = runTester(3, 3000)
        assertEquals(listOf(0L to 0L), refused.finishes)
        assertEquals(3, refused.messages.count { it.startsWith("http://127.0.0.1:$port/file.bin: ") })

        val server = TestDevice.speedServer(100_000)
        // Two workers each read the 100000-byte file, so both counters end at 200000.
        assertEquals(listOf(200_000L to 200_000L), runTester(2, 5000).finishes)
        server.stop(0)

        val release = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Announces 1000000 bytes but sends 1000 and then stalls until released.
        slow.createContext("/file.bin") { ex ->
            ex.sendResponseHeaders(200, 1_000_000)
            ex.responseBody.write(ByteArray(1000)); ex.responseBody.flush()
            release.await(20, TimeUnit.SECONDS); ex.close()
        }
        slow.start()
        System.setProperty("speedtest.server", "http://127.0.0.1:${slow.address.port}/file.bin")
        // One worker with a 1 s timeout: the finish reports the 1000 bytes read against the
        // announced 1000000, well under 5 s after onStart.
        val timedOut = runTester(1, 1000)
        assertEquals(listOf(1000L to 1_000_000L), timedOut.finishes)
        assertTrue(timedOut.finished - timedOut.started < 5000)
        release.countDown(); slow.stop(0)
    }

    @Test
    fun pingTaskReadsTheAverageAndTheExitStatus() {
        // echo prints a line in ping's summary form; the test expects the average, 0.2, to be read
        // from it and the zero exit status to count as reachable.
        val ok = PingTask("echo rtt min/avg/max/mdev = 0.1/0.2/0.3/0.4 ms").apply { run() }
        assertTrue(ok.isReachable); assertEquals("0.2", ok.avgValue)
        // false exits with a non-zero status, so the task is expected to be unreachable with no
        // average.
        val down = PingTask("false").apply { run() }
        assertEquals(false, down.isReachable); assertNull(down.avgValue)
    }
}
