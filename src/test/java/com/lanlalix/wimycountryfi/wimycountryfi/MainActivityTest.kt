package com.lanlalix.wimycountryfi.wimycountryfi

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = TestDevice.install()

    @Test
    fun listsScannedNetworksAndShowsTheConnectedOne() {
        TestDevice.allowScanning()
        TestDevice.setScanResults(
            TestDevice.scanResult("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -45),
            TestDevice.scanResult("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -70)
        )
        TestDevice.connect("Home", "aa:bb:cc:dd:ee:01")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_home_wifi_list)
        TestDevice.waitFor { list.adapter!!.itemCount == 2 }
        val info1 = activity.findViewById<TextView>(R.id.info_1_tx).text.toString()
        val info2 = activity.findViewById<TextView>(R.id.info_2_tx).text.toString()
        println(info1); println(info2)
        assertTrue(info1.contains("192.168.1.23"))
    }
}
