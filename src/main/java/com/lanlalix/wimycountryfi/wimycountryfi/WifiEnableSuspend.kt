/*
 * Suspending wrapper that asks WifiHelper to turn Wi-Fi on and returns its result.
 */
package com.lanlalix.wimycountryfi.wimycountryfi

import app.wifi.WifiHelper

internal suspend fun wifiEnableSuspend() = WifiHelper.setWifiEnabled(true)
