/*
 * WifiBean holds one scanned Wi-Fi network's fields and can travel in a Parcel. Code that uses it
 * calls initIds() to derive the normalized mId, the mUniqueId and the validity flag. It orders
 * beans with the connect value first and the signal level second. writeToParcel and CREATOR must
 * keep the same field order, because the Parcel stores values with no names.
 */
package app.wifi.model

import android.net.wifi.WifiConfiguration
import android.os.Parcel
import android.os.Parcelable
import app.wifi.NetworkUtils
import java.util.Locale

class WifiBean(
    ssid: String? = null,
    bssid: String? = null,
    rssi: Int? = null,
    mac: String? = null,
    linkSpeed: Int? = null,
    encryptionType: Int? = null,
    encryptionString: String? = null,
    connect: Int = 0,
    mId: String? = null,
    mUniqueId: String? = null,
    mValid: Boolean = false,
    wifiConfiguration: WifiConfiguration? = null
) : Comparable<WifiBean>, Parcelable {

    val ssid: String? = ssid
    var bssid: String? = bssid
    private var rssi: Int? = rssi
    var mac: String? = mac
    private var linkSpeed: Int? = linkSpeed
    var encryptionType: Int? = encryptionType
        private set
    private var encryptionString: String? = encryptionString
    private var connect = connect

    var mId: String? = mId
        private set

    var mUniqueId: String? = mUniqueId
        private set

    var isMValid = mValid
        private set

    var wifiConfiguration: WifiConfiguration? = wifiConfiguration

    fun setConnect(connect: Int) {
        this.connect = connect
    }

    /**
     * A missing rssi gives level 0, so a bean with no reading sorts after any bean with a positive
     * level.
     */
    fun getSignalLevel(): Int {
        return if (rssi != null) {
            NetworkUtils.adjustIndex(rssi!!, 101)
        } else {
            0
        }
    }

    /**
     * True when encryptionType is 0 or a saved WifiConfiguration exists, even if the
     * configuration's details differ.
     */
    fun isConnectable(): Boolean {
        return encryptionType == 0 || wifiConfiguration != null
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every field takes part, wifiConfiguration included, so two scans of the same network with
     * different rssi are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WifiBean) return false

        if (ssid != other.ssid) return false
        if (bssid != other.bssid) return false
        if (rssi != other.rssi) return false
        if (mac != other.mac) return false
        if (linkSpeed != other.linkSpeed) return false
        if (encryptionType != other.encryptionType) return false
        if (encryptionString != other.encryptionString) return false
        if (connect != other.connect) return false
        if (mId != other.mId) return false
        if (mUniqueId != other.mUniqueId) return false
        if (isMValid != other.isMValid) return false
        return if (wifiConfiguration != other.wifiConfiguration) false else true
    }

    /**
     * Uses the same fields as equals, so equal beans always get the same hash.
     */
    override fun hashCode(): Int {
        var result = ssid?.hashCode() ?: 0
        result = 31 * result + (bssid?.hashCode() ?: 0)
        result = 31 * result + (rssi?.hashCode() ?: 0)
        result = 31 * result + (mac?.hashCode() ?: 0)
        result = 31 * result + (linkSpeed?.hashCode() ?: 0)
        result = 31 * result + (encryptionType?.hashCode() ?: 0)
        result = 31 * result + (encryptionString?.hashCode() ?: 0)
        result = 31 * result + connect
        result = 31 * result + (mId?.hashCode() ?: 0)
        result = 31 * result + (mUniqueId?.hashCode() ?: 0)
        result = 31 * result + (if (isMValid) 1 else 0)
        result = 31 * result + (wifiConfiguration?.hashCode() ?: 0)
        return result
    }

    fun initIds() {
        // String concatenation turns a null ssid or encryptionString into the text "null", so this
        // never yields null.
        this.mUniqueId = ssid + encryptionString
        this.mId = if (bssid != null) {
            // For example, "AA:BB-CC.DD:EE:FF" becomes "aabbccddeeff".
            bssid!!.lowercase(Locale.US).replace(":", "").replace("-", "").replace(".", "")
        } else null

        // Rejects a null or empty id and the all-zero and all-f 12-character ids.
        this.isMValid = mId != null && mId!!.isNotEmpty() && mId != "000000000000" && mId != "ffffffffffff"
    }

    override fun compareTo(other: WifiBean): Int {
        // When connect differs, a bean with positive connect returns its negated value and sorts
        // first, and any other bean returns 1. For example, connect 2 against 0 gives -2.
        if (this.connect != other.connect)
            return when {
                this.connect > 0 -> -this.connect
                else -> 1
            }

        // Higher level sorts first. For example, levels 80 and 60 give -20.
        return  -(this.getSignalLevel() - other.getSignalLevel())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ssid)
        parcel.writeString(bssid)
        // nullable ints: a 1 followed by the value, or a single 0
        parcel.writeInt(rssi?.let {
            parcel.writeInt(1)
            it
        } ?: 0)
        parcel.writeString(mac)
        parcel.writeInt(linkSpeed?.let {
            parcel.writeInt(1)
            it
        } ?: 0)
        parcel.writeInt(encryptionType?.let {
            parcel.writeInt(1)
            it
        } ?: 0)
        parcel.writeString(encryptionString)
        parcel.writeInt(connect)
        parcel.writeString(mId)
        parcel.writeString(mUniqueId)
        parcel.writeInt(if (isMValid) 1 else 0)
        parcel.writeParcelable(wifiConfiguration, flags)
    }

    companion object CREATOR : Parcelable.Creator<WifiBean> {
        override fun createFromParcel(parcel: Parcel): WifiBean {
            // Kotlin evaluates arguments left to right, so each flag is read before its optional
            // value, mirroring writeToParcel.
            return WifiBean(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readParcelable(WifiBean::class.java.classLoader)
            )
        }

        /**
         * Returns an array of nulls, as Parcelable.Creator expects.
         */
        override fun newArray(size: Int): Array<out WifiBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "WiFiBean(ssid=$ssid, bssid=$bssid, rssi=$rssi, mac=$mac, linkSpeed=$linkSpeed, encryptionType=$encryptionType, encryptionString=$encryptionString, connect=$connect, mId=$mId, mUniqueId=$mUniqueId, mValid=$isMValid, wifiConfiguration=$wifiConfiguration)"
    }
}
