package com.lanlalix.wimycountryfi.wimycountryfi

import lib.speed.core.SpeedLogger

/**
 * Logger passed to the speed tester that discards every message.
 */
object SilentSpeedCallback : SpeedLogger {
    override fun log(message: String?) = Unit
}
