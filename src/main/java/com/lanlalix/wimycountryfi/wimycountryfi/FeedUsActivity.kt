/*
 * Feedback page. The submit button's background tracks whether the text field is empty. Submitting
 * non-empty text shows a progress bar; two seconds later the bar is hidden, a success toast
 * appears and MainActivity is brought back. In the code shown, the text itself is not sent
 * anywhere.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util.ToastUtil
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity

/**
 * 意见反馈
 */
class FeedUsActivity : BaseActivity(R.layout.activity_feed_us){
    private fun submitFeedback() {
        val input = findViewById<EditText>(R.id.feedback_content).text
        // Empty text only shows a toast and returns. Whitespace-only text such as "  " passes this
        // check.
        if (input.isNullOrEmpty()) {
            ToastUtil.showToast("请填写反馈信息")
            return
        }
        val loading = findViewById<ProgressBar>(R.id.feedback_progress_bar)
        loading.visibility = View.VISIBLE
        // The block is posted on the progress bar, so it runs on the main thread after 2000 ms.
        // Nothing here removes it if the page closes first, and each tap posts another one.
        loading.postDelayed({
            findViewById<ProgressBar>(R.id.feedback_progress_bar).visibility = View.GONE
            ToastUtil.showToast("反馈成功")
            // startMainActivity uses CLEAR_TOP, so this page is finished when MainActivity sits
            // below it in the task.
            startMainActivity()
        }, 2000)
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.feedback_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.feedback_submit).setOnClickListener { submitFeedback() }
        findViewById<EditText>(R.id.feedback_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // After each edit the field is read again: non-empty text gives btn_tijiao_p and empty
            // text gives btn_tijiao_dis. The button stays clickable in both cases.
            override fun afterTextChanged(s: Editable?) {
                val btn = findViewById<TextView>(R.id.feedback_submit)
                btn.setBackgroundResource(
                    if (findViewById<EditText>(R.id.feedback_content).text.isNotEmpty()) R.drawable.btn_tijiao_p else R.drawable.btn_tijiao_dis
                )
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        initListeners()
    }

    companion object{
        fun start(context: Context){
            val intent = Intent(context, FeedUsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
