/*
 * Shows a web page in a WebView. WebLauncher.open puts the url and title into intent extras.
 * onCreate reads them back, titles the toolbar, configures the WebView and loads the url. Tapping
 * the toolbar closes the screen.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import com.lanlalix.wimycountryfi.view.CustomToolBar

class WebActivity : BaseActivity(R.layout.activity_web) {

    companion object WebLauncher {
        fun open(context: Context, url: String, title: String) {
            try {
                val intent = Intent(context, WebActivity::class.java).apply {
                    putExtra("url", url)
                    putExtra("title", title)
                    // NEW_TASK lets callers start this screen from a non-activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Any exception from starting the activity is caught, so the caller gets no signal
                // of failure.
                context.startActivity(intent)
            } catch (e: Exception) {
                // swallow
            }
        }
    }
    private var url: String?= null

    private var title: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(resources.getColor(R.color.main_color))

        // These keys must match the ones written in open.
        title = intent?.getStringExtra("title")
        url = intent?.getStringExtra("url")

        // The fallback title is used when no "title" extra was passed.
        findViewById<CustomToolBar>(R.id.toolbar).setCustomBarTitle(title?:"关于我们")

        findViewById<CustomToolBar>(R.id.toolbar).setOnClickListener {
            finish()
        }

        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.allowContentAccess = true
            // Pages loaded from file URLs cannot read other files or reach other origins.
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.useWideViewPort = true
        }

        // With no url extra, the WebView stays blank.
        if (url != null) {
            findViewById<WebView>(R.id.webView).loadUrl(url!!)
        }

    }

}
