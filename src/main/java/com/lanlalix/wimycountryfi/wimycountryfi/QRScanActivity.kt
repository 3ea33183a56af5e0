/*
 * Scans a Wi-Fi QR code with the camera or from a picked image and tries to join the network it
 * describes. ZXingView reports results through the Delegate callbacks. onScanQRCodeSuccess splits
 * "ssid;password;encryptionType", connects through WifiHelper and, on success, stores the password
 * in SettingStore's map under the ssid. Picking an image needs storage permission (request code
 * 3524221), and the chosen URI is turned into a file path, with a cache copy as fallback. The
 * camera runs between onStart and onStop, and once a result is handled, setScanning(false) closes
 * the hint popup and finishes the activity two seconds later.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.annotation.TargetApi
import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import com.lanlalix.wimycountryfi.view.HintPopup
import app.settings.SettingStore
import app.util.ToastUtil
import app.wifi.WifiHelper
import app.wifi.model.WifiBean
import java.io.File

class QRScanActivity : BaseActivity(R.layout.activity_qrscan), QRCodeView.Delegate {
    /**
     * Lazy, so the popup is built only when the first result arrives; only setScanning shows or
     * dismisses it.
     */
    private val scanDialog by lazy { HintPopup(this) }

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                // A null uri, as when the picker is cancelled, skips decoding entirely.
                var localPicturePath = resolveImagePath(it)
                if (localPicturePath.isNullOrEmpty()) {
                    // If the content URI can't be resolved to a file path, its content is copied to
                    // a cache file, and that file is decoded instead; unreadable content finds no
                    // code.
                    localPicturePath = try {
                        // The file name is fixed, so each pick overwrites the previous copy.
                        File(cacheDir, "picked_image").also { file ->
                            contentResolver.openInputStream(it)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                        }.path
                    } catch (e: Exception) {
                        null
                    }
                }
                Log.d("test", "registerForActivityResult-imagePath: $localPicturePath")
                findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).decodeQRCode(localPicturePath)
            }
        }

    override fun onScanQRCodeOpenCameraError() {
        ToastUtil.showToast("相机出错，请检查权限和设备是否支持")
    }

    /**
     * Returns the DATA column of the first row, or null when the cursor is null or empty or has no
     * such column. The cursor is closed in every case.
     */
    private fun queryDataColumn(uri: Uri, selection: String?): String? {
        var imagePath: String? = null
        val cursor: Cursor? = contentResolver.query(uri, null, selection, null, null)

        cursor?.use {
            val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column >= 0 && it.moveToFirst()) {
                imagePath = it.getString(column)
            }
        }

        return imagePath
    }

    /**
     * Turns a picked image URI into a file path. Media documents are looked up by id in the images
     * table, downloads documents by numeric id in public downloads, other content URIs through
     * their own DATA column, and file URIs by their path. A null URI, or a document from any other
     * provider, gives null.
     */
    @TargetApi(19)
    private fun resolveImagePath(uri: Uri?): String? {
        var imagePath: String? = null

        uri?.let { imageUri ->
            if (DocumentsContract.isDocumentUri(this, imageUri)) {
                val documentId = DocumentsContract.getDocumentId(imageUri)
                when (imageUri.authority) {
                    "com.android.providers.media.documents" -> {
                        // For example, document id "image:42" splits into "image" and "42", so the
                        // selection becomes "_id=42".
                        val split = documentId.split(":".toRegex()).toTypedArray()
                        val selection = "_id=${split[1]}"
                        imagePath = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
                    }
                    "com.android.providers.downloads.documents" -> {
                        val contentUri = Uri.parse("content://downloads/public_downloads")
                        val newUri = ContentUris.withAppendedId(contentUri, documentId.toLong())
                        imagePath = queryDataColumn(newUri, null)
                    }
                }
            } else if ("content".equals(imageUri.scheme, ignoreCase = true)) {
                imagePath = queryDataColumn(imageUri, null)
            } else if ("file".equals(imageUri.scheme, ignoreCase = true)) {
                imagePath = imageUri.path
            }
        }
        return imagePath
    }

    /**
     * Left empty: brightness changes are ignored, and the flashlight changes only through its
     * button.
     */
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
    }

    override fun onScanQRCodeSuccess(result: String?) {
        // The popup stays up while the result is checked and the connection is attempted.
        setScanning(true)

        Log.d("test","onScanQRCodeSuccess-result: $result")

        // Expected content: ssid;password;encryptionType
        val codeResult = result?.split(";")
        // No code, fewer than three fields or a non-numeric type is not a Wi-Fi code.
        val encryptionType = codeResult?.getOrNull(2)?.toIntOrNull()
        // "Home;abc123;2" gives the fields Home, abc123 and 2, so the type is 2. "Home;abc123" has
        // no third field, so getOrNull yields null and the error branch runs.
        if (codeResult == null || encryptionType == null) {
            ToastUtil.showToast(getString(R.string.wifi_error_please_try_again))
            setScanning(false)
        } else {
            Log.d("test","onScanQRCodeSuccess-codeResult: $codeResult")

            // Only the ssid and the type go into the bean; the password is passed to connectWifi
            // separately.
            val wifiBean = WifiBean(
                codeResult[0],
                encryptionType = encryptionType
            )

            WifiHelper.connectWifi(wifiBean, codeResult[1]) { success: Boolean ->
                if (success) {
                    // The whole map is read, changed and assigned back, so an earlier password
                    // stored for the same ssid is replaced.
                    val map = SettingStore.instance.map
                    map[codeResult[0]] = codeResult[1]
                    SettingStore.instance.map = map
                } else {
                    ToastUtil.showToast(getString(R.string.wifi_error_please_try_again))
                }
                // Called on both outcomes, so the activity closes whether or not the connection
                // succeeded.
                setScanning(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        // The delegate is set here, before onStart starts the camera, so scan results reach this
        // activity.
        findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).setDelegate(this)

        setupListeners()
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.feature_qr_scan_back_iv).setOnClickListener { finish() }

        findViewById<TextView>(R.id.feature_qr_scan_album_tv).setOnClickListener {
            // The code 3524221 must match the check in onRequestPermissionsResult, which opens the
            // picker after a grant.
            requestStoragePermission(this, 3524221) {
                openImagePicker()
            }
        }

        findViewById<ImageView>(R.id.feature_qr_scan_flashlight_iv).setOnClickListener {
            // Any tag other than "close", including no tag at all, counts as lit, so the else
            // branch turns the light off.
            if (findViewById<ImageView>(R.id.feature_qr_scan_flashlight_iv).tag == "close") {
                findViewById<ImageView>(R.id.feature_qr_scan_flashlight_iv).tag = "open"
                findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).openFlashlight()
                findViewById<ImageView>(R.id.feature_qr_scan_flashlight_iv).setImageResource(R.drawable.light_open)
            } else {
                findViewById<ImageView>(R.id.feature_qr_scan_flashlight_iv).tag = "close"
                findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).closeFlashlight()
                findViewById<ImageView>(R.id.feature_qr_scan_flashlight_iv).setImageResource(R.drawable.light_close)
            }
        }
    }

    private fun openImagePicker() {
        pickImageLauncher.launch("image/*")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 3524221) {
            openImagePicker()
        }
    }

    override fun onStart() {
        super.onStart()
        // The camera opens first, then recognition starts with the scan frame drawn; this repeats
        // on every return to the foreground.
        findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).startCamera()
        findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).startSpotAndShowRect()
    }

    override fun onStop() {
        super.onStop()
        // The camera is released whenever the activity is not visible, and onStart reopens it.
        findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<ZXingView>(R.id.feature_qr_scan_zxing_view).onDestroy()
    }

    private fun setScanning(start: Boolean) {
        if (start) {
            // The guard keeps the popup from showing twice. Posting to the container delays the
            // show until the view has been laid out.
            if (!scanDialog.isShowing) {
                findViewById<ConstraintLayout>(R.id.scan_container).post {
                    scanDialog.show(findViewById<ConstraintLayout>(R.id.scan_container))
                }
            }
        } else {
            // The two-second delay keeps the popup visible before it is dismissed and the activity
            // finishes.
            findViewById<ConstraintLayout>(R.id.scan_container).postDelayed({
                scanDialog.dismiss()
                finish()
            }, 2000)
        }
    }
}
