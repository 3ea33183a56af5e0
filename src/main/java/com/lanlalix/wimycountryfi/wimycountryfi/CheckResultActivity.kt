/*
 * Result screen whose image and text both open OtherActivity when tapped. The static start method
 * launches it from any context.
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
 * 监测结果
 */
class CheckResultActivity : BaseActivity(R.layout.activity_check_result){
    private fun startOtherActivity(){
        val intent = Intent(this, OtherActivity::class.java)
        // With CLEAR_TOP, if OtherActivity is already in the task, the screens above it, including
        // this one, are closed instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Follows super.onCreate so the main color replaces the white status bar set by
        // BaseActivity.
        setStatusBarColor(resources.getColor(R.color.main_color))
        findViewById<ImageView>(R.id.check_result_image).setOnClickListener {
            startOtherActivity()
        }
        findViewById<TextView>(R.id.check_result_text).setOnClickListener {
            startOtherActivity()
        }
    }

    companion object{
        fun start(context: Context){
            val intent = Intent(context, CheckResultActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
