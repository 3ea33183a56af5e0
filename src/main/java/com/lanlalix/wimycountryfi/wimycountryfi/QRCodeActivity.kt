/*
 * Shows a QR code built from Wi-Fi details passed in the launching intent and lets the user save
 * it to the photo album. Launcher.start packs the ssid, password and encryption type into extras,
 * and the lazy properties read them back. onCreate runs generateQRCode, which encodes
 * "ssid;password;type" off the main thread and keeps the bitmap in qrBitmap. Saving needs storage
 * permission under request code 112233, and isSaved blocks repeat saves until the activity is
 * paused.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import com.bumptech.glide.Glide
import common.app.core.util.AlbumSaver
import app.util.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QRCodeActivity : BaseActivity(R.layout.activity_qrcode) {

    /**
     * Set only after a successful encode; saveQrToAlbum stops with a toast while it is still null.
     */
    private var qrBitmap: Bitmap? = null
    /**
     * Becomes true when a save finishes and is reset in onPause, so leaving and returning allows
     * another save.
     */
    private var isSaved = false

    private val wifiName : String? by lazy {  intent.getStringExtra("ssid") }
    private val wifiPassword : String?  by lazy {  intent.getStringExtra("passWord") }
    /**
     * Defaults to 2 when the extra is missing, the same value start writes for a null type.
     */
    private val encryptionType : Int  by lazy {  intent.getIntExtra("encryptionType",2) }

    companion object Launcher {
        fun start(context: Context, ssid: String, password: String, encryptionType: Int?) {

            Intent(context, QRCodeActivity::class.java).run {

                // NEW_TASK lets start be called with a context that is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                putExtra("ssid", ssid)

                putExtra("passWord", password)

                putExtra("encryptionType", encryptionType ?: 2)

                context.startActivity(this)
            }
        }
    }

    private fun onSaveClick() {
        if (isSaved) {
            ToastUtil.showToast("已保存")
        } else {
            saveQrToAlbum()
        }
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.qr_back_iv).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.qr_save_tv).setOnClickListener {
            // The request code 112233 must match the check in onRequestPermissionsResult, which
            // calls onSaveClick after a grant.
            requestStoragePermission(this, 112233) { onSaveClick() }
        }
    }

    private fun generateQRCode() {
        lifecycleScope.launch {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
            // Only the encoding runs on the IO dispatcher; lifecycleScope resumes on the main
            // thread, so the view updates after withContext run on the UI thread.
            val bitmap = withContext(Dispatchers.IO) {
                // QR content: ssid;password;encryptionType
                val text = "$wifiName;$wifiPassword;${encryptionType}"
                // Any encoder exception becomes null, which leads to the failure toast below.
                try { QRCodeEncoder.syncEncodeQRCode(text, 40) } catch (e: Exception) { null }
            }
            if (bitmap != null) {
                Glide.with(this@QRCodeActivity).load(bitmap).into(findViewById<ImageView>(R.id.qr_code_iv))
                qrBitmap = bitmap
                val textView = findViewById<TextView>(R.id.tv_qr_wifi_name)
                textView.text = wifiName
            } else {
                ToastUtil.showToast("生成失败")
            }
            // Reached on both branches, so the spinner never stays visible after generation.
            progressBar.visibility = View.GONE
        }
    }


    private fun saveQrToAlbum() {
        if (qrBitmap == null) {
            ToastUtil.showToast("请先生成二维码")
            return
        }
        lifecycleScope.launch {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
            // The toast and isSaved below run only after this call returns.
            withContext(Dispatchers.IO) { AlbumSaver.saveToAlbum(this@QRCodeActivity, qrBitmap) }
            ToastUtil.showToast("保存成功")
            isSaved = true
            progressBar.visibility = View.GONE
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        generateQRCode()
        setupListeners()
    }

    override fun onPause() {
        super.onPause()
        isSaved = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result and this activity's own request code are checked.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 112233) {
            onSaveClick()
        }
    }
}
