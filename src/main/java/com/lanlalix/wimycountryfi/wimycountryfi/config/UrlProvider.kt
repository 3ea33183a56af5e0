package com.lanlalix.wimycountryfi.wimycountryfi.config

/**
 * Addresses of the privacy statement and the user agreement.
 */
object UrlProvider {
    fun privacyUrl() = "https://pages.example/app/raw/master/private"

    fun userAgreementUrl() = "https://pages.example/app/raw/master/user"
}
