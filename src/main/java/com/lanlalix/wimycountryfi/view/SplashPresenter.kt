package com.lanlalix.wimycountryfi.view

import android.view.View
import android.view.ViewGroup
import com.lanlalix.wimycountryfi.R

/**
 * Privacy consent layer over the splash screen: agreeing goes on through onPrivacyAgreed,
 * declining hands over to the view's dialog through showDialog.
 */
class SplashPresenter(private val view: SplashView) {
    interface SplashView {
        fun showDialog()
        fun onPrivacyAgreed()
    }

    private var layer: View? = null

    fun show(container: ViewGroup) {
        if (layer != null) return
        layer = View.inflate(container.context, R.layout.layout_privacy, null).apply {
            findViewById<View>(R.id.privacy_agree).setOnClickListener { view.onPrivacyAgreed() }
            findViewById<View>(R.id.privacy_decline).setOnClickListener { view.showDialog() }
        }
        container.addView(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun isShowing() = layer != null

    fun dismiss() {
        layer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        layer = null
    }
}
