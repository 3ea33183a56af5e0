/*
 * Robolectric tests for the launch screen. On a fresh install it needs explicit agreement, with a
 * dialog when the user declines, and only then opens MainActivity after a 3000 ms wait. Once
 * agreed, later launches go straight to that wait. The tests also check that a recreated screen
 * opens the main screen once and that Back during the wait opens nothing.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import android.os.Looper
import android.view.View
import app.settings.AppConfig
import app.settings.PrefsDelegate
import com.lanlalix.wimycountryfi.base.BaseApplication
import com.lanlalix.wimycountryfi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Runs the main looper forward by ms; with 0 it runs only the tasks that are due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun freshInstall() {
        // Clears AppConfig's stored preferences before every test, so each one starts as a fresh
        // install; commit writes them at once.
        PrefsDelegate.prefsOf(AppConfig.instance).edit().clear().commit()
    }

    @Test
    fun firstLaunchAsksForAgreementThenOpensMain() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.privacy_decline).performClick()
        // Declining removes the agree button and opens a dialog.
        assertNull(activity.findViewById(R.id.privacy_agree))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_refuse).performClick()
        assertEquals("我们将无法为您提供服务", ShadowToast.getTextOfLatestToast())
        // Refusing in the dialog only shows a toast; the dialog stays open and nothing is agreed.
        assertTrue(dialog.isShowing)
        assertFalse(AppConfig.instance.agreeProtocol)

        dialog.findViewById<View>(R.id.tv_agree).performClick()
        idle()
        // Agreeing in the dialog brings back the agree button but does not yet make the
        // application ready.
        assertFalse(BaseApplication.isReady())
        activity.findViewById<View>(R.id.privacy_agree).performClick()
        assertTrue(AppConfig.instance.agreeProtocol)
        // The main screen starts only after the wait, not on the click.
        assertNull(shadowOf(activity).nextStartedActivity)
        idle(3000)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(BaseApplication.isReady())
    }

    @Test
    fun laterLaunchGoesStraightToMain() {
        AppConfig.instance.agreeProtocol = true
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        assertNull(activity.findViewById(R.id.privacy_agree))
        idle(3000)
        assertNotNull(shadowOf(activity).nextStartedActivity)

        // A rotation during the wait opens the main screen once; Back opens it not at all.
        Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()
        idle(3000)
        assertNotNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(activity).nextStartedActivity)
        Robolectric.buildActivity(SplashActivity::class.java).setup().apply { get().onBackPressed() }.pause().stop().destroy()
        idle(3000)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
