/*
 * Settings screen that tints the status bar and links each row to a destination. The back arrow
 * finishes the activity, and the feedback and about rows open their activities. The privacy and
 * user agreement rows open WebActivity with a URL from UrlProvider and a fixed Chinese title.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import com.lanlalix.wimycountryfi.wimycountryfi.config.UrlProvider

class SettingAct : BaseActivity(R.layout.fragment_setting) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        initClickListeners()
    }

    private fun initClickListeners() {
        findViewById<ImageView>(R.id.back_button).setOnClickListener{ finish() }

        findViewById<LinearLayout>(R.id.feedback_layout).setOnClickListener {
            FeedUsActivity.start(this)
        }
        findViewById<LinearLayout>(R.id.privacy_layout).setOnClickListener {
            // UrlProvider is asked again on each click, so the address is read when the row is
            // tapped.
            WebActivity.open(this, UrlProvider.privacyUrl(), "隐私说明")
        }
        findViewById<LinearLayout>(R.id.user_agreement_layout).setOnClickListener {
            WebActivity.open(this, UrlProvider.userAgreementUrl(), "用户协议")
        }
        findViewById<LinearLayout>(R.id.about_layout).setOnClickListener {
            AboutUsActivity.start(this)
        }

    }

}
