/*
 * Robolectric tests cover the settings, feedback, about and web-page screens. Each test builds one
 * activity, taps its views and checks the started intents, toasts and finishing state through
 * Robolectric shadows. idle from TestDevice advances the main looper clock, so the callbacks
 * delayed by 2000 ms are checked just before and just after they fire.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.lanlalix.wimycountryfi.R
import com.lanlalix.wimycountryfi.TestDevice
import com.lanlalix.wimycountryfi.TestDevice.idle
import com.lanlalix.wimycountryfi.wimycountryfi.config.UrlProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @Before
    fun setUp() = TestDevice.install()

    /** Taps [id] and checks that [screen] was started, with the web page's url and title when given. */
    private fun assertOpens(activity: Activity, id: Int, screen: Class<*>, url: String? = null, title: String? = null) {
        activity.findViewById<View>(id).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        if (url != null) {
            assertEquals(url, intent.getStringExtra("url"))
            assertEquals(title, intent.getStringExtra("title"))
        }
    }

    @Test
    fun settingActivityRowsOpenScreensAndClearCache() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertOpens(activity, R.id.setting_feedback, FeedUsActivity::class.java)
        assertOpens(activity, R.id.setting_privacy, WebActivity::class.java, UrlProvider.privacyUrl(), "隐私说明")
        assertOpens(activity, R.id.setting_user_agreement, WebActivity::class.java, UrlProvider.userAgreementUrl(), "用户协议")
        assertOpens(activity, R.id.setting_about, AboutUsActivity::class.java)

        // A nested directory checks that clearing removes subdirectories as well as top-level
        // files.
        File(activity.cacheDir, "img.tmp").writeText("x")
        File(activity.cacheDir, "sub").mkdirs()
        File(activity.cacheDir, "sub/deep.tmp").writeText("y")
        activity.findViewById<View>(R.id.setting_clear_cache).performClick()
        // The files are gone at once, but the success toast is delayed: none after 1900 ms, then
        // shown after 2000 ms.
        assertEquals(0, activity.cacheDir.listFiles()!!.size)
        idle(1900)
        assertNull(ShadowToast.getTextOfLatestToast())
        idle(100)
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingActRowsOpenScreensAndBackFinishes() {
        val activity = Robolectric.buildActivity(SettingAct::class.java).setup().get()
        assertOpens(activity, R.id.feedback_layout, FeedUsActivity::class.java)
        assertOpens(activity, R.id.privacy_layout, WebActivity::class.java, UrlProvider.privacyUrl(), "隐私说明")
        assertOpens(activity, R.id.user_agreement_layout, WebActivity::class.java, UrlProvider.userAgreementUrl(), "用户协议")
        assertOpens(activity, R.id.about_layout, AboutUsActivity::class.java)
        activity.findViewById<View>(R.id.back_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun feedbackRefusesEmptyTextThenReportsSuccessAndOpensMain() {
        val activity = Robolectric.buildActivity(FeedUsActivity::class.java).setup().get()
        val submit = activity.findViewById<View>(R.id.feedback_submit)
        val progress = activity.findViewById<View>(R.id.feedback_progress_bar)
        // Empty text only raises a toast, without showing the progress bar.
        submit.performClick()
        assertEquals("请填写反馈信息", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)

        activity.findViewById<EditText>(R.id.feedback_content).setText("连接很快")
        submit.performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        // Submitting shows progress for 2000 ms. Only then do the success toast, the hidden bar
        // and the start of MainActivity appear together.
        idle(1900)
        assertNull(shadowOf(activity).nextStartedActivity)
        idle(100)
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutShowsVersionAndBackFinishes() {
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("版本号1.0", activity.findViewById<TextView>(R.id.tv_version_code).text.toString())
        activity.findViewById<View>(R.id.about_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webPageOpenedFromAppShowsTitleLoadsUrlAndToolbarCloses() {
        val url = "https://pages.example/help"
        // Called with the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK to start
        // an activity outside one.
        WebActivity.open(TestDevice.app, url, "帮助")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Built from the intent that open() produced, so the title and url come from its extras.
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val toolbar = activity.findViewById<View>(R.id.toolbar)
        assertEquals("帮助", toolbar.findViewById<TextView>(R.id.custom_bar_title).text.toString())
        // The toolbar shows the given title on the app's main color.
        assertEquals(activity.getColor(R.color.main_color), (toolbar.background as ColorDrawable).color)
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // A tap anywhere on the toolbar finishes the page.
        toolbar.performClick()
        assertTrue(activity.isFinishing)
    }
}
