/*
 * Base class for the app's activities, each of which passes in its own layout id. onCreate marks
 * the window secure and sets a white status bar. onResume registers the activity with Analytics as
 * a WifiEvent observer. onChanged passes only non-null events on to onEventReceived, which
 * subclasses override. The permission helpers either start a system request or run the callback
 * right away.
 */
package com.lanlalix.wimycountryfi.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.wifi.WifiEvent
import app.wifi.analytics.Analytics
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.wimycountryfi.MainActivity

/**
 * Activity 基类
 */
open class BaseActivity(layoutId: Int) : AppCompatActivity(layoutId), Observer<WifiEvent> {
    /**
     * 请求CAMERA权限
     */
    fun requestCameraPermission(context: Context, requestCode: Int, hasPermission: () -> Unit) {
        // The callback runs at once when the permission is already granted or the device is below
        // API 23, where permissions are granted at install. Otherwise the request is started, the
        // answer arrives later in onRequestPermissionsResult under requestCode, and hasPermission
        // is not called here.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
        } else {
            hasPermission()
        }
    }

    /**
     * 请求存储权限
     */
    fun requestStoragePermission(context: Context, requestCode: Int, hasPermission: () -> Unit) {
        // Only the read permission is checked; when it is missing, read and write are requested
        // together under the same requestCode.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                requestCode
            )
        } else {
            hasPermission()
        }
    }

    /**
     * 跳转mainactivity
     */
    fun startMainActivity() {
        val intent1 = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // finished rather than another copy being stacked on top.
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent1)
    }

    /**
     * Null deliveries are dropped, so onEventReceived only ever sees a non-null WifiEvent.
     */
    override fun onChanged(t: WifiEvent?) {
        t?.let { onEventReceived(it) }
    }

    /**
     * 接收事件，子类按需重写
     */
    open fun onEventReceived(wifiEvent: WifiEvent) {
    }

    /**
     * 设置状态栏字体颜色：dark 为 true 时使用黑色字体图标
     */
    fun setStatusBarDarkMode(activity: Activity, dark: Boolean) {
        val decorView = activity.window.decorView
        // The flags are assigned rather than OR-ed, so any system UI flags set earlier are
        // replaced. The light status bar style only takes effect from API 23.
        decorView.systemUiVisibility = if (dark) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0及以上
            val window = window
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to be drawn.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps every subclass window out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // This white color is a default; subclasses call setStatusBarColor again after
        // super.onCreate to replace it.
        setStatusBarColor(resources.getColor(R.color.white))
    }

    override fun onResume() {
        super.onResume()
        // Registration repeats on every resume. This activity is passed for both arguments,
        // including as the Observer whose onChanged receives events.
        Analytics.register(this, this)
    }
}
