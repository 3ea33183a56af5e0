package com.lanlalix.wimycountryfi.view

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.lanlalix.wimycountryfi.R

/**
 * Small "please wait" popup shown in the middle of a screen while work runs.
 */
class HintPopup(activity: Activity) {
    private val popup = PopupWindow(
        View.inflate(activity, R.layout.popup_hint, null),
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )

    val isShowing: Boolean get() = popup.isShowing

    fun show(container: View) = popup.showAtLocation(container, Gravity.CENTER, 0, 0)

    fun dismiss() = popup.dismiss()
}
