package kotlinx.android.synthetic.main.activity_wifi_opt

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lanlalix.wimycountryfi.R

/**
 * The views of activity_wifi_opt by their ids, looked up on the activity, in place of the
 * synthetic properties that current Kotlin compilers no longer generate.
 */
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.title_tx: TextView get() = findViewById(R.id.title_tx)
val Activity.tv_wifi_check_title: TextView get() = findViewById(R.id.tv_wifi_check_title)
val Activity.btn_restart: TextView get() = findViewById(R.id.btn_restart)
val Activity.recycler_check_status: RecyclerView get() = findViewById(R.id.recycler_check_status)
val Activity.recycler_wifi_check: RecyclerView get() = findViewById(R.id.recycler_wifi_check)
val Activity.iv_anim_bg: ImageView get() = findViewById(R.id.iv_anim_bg)
val Activity.lottie_cup: LottieAnimationView get() = findViewById(R.id.lottie_cup)
