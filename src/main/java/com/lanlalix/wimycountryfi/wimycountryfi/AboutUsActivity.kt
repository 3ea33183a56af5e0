/*
 * About page opened through start. It shows a fixed version string and closes when its back button
 * is tapped.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity

/**
 * 关于我们
 */
class AboutUsActivity : BaseActivity(R.layout.activity_about_us){
    companion object{
        fun start(context: Context){
            val intent = Intent(context, AboutUsActivity::class.java)
            // NEW_TASK allows start to be called from a non-activity context, such as the
            // Application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /** 点击返回按钮关闭页面 */
    private fun setupBackButton() {
        findViewById<ImageView>(R.id.about_back).setOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come after super.onCreate so that it replaces the white status bar set by
        // BaseActivity.
        setStatusBarColor(resources.getColor(R.color.main_color))
        // The version text is hard-coded, not read from package info.
        findViewById<TextView>(R.id.tv_version_code).text = "版本号1.0"
        setupBackButton()
    }
}
