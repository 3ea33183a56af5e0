/*
 * Keeps app-wide flags in the private preferences file named lwifi_config, through one shared
 * instance whose static fields are delegates built by PrefsDelegate. Each delegate is keyed by the
 * name of the matching entry in properties, so an accessor must pass the entry with the right name
 * and type; getAgreeProtocol and setAgreeProtocol use index 2, whose key is agreeProtocol.
 */
package app.settings;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class AppConfig extends PrefsDelegate {

    /**
     * Declared before every delegate field so it is already set when the static initializers below
     * call booleanPref and longPref on it.
     */
    public static final AppConfig instance = new AppConfig();
    private static final ReadWriteProperty firstOpenSplashPref = instance.booleanPref(true);
    static final KProperty[] properties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppConfig.class, "firstOpenSplash", "getFirstOpenSplash()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppConfig.class, "installDate", "getInstallDate()J", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppConfig.class, "agreeProtocol", "getAgreeProtocol()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppConfig.class, "trackRetention", "getTrackRetention()Z", 0))};


    private AppConfig() {
    }

    @Override
    public String getPrefsName() {
        return "lwifi_config";
    }

    private static final ReadWriteProperty installDatePref = instance.longPref(0L);

    private static final ReadWriteProperty agreeProtocolPref = instance.booleanPref(false);
    private static final ReadWriteProperty trackRetentionPref = instance.booleanPref(false);

    public final boolean getAgreeProtocol() {
        return (Boolean) agreeProtocolPref.getValue(this, properties[2]);
    }

    public final void setAgreeProtocol(boolean value) {
        agreeProtocolPref.setValue(this, properties[2], value);
    }
}
