/*
 * Checks that DelayedMessages delivers a scheduled message to its handler, that a cancel removes
 * only the message with the same handler and what, and that no Timer- thread is left behind.
 */
package app.progress

import android.os.Handler
import android.os.Looper
import com.lanlalix.wimycountryfi.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class DelayedMessagesTest {
    @Test
    fun scheduledMessageArrivesAndCancelStopsOnlyItsOwn() {
        fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()
        // Timer threads that were already running are excluded from the final check.
        val threads = timerThreads()
        val received = Collections.synchronizedList(ArrayList<String>())
        val a = Handler(Looper.getMainLooper()) { received.add("a${it.what}"); true }
        val b = Handler(Looper.getMainLooper()) { received.add("b${it.what}"); true }
        DelayedMessages.scheduleMessage(a, 7, 100)
        DelayedMessages.scheduleMessage(a, 8, 300)
        DelayedMessages.scheduleMessage(b, 8, 300)
        // Only a's message 8 goes; b's message 8, with the same what and delay, must still arrive.
        DelayedMessages.cancelMessage(a, 8)
        TestDevice.waitFor { received.size >= 2 }
        // Waits past the 300 ms delay, so a cancelled a8 would have shown up by now.
        Thread.sleep(400)
        TestDevice.idle(100)
        assertEquals(listOf("a7", "b8"), received.toList())
        assertEquals(emptySet<Thread>(), timerThreads() - threads) // a fired or cancelled timer leaves no thread
    }
}
