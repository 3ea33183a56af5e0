/*
 * Message listener that ignores every message it is given.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import app.progress.MessageListener

internal object EmptyResultCallback : MessageListener {
    override fun deliver(message: String) = Unit
}
