package app.wifi

/**
 * A system Wi-Fi event: wifi_1 scan results (data: success), wifi_2 Wi-Fi state (data: the
 * WifiManager state), wifi_3 network changed (no data).
 */
class WifiEvent(val type: String, val data: Any?)
