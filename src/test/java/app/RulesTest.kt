/*
 * Robolectric tests for the plain rules of the Wi-Fi code: ids, ordering and parceling of scanned
 * networks, configuration building, security types, address and netmask arithmetic, signal levels,
 * speed formatting, the click guard and the preference stores. Before each test,
 * TestDevice.install clears the AppConfig and SettingStore preferences and points WifiHelper at
 * the test phone.
 */
package app

import android.net.wifi.WifiConfiguration
import android.os.Parcel
import app.settings.AppConfig
import app.settings.PrefsDelegate
import app.settings.SettingStore
import app.speed.SpeedValue
import app.wifi.FastClickGuard
import app.wifi.NetworkUtils
import app.wifi.WifiHelper
import app.wifi.WifiPasswordStore
import app.wifi.model.WifiBean
import com.lanlalix.wimycountryfi.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() = TestDevice.install()

    @Test
    fun wifiBeanIdsAndValidity() {
        val bean = WifiBean(ssid = "Home", bssid = "AA:BB-CC.DD:EE:FF", encryptionString = "WPA2").apply { initIds() }
        // The expected id is the BSSID in lower case with the colons, the dash and the dot
        // removed.
        assertEquals("aabbccddeeff", bean.mId)
        assertEquals("HomeWPA2", bean.mUniqueId)
        assertTrue(bean.isMValid)
        // All-zero, all-FF, empty and null BSSIDs must each be reported invalid.
        for (bssid in listOf("00:00:00:00:00:00", "FF:FF:FF:FF:FF:FF", "", null)) {
            assertFalse(bssid, WifiBean(ssid = "x", bssid = bssid).apply { initIds() }.isMValid)
        }
    }

    @Test
    fun wifiBeansSortConnectedFirstThenStrongerSignal() {
        val weak = WifiBean(ssid = "weak", rssi = -90)
        val strong = WifiBean(ssid = "strong", rssi = -50)
        val unknown = WifiBean(ssid = "unknown")
        val connected = WifiBean(ssid = "connected", rssi = -80, connect = 1)
        // Expected order: the connected network first despite its weaker -80, then -50 before -90,
        // and the network with no rssi last.
        assertEquals(listOf(connected, strong, weak, unknown), listOf(weak, unknown, strong, connected).sorted())
        assertEquals(listOf(connected, strong), listOf(strong, connected).sorted())
    }

    @Test
    fun wifiBeanSurvivesParcelWithNullableInts() {
        // The third argument is null, and the parcel copy must still equal the original.
        val bean = WifiBean("Home", "aa:bb:cc:dd:ee:ff", null, "02:00:00:00:00:01", 54, 2, "WPA2", 1).apply { initIds() }
        val parcel = Parcel.obtain()
        bean.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = WifiBean.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(bean, copy)
        assertEquals(0, copy.getSignalLevel())
        assertEquals(2, copy.encryptionType)
    }

    @Test
    fun wifiConfigurationsKeyTypesAndQuotes() {
        // Types 0 to 2 must come back from keyType unchanged, and the SSID is stored in quotes.
        for (type in 0..2) {
            val config = WifiHelper.createWifiConfiguration("Home", "secret12", type)
            assertEquals("\"Home\"", config.SSID)
            assertEquals(type, WifiHelper.keyType(config))
        }
        assertEquals("\"secret12\"", WifiHelper.createWifiConfiguration("Home", "secret12", 2).preSharedKey)
        // A configuration that allows WPA_EAP is expected to report type 3.
        val eap = WifiConfiguration().apply { allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP) }
        assertEquals(3, WifiHelper.keyType(eap))

        assertEquals("Home", WifiHelper.trimQuotes("\"Home\""))
        assertEquals("", WifiHelper.trimQuotes("\"\""))
        // A lone quote is not taken as a pair, a quote only at the end stays, and null gives an
        // empty string.
        assertEquals("\"", WifiHelper.trimQuotes("\""))
        assertEquals("Home\"", WifiHelper.trimQuotes("Home\""))
        assertEquals("", WifiHelper.trimQuotes(null))
    }

    @Test
    fun securityTypeFromCapabilities() {
        // WEP maps to 1, PSK to 2, EAP to 3 and no security tag to 0.
        val types = mapOf("[WEP][ESS]" to 1, "[WPA2-PSK-CCMP][ESS]" to 2, "[WPA2-EAP-CCMP][ESS]" to 3, "[ESS]" to 0)
        for ((caps, type) in types) {
            assertEquals(caps, type, WifiHelper.securityType(TestDevice.scanResult("n", "aa:bb:cc:dd:ee:01", caps, -50)))
        }
    }

    @Test
    fun ipAddressesAsNumbers() {
        with(WifiHelper) {
            // First octet highest: 192·16777216 + 168·65536 + 1·256 + 23 = 3232235799, the reverse
            // of the DhcpInfo order in TestDevice.ip.
            assertEquals(3232235799L, "192.168.1.23".ipToLong())
            assertEquals("192.168.1.23", longToIp("192.168.1.23".ipToLong()))
            // 10·16777216 + 1 = 167772161.
            assertEquals(167772161L, "10.0.0.1".ipToLong())
            // The all-ones value must give 255 in the top octet.
            assertEquals("255.255.255.255", longToIp(0xffffffffL))
        }
    }

    @Test
    fun netmaskPrefixAndSignalIndex() {
        val masks = mapOf("255.255.255.0" to 24, "255.255.254.0" to 23, "255.255.255.252" to 30,
            "255.255.128.0" to 17, "255.255.255.224" to 27, "255.0.0.0" to 8, "255.255.255.255" to 32)
        for ((mask, prefix) in masks) assertEquals(mask, prefix, NetworkUtils.netmaskToPrefixLength(mask))

        // With 101 levels, -55 and above are expected to give 100 and -100 and below 0, while -56
        // already drops to 44 and Int.MAX_VALUE gives 0.
        val levels = mapOf(-55 to 100, -56 to 44, -99 to 1, -100 to 0, 0 to 100, Int.MAX_VALUE to 0)
        for ((rssi, level) in levels) assertEquals("$rssi", level, NetworkUtils.adjustIndex(rssi, 101))
    }

    @Test
    fun speedUnits() {
        // Joins value and unit with a space; the result is null when formatSpeed returns null.
        fun text(bytes: Double) = SpeedValue.formatSpeed(bytes.toFloat())?.let { it.value + " " + it.unit }
        assertEquals("0 KB/S", text(0.0))
        // Below 1024 the unit stays B/S, KB/S shows no decimals, MB/S and GB/S show one, and 1024
        // GiB per second is expected to give null.
        assertEquals("1023 B/S", text(1023.0))
        assertEquals("1 KB/S", text(1024.0))
        assertEquals("500 KB/S", text(512000.0))
        assertEquals("2.0 MB/S", text(2097152.0))
        assertEquals("1.5 GB/S", text(1.5 * (1 shl 30)))
        assertNull(text(1024.0 * (1 shl 30)))
    }

    @Test
    fun fastClickWindow() {
        // The first sleep clears any click left by an earlier test; the asserts then require the
        // guard window to be longer than 50 ms and shorter than 600 ms.
        Thread.sleep(600)
        assertFalse(FastClickGuard.isFastClick())
        Thread.sleep(50)
        assertTrue(FastClickGuard.isFastClick())
        Thread.sleep(600)
        assertFalse(FastClickGuard.isFastClick())
    }

    @Test
    fun storesKeepTheirValues() {
        // Empty because setUp cleared SettingStore's preferences.
        assertTrue(SettingStore.instance.map.isEmpty())
        // The empty password must come back as an empty string, not be dropped.
        SettingStore.instance.map = mapOf("Home" to "secret12", "Cafe" to "")
        assertEquals(mapOf("Home" to "secret12", "Cafe" to ""), SettingStore.instance.map)

        val passwords = PrefsDelegate.prefsOf(WifiPasswordStore.INSTANCE)
        // install does not clear this store, so the test empties it itself.
        passwords.edit().clear().commit()
        WifiPasswordStore.INSTANCE.saveWifiPassword("Home", "secret12")
        WifiPasswordStore.INSTANCE.saveWifiPassword(null, "x")
        WifiPasswordStore.INSTANCE.saveWifiPassword("", "y")
        // Null and empty SSIDs save nothing; a saved key is ssid_ followed by the SSID.
        assertEquals(mapOf("ssid_Home" to "secret12"), passwords.all)

        // The stores keep the first test's Application prefs for the whole JVM, so read them through prefsOf.
        val config = PrefsDelegate.prefsOf(AppConfig.instance)
        // Each read uses the opposite of the expected value as its default, so a setter that wrote
        // nothing would fail.
        AppConfig.instance.agreeProtocol = false
        assertFalse(config.getBoolean("agreeProtocol", true))
        AppConfig.instance.agreeProtocol = true
        assertTrue(config.getBoolean("agreeProtocol", false))
    }
}
