/*
 * Receives the speed tester's text messages and discards each one.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import app.progress.MessageListener

object SilentSpeedCallback : MessageListener {
    override fun deliver(message: String) = Unit
}
