/*
 * WifiDialogHelper shows a popup that asks for a Wi-Fi password and dims the activity window while
 * it is open. showConnectDialog dims the window through setWindowAlpha before it shows the popup.
 * The dismiss listener restores full opacity. A non-empty password goes to the caller's connect
 * callback, and then the popup closes.
 */
package app.wifi.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Toast
import app.wifi.model.WifiBean
import com.lanlalix.wimycountryfi.R
import app.ui.view.DialogConnectWifiBinding

object WifiDialogHelper {
    fun setWindowAlpha(activity: Activity, alpha: Float) {
        // An alpha outside 0..1 is ignored and leaves the window unchanged.
        if (alpha < 0 || alpha > 1) {
            return
        }
        val lp = activity.window.attributes
        lp.alpha = alpha
        // Full opacity removes the dim flag, and any other alpha adds it.
        if (alpha == 1f) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // The attributes are assigned back so the window applies the changed alpha.
        activity.window.attributes = lp
    }

    @SuppressLint("SetTextI18n")
    fun showConnectDialog(activity: Activity, rootView: ViewGroup, wiFiBean: WifiBean,
                          connect: (WifiBean, String) -> Unit) {
        // The layout is inflated against rootView for its layout params but is not attached,
        // because the PopupWindow hosts it.
        val binding = DialogConnectWifiBinding.inflate(activity.layoutInflater, rootView, false)
        // The final true makes the popup focusable, so the password field can take keyboard input.
        val window = PopupWindow(
            binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        window.isOutsideTouchable = true
        // A background drawable is set so taps outside the popup can dismiss it.
        window.setBackgroundDrawable(ColorDrawable(0x0))
        window.setOnDismissListener {
            // The alpha is restored only while the activity is not finishing.
            if (!activity.isFinishing) {
                setWindowAlpha(activity, 1f)
            }
        }
        // A null or empty SSID is shown as a fixed placeholder text.
        val ssid = if (wiFiBean.ssid.isNullOrEmpty()) "<空>" else wiFiBean.ssid
        binding.ssidText.text = activity.getString(R.string.link) + " " + ssid
        val password = binding.passwordEdit
        binding.showPasswordIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps do nothing while the field is empty.
                if (password.text.isNotEmpty()) {
                    // 0x91 is TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. Each tap
                    // switches between visible and masked text and swaps the icon to match.
                    if (password.inputType == 0x00000091) {
                        (v as ImageView).setImageResource(R.drawable.see)
                        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    } else {
                        password.inputType = 0x00000091
                        (v as ImageView).setImageResource(R.drawable.unsee)
                    }
                    try {
                        // This puts the cursor back at the end after the input type change. Any
                        // exception here is swallowed.
                        password.setSelection(password.text.length)
                    } catch (e: Exception) {
                    }
                    password.invalidate()
                }
            }
        })
        binding.connectTv.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // An empty password shows a toast and keeps the popup open.
                    if (password.text.isEmpty()) {
                        Toast.makeText(activity, R.string.plase_input_password, Toast.LENGTH_SHORT).show()
                    } else {
                        // The callback runs before the dismiss, with the same bean that was passed
                        // in.
                        connect(wiFiBean, password.text.toString())
                        window.dismiss()
                    }
                }
            })
        binding.disconnectTv.setOnClickListener {
            window.dismiss()
        }
        // The window is dimmed before the popup appears, and the dismiss listener undoes it.
        setWindowAlpha(activity, .5f)
        window.showAtLocation(rootView, Gravity.CENTER, 0, 0)
    }
}
