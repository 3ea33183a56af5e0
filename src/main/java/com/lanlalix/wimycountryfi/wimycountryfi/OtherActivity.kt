/*
 * Shows a tools menu: the back arrow closes the screen, and two panels open the network-speed test
 * and the security check.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.base.BaseActivity

class OtherActivity : BaseActivity(R.layout.activity_other) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(resources.getColor(R.color.main_color))
        bindClickListeners()
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_other_back).setOnClickListener { this.finish() }
        findViewById<ConstraintLayout>(R.id.cl_net_check).setOnClickListener {
            val intent = Intent(this, NetCheckActivity::class.java)
            // With CLEAR_TOP, an existing instance of the target in the task is brought to the
            // front and the screens above it are closed, rather than stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        findViewById<ConstraintLayout>(R.id.cl_security_check).setOnClickListener {
            val intent = Intent(this, SecurityCheckActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }
}
