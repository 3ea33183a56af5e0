package app.wifi.analytics

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.wifi.WifiEvent

/**
 * Event bus for system Wi-Fi events: each event is delivered on the main thread to every
 * registered observer whose owner is resumed; an observer is dropped when its owner is destroyed.
 */
object Analytics {
    private val observers = LinkedHashMap<Observer<WifiEvent>, LifecycleOwner>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(owner: LifecycleOwner, observer: Observer<WifiEvent>) {
        if (observers.put(observer, owner) == null) {
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) observers.remove(observer)
            })
        }
    }

    @JvmStatic
    fun logFlag(type: String, flag: Boolean) = post(WifiEvent(type, flag))

    @JvmStatic
    fun logValue(type: String, value: Int) = post(WifiEvent(type, value))

    @JvmStatic
    fun logEvent(type: String) = post(WifiEvent(type, null))

    private fun post(event: WifiEvent) {
        mainHandler.post {
            observers.filterValues { it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
                .keys.forEach { it.onChanged(event) }
        }
    }
}
