/*
 * Application class that keeps a static instance and a ready flag. onCreate clears the flag,
 * stores the instance and starts a handler loop that checks the stored protocol agreement once per
 * second. Once agreement is found, ready becomes true and init runs. On API 28 and above, a
 * process other than the main one gets its own WebView data directory suffix.
 */
package com.lanlalix.wimycountryfi.base

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.webkit.WebView
import app.settings.AppConfig

/**
 * Application 基类
 */
open class BaseApplication : Application() {
    companion object {
        /**
         * getInstance and isDebug throw until onCreate assigns this lateinit field.
         */
        private lateinit var instance: BaseApplication
        private var ready = false

        fun getInstance(): BaseApplication {
            return instance
        }

        fun isReady(): Boolean {
            return ready
        }

        fun isDebug(): Boolean {
            // Reads the debuggable flag from the manifest-derived ApplicationInfo.
            return instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        }
    }

    /**
     * Message 1 re-posts itself every 1000 ms until the protocol agreement is stored, then
     * calls onReady and stops. Returning false lets normal message handling continue.
     */
    private val handler = Handler(Handler.Callback {
        when(it.what){
            1 ->{
                if (AppConfig.instance.agreeProtocol){
                    onReady()
                }else{
                    it.target.sendEmptyMessageDelayed(1,1000);
                }
            }
        }
        false
    })

    private fun onReady(){
        ready = true
        init()
    }

    private fun init() {

    }

    override fun onCreate() {
        super.onCreate()
        ready = false
        instance = this
        // The first check runs without delay. The Handler takes the main looper because the field
        // is initialised on the main thread.
        handler.sendEmptyMessage(1)

        /**
         * 非主进程时为 WebView 设置独立的数据目录后缀
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName()
            val packageName = packageName
            // WebView does not allow several processes to share one data directory, so each
            // secondary process uses its own name as the suffix.
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }

    }
}
