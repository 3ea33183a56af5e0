/*
 * Robolectric tests for the Wi-Fi sharing flow. The share screen lists scanned networks and checks
 * a password before it opens the QR screen. It also asks for location permission again when a
 * network is lost. The QR screen draws a code and saves it, and the scan screen reads a code
 * picked from the gallery and joins its network. Each test drives a real activity through its
 * controller and reads results back through Robolectric shadows: started intents, requested
 * permissions, toasts, popups and the main looper. Scan results, the connected network and stored
 * passwords are set up first through TestDevice and SettingStore.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.os.Environment
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.settings.SettingStore
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ShareQrTest {
    /**
     * A getter, so each read goes to TestDevice.app at that moment rather than to a value captured
     * when the test object is built.
     */
    private val app get() = TestDevice.app
    /**
     * Both storage permissions, paired index by index with granted below, so the two arrays can be
     * passed straight to onRequestPermissionsResult as a granted answer.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val granted = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)

    @Before
    fun setUp() = TestDevice.install()

    @Test
    fun shareListsScannedNetworksAndChecksThePasswordBeforeTheQrCode() {
        TestDevice.allowScanning()
        // Home is WPA2 and Cafe is WEP; the QR intents checked below expect encryption type 2 for
        // Home and 1 for Cafe.
        TestDevice.setScanResults(
            TestDevice.scanResult("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -45),
            TestDevice.scanResult("Cafe", "aa:bb:cc:dd:ee:02", "[WEP][ESS]", -70)
        )
        TestDevice.connect("Home", "aa:bb:cc:dd:ee:01")
        // Stored password for Cafe; the share button later rejects "wrong" for Cafe and accepts
        // only this value.
        SettingStore.instance.map = mutableMapOf("Cafe" to "right")
        val controller = Robolectric.buildActivity(ShareActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_share_wifi_list)
        val ssid = activity.findViewById<TextView>(R.id.share_wifi_ssid)
        val password = activity.findViewById<EditText>(R.id.share_wifi_password)
        val share = activity.findViewById<View>(R.id.tv_share)
        TestDevice.idle(1000)
        // Even with scan results present, the list stays empty until a refresh is asked for.
        assertEquals(0, list.adapter!!.itemCount)

        // A real-time pause before the first click, so the click guard does not swallow it.
        Thread.sleep(600)
        activity.findViewById<View>(R.id.iv_refresh).performClick() // asks the device for a scan
        // Polls until both scanned networks are listed; the connected one, Home, is then the
        // selected network.
        TestDevice.waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("Home", ssid.text.toString())
        // Nothing picked: the connected network is shared; it has no stored password, so any one goes.
        password.setText("anything")
        // The show-password toggle must switch the field to visible plain text, checked by its
        // exact input type flags.
        activity.findViewById<View>(R.id.share_wifi_show_password).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        share.performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so a later null check sees
        // only starts made after this point.
        assertQrStarted(shadowOf(activity).nextStartedActivity, "Home", "anything", 2)

        // Waits out the click guard again and lets the list settle before touching its rows.
        Thread.sleep(600)
        TestDevice.idle(100)
        // Finds the Cafe row by its label among the rows the RecyclerView has laid out; rows that
        // are not laid out are not children.
        val cafe = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.share_wifi_item_des).text == "Cafe" }
        cafe.performClick()
        assertEquals("Cafe", ssid.text.toString())
        password.setText("")
        share.performClick()
        // An empty password is refused with a prompt toast.
        assertEquals(app.getString(R.string.plase_input_password), ShadowToast.getTextOfLatestToast())
        password.setText("wrong")
        share.performClick()
        // A password that differs from the stored one gets the error toast instead.
        assertEquals(app.getString(R.string.error_passord), ShadowToast.getTextOfLatestToast())
        // Neither refused attempt started the QR screen; the Home intent was already taken off the
        // queue at the first check.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        password.setText("right")
        share.performClick()
        assertQrStarted(shadowOf(activity).nextStartedActivity, "Cafe", "right", 1)
        // Ends the screen so the test can check that nothing it scheduled stays on the main
        // looper.
        controller.pause().stop().destroy()
        Thread.sleep(600) // past the click guard, which the re-check also passes through
        TestDevice.idle(30000) // the permission re-check ends with the screen
        // Duration.ZERO means the main looper has no pending task, so nothing the share screen
        // posted outlives it.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    /**
     * Checks that the intent targets QRCodeActivity and carries the ssid, passWord and
     * encryptionType extras; the -1 default makes a missing type fail against any expected value.
     */
    private fun assertQrStarted(intent: Intent, ssid: String, password: String, type: Int) {
        assertEquals(QRCodeActivity::class.java.name, intent.component!!.className)
        assertEquals(ssid, intent.getStringExtra("ssid"))
        assertEquals(password, intent.getStringExtra("passWord"))
        assertEquals(type, intent.getIntExtra("encryptionType", -1))
    }

    @Test
    fun networkChangeMakesShareRecheckItsPermission() {
        val controller = Robolectric.buildActivity(ShareActivity::class.java).setup()
        val activity = controller.get()
        // The permission re-check passes through the click guard, so the test waits past it before
        // firing a callback.
        Thread.sleep(600)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Delivers onLost for network 1 to every callback registered with ConnectivityManager.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        TestDevice.waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3210, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        // Granted, but the location service is off: the re-check says so.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        // A second wait past the guard, so this re-check is not dropped.
        Thread.sleep(600)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        TestDevice.waitFor { ShadowToast.getTextOfLatestToast() == "检查权限" }
        controller.pause().stop().destroy()
    }

    @Test
    fun qrScreenShowsTheCodeAndSavesItOnce() {
        val intent = Intent(app, QRCodeActivity::class.java)
            .putExtra("ssid", "Home").putExtra("passWord", "pw 1").putExtra("encryptionType", 1)
        val controller = Robolectric.buildActivity(QRCodeActivity::class.java, intent).setup()
        val activity = controller.get()
        // Waits for the code image before reading the screen.
        TestDevice.waitFor { activity.findViewById<ImageView>(R.id.qr_code_iv).drawable != null }
        assertEquals("Home", activity.findViewById<TextView>(R.id.tv_qr_wifi_name).text.toString())

        val save = activity.findViewById<View>(R.id.qr_save_tv)
        save.performClick()
        // Saving first asks for storage permission with code 112233 instead of writing.
        assertEquals(112233, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app as android.app.Application).grantPermissions(*storage)
        // Robolectric does not answer the request on its own, so the test grants the permissions
        // and delivers the result by hand.
        activity.onRequestPermissionsResult(112233, storage, granted)
        TestDevice.waitFor { ShadowToast.getTextOfLatestToast() == "保存成功" }
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // single() also checks that the folder holds exactly one file after the first save.
        val saved = pictures.listFiles()!!.single()
        // The saved image decodes to ssid, password and type joined by semicolons, and the space
        // in "pw 1" is kept.
        assertEquals("Home;pw 1;1", decode(saved))

        // A second save must not write again: the folder still holds one file and a different
        // toast is shown.
        save.performClick()
        TestDevice.idle()
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals(1, pictures.listFiles()!!.size)
        controller.pause().stop().destroy()
    }

    /**
     * Reads the PNG with the JVM's ImageIO rather than Android's Bitmap and takes its pixels as
     * row-major ARGB ints. It then decodes with PURE_BARCODE, which tells zxing the image holds
     * only an unrotated code and its margin.
     */
    private fun decode(file: File): String {
        val img = ImageIO.read(file)
        val argb = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, argb)))
        return QRCodeReader().decode(bitmap, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** A gallery that gives no file path, only the content. */
    class CloudGallery : ContentProvider() {
        /**
         * Answers every query with a single row holding only _display_name, so a caller can read a
         * name from the cursor but no file path.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("qr.png")) }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * Writes are not supported: insert returns no URI, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun albumQrConnectsAndStoresThePassword() {
        val wifi = TestDevice.wifiManager
        // A lambda, so each call reads the latest popup window at that moment.
        val popup = { shadowOf(app as android.app.Application).latestPopupWindow }
        // No code, and a code that is not a Wi-Fi one: an error, and the screen closes.
        for (image in listOf(png("blank", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }),
                png("short", QRCodeEncoder.syncEncodeQRCode("MyWifi;secret123", 200)))) {
            // A new scan screen for each image, because a failed pick finishes the screen.
            val controller = Robolectric.buildActivity(QRScanActivity::class.java).setup()
            val activity = controller.get()
            // Permissions are denied first so that the album click has to ask for them.
            shadowOf(app as android.app.Application).denyPermissions(*storage)
            activity.findViewById<View>(R.id.feature_qr_scan_album_tv).performClick()
            assertEquals(3524221, shadowOf(activity).lastRequestedPermission.requestCode)
            shadowOf(app as android.app.Application).grantPermissions(*storage)
            // Delivering the granted result opens the picker by itself, so pick is called with
            // click false.
            activity.onRequestPermissionsResult(3524221, storage, granted)
            pick(activity, Uri.fromFile(image), false)
            // The popup must show and then be gone after 2000 ms of idling, with the screen
            // finishing and an error toast shown.
            TestDevice.waitFor { popup()?.isShowing == true }
            TestDevice.idle(2000)
            assertEquals(false, popup()!!.isShowing)
            assertTrue(activity.isFinishing)
            assertEquals(app.getString(R.string.wifi_error_please_try_again), ShadowToast.getTextOfLatestToast())
            controller.pause().stop().destroy()
        }
        // Neither failure stored a password or configured a network.
        assertTrue(SettingStore.instance.map.isEmpty())
        assertTrue(wifi.configuredNetworks.isEmpty())

        // Storage was granted in the loop and stays granted for the rest of this test, so no
        // permission step comes before this pick.
        val controller = Robolectric.buildActivity(QRScanActivity::class.java).setup()
        val activity = controller.get()
        val good = Uri.parse("content://cloud.gallery/good.png")
        // Registers the provider under the URI's authority, so queries on good get the name-only
        // cursor.
        Robolectric.setupContentProvider(CloudGallery::class.java, "cloud.gallery")
        // Supplies the picture bytes whenever the screen opens that URI through its content
        // resolver.
        shadowOf(activity.contentResolver).registerInputStream(good,
            png("good", QRCodeEncoder.syncEncodeQRCode("MyWifi;secret123;2", 200)).inputStream())
        pick(activity, good)
        // Android keeps SSID and preSharedKey in double quotes, so the expected values here and
        // below are quoted.
        TestDevice.waitFor { wifi.configuredNetworks.any { it.SSID == "\"MyWifi\"" } }
        val config = wifi.configuredNetworks.single()
        assertEquals("\"secret123\"", config.preSharedKey)
        // Marking the config current and updating it stands in for joining the network; the test
        // waits for the stored password only after this.
        config.status = WifiConfiguration.Status.CURRENT
        wifi.updateNetwork(config)
        TestDevice.waitFor { SettingStore.instance.map["MyWifi"] == "secret123" }
        // After success the screen finishes within 2000 ms of idling.
        TestDevice.idle(2000)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    /**
     * Writes the bitmap as name.png in the cache folder, replacing any earlier file with that
     * name; quality 100 has no effect because PNG is lossless.
     */
    private fun png(name: String, bitmap: Bitmap): File {
        val file = File(app.cacheDir, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Optionally clicks the album button, then requires a started GET_CONTENT request for a result
     * and answers it with RESULT_OK and the image URI as data; nextStartedActivityForResult takes
     * the request off the queue.
     */
    private fun pick(activity: Activity, image: Uri, click: Boolean = true) {
        if (click) activity.findViewById<View>(R.id.feature_qr_scan_album_tv).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(request)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
    }
}
