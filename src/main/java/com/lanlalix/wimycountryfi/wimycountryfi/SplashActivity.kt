/*
 * Runs the launch screen. It either waits out a three-second delay before opening MainActivity, or
 * first gets the user's agreement through a presenter view and an agree/refuse dialog. The stored
 * agreeProtocol flag picks the path in onCreate. Agreeing triggers the same delayed message that
 * the already-agreed path sends. showDialog and onPrivacyAgreed implement the SplashView
 * callbacks. onDestroy removes the pending message so the jump cannot fire after the screen is
 * gone.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity
import com.lanlalix.wimycountryfi.view.SplashPresenter
import app.settings.AppConfig
import app.util.ToastUtil

class SplashActivity : BaseActivity(R.layout.activity_splash), SplashPresenter.SplashView {
    /**
     * 同意/拒绝弹窗。
     */
    private lateinit var dialog: Dialog
    // what == 2 时跳转主页
    private val handler = Handler(Handler.Callback { msg ->
        if (msg.what == 2) {
            // Only message 2 is acted on. Both onCreate and onPrivacyAgreed send it with a 3000 ms
            // delay.
            handleTimeout()
        }
        false
    })

    /**
     * Lazy creation builds the presenter on first use, once the activity exists.
     */
    private val presenter: SplashPresenter by lazy { SplashPresenter(this) }

    private fun handleTimeout() {
        goToMain()
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP removes any activities above an existing MainActivity in the task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        // Finishing means Back from the main screen does not return here.
        finish()
    }

    /**
     * 创建弹框控制器
     */
    fun createDialog(
        context: Context,
        activity: Activity,
        view: View
    ): Dialog {
        // 自定义style的dialog
        val dialog = Dialog(context, R.style.Dialog).apply {
            setContentView(view)
            setCanceledOnTouchOutside(false)
            window?.setGravity(Gravity.CENTER)
        }
        val window = dialog.window
        window?.setGravity(Gravity.CENTER)
        // 获得window窗口的属性
        val lp = window?.attributes
        // 设置窗口宽度为占屏幕的0.8
        val windowManager = activity.windowManager
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        // The width is 80% of the display width. For example, 1080 px gives 864 px.
        lp?.width = (0.8 * outMetrics.widthPixels).toInt()
        // 设置窗口特性
        window?.attributes = lp
        return dialog
    }

    /**
     * 显示同意/拒绝弹窗。
     */
    override fun showDialog() {
        // The presenter's view is hidden first so it and the dialog are not shown together.
        if (presenter.isShowing()) {
            presenter.dismiss()
        }
        dialog.show()
    }

    /**
     * 记录已同意，并延迟跳转主页。
     */
    override fun onPrivacyAgreed() {
        if (presenter.isShowing()) {
            presenter.dismiss()
        }

        // Once this flag is set, onCreate skips the presenter and schedules the jump directly.
        AppConfig.instance.agreeProtocol = true
        handler.sendEmptyMessageDelayed(2, 3000L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(resources.getColor(R.color.white))

        val view = View.inflate(this, R.layout.dialog_info, null)
        // The dialog is built on every launch, so showDialog always finds the lateinit field
        // assigned.
        dialog = createDialog(this, this, view).apply {
            setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                    // Returning true for Back consumes the key, so Back cannot close the dialog.
                    // Other keys pass through.
                    return KeyEvent.KEYCODE_BACK == keyCode
                }
            })
        }

        view.findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            dialog.dismiss()
            // Posting queues the call until after the container's current layout pass.
            findViewById<ConstraintLayout>(R.id.splashContainer).post {
                presenter.show(findViewById<ConstraintLayout>(R.id.splashContainer))
            }
        }
        // Refusing only shows a toast and leaves the dialog open.
        view.findViewById<TextView>(R.id.tv_refuse).setOnClickListener(RefuseClickListener)
        if (!AppConfig.instance.agreeProtocol) {
            findViewById<ConstraintLayout>(R.id.splashContainer).post {
                presenter.show(findViewById<ConstraintLayout>(R.id.splashContainer))
            }
        } else {
            handler.sendEmptyMessageDelayed(2, 3000L)
        }

    }

    override fun onDestroy() {
        // Back or a rotation during the wait: the pending jump is dropped with this screen.
        handler.removeMessages(2)
        super.onDestroy()
    }

    object RefuseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            ToastUtil.showToast("我们将无法为您提供服务")
        }
    }

}
