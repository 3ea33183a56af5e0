/*
 * A second settings screen with its own layout and no status bar tint. Its rows open the feedback
 * and about activities and clear the cache. They also load the privacy and user agreement pages in
 * WebActivity from fixed addresses instead of UrlProvider.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.os.Bundle
import android.widget.LinearLayout
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import wifi.check.core.util.CacheCleaner
import app.util.ToastUtil

class SettingActivity : BaseActivity(R.layout.activity_setting) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initClickListeners()
    }

    private fun initClickListeners() {
        findViewById<LinearLayout>(R.id.setting_feedback).setOnClickListener {
            FeedUsActivity.start(this)
        }
        findViewById<LinearLayout>(R.id.setting_clear_cache).setOnClickListener { view ->
            CacheCleaner.clean(this)
            // The success toast and the redraw are posted through the clicked view to run a fixed
            // 2000 ms after CacheCleaner.clean returns.
            view.postDelayed({
                ToastUtil.showToast("清理成功")
                refresh()
            }, 2000)
        }
        findViewById<LinearLayout>(R.id.setting_privacy).setOnClickListener {
            WebActivity.open(this, "https://pages.example/app/raw/master/private", "隐私说明")
        }
        findViewById<LinearLayout>(R.id.setting_user_agreement).setOnClickListener {
            WebActivity.open(this, "https://pages.example/app/raw/master/user", "用户协议")
        }
        findViewById<LinearLayout>(R.id.setting_about).setOnClickListener {
            AboutUsActivity.start(this)
        }

    }

    /** Redraws the screen after the cache was cleared. */
    private fun refresh() {
        // Only marks the root view for redraw. No data is reloaded.
        window.decorView.invalidate()
    }
}
