/*
 * Builds property delegates that read and write single booleans or longs in one SharedPreferences
 * file per subclass, keyed by the name of the KProperty passed in. The file is opened lazily under
 * the name the subclass returns from getPrefsName, so delegates can be created in static or field
 * initializers before anything is read. Reads fall back to the default given when the delegate was
 * made, and writes go through an editor with apply.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlalix.wimycountryfi.base.BaseApplication;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public abstract class PrefsDelegate {

    /**
     * Opened once, on the first read or write; LazyKt.lazy's default mode also synchronizes that
     * first opening across threads.
     */
    private final Lazy prefsLazy = LazyKt.lazy(new PrefsLoader());

    public abstract String getPrefsName();

    private final SharedPreferences getPrefs() {
        return (SharedPreferences) prefsLazy.getValue();
    }

    /**
     * Lets the anonymous delegate classes reach the lazily opened preferences of the enclosing
     * instance.
     */
    public static final SharedPreferences prefsOf(PrefsDelegate $this) {
        return $this.getPrefs();
    }

    public final ReadWriteProperty<Object, Boolean> booleanPref(boolean defaultValue) {

        return new ReadWriteProperty<Object, Boolean>() {
            @Override
            public void setValue(Object thisRef, KProperty<?> property, Boolean value) {
                // A null value fails on unboxing, before any write happens.
                this.writeValue(thisRef, property, value.booleanValue());
            }

            @Override
            public Boolean getValue(Object thisRef, KProperty<?> property) {
                Intrinsics.checkNotNullParameter(thisRef, "thisRef");
                Intrinsics.checkNotNullParameter(property, "property");
                // Returns defaultValue while the key is absent, e.g. false for agreeProtocol until
                // it is first set.
                return prefsOf(PrefsDelegate.this).getBoolean(property.getName(), defaultValue);
            }

            public void writeValue(Object thisRef, KProperty<?> property, boolean value) {
                Intrinsics.checkNotNullParameter(thisRef, "thisRef");
                Intrinsics.checkNotNullParameter(property, "property");
                SharedPreferences prefs = prefsOf(PrefsDelegate.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(property.getName(), value);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a failed disk write is not reported here.
                editor.apply();
            }
        };
    }

    public final ReadWriteProperty<Object, Long> longPref(long defaultValue) {

        return new ReadWriteProperty<Object, Long>() {
            @Override
            public void setValue(Object thisRef, KProperty<?> property, Long value) {
                this.writeValue(thisRef, property, value.longValue());
            }

            @Override
            public Long getValue(Object thisRef, KProperty<?> property) {
                Intrinsics.checkNotNullParameter(thisRef, "thisRef");
                Intrinsics.checkNotNullParameter(property, "property");
                return prefsOf(PrefsDelegate.this).getLong(property.getName(), defaultValue);
            }

            public void writeValue(Object thisRef, KProperty<?> property, long value) {
                Intrinsics.checkNotNullParameter(thisRef, "thisRef");
                Intrinsics.checkNotNullParameter(property, "property");
                SharedPreferences prefs = prefsOf(PrefsDelegate.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(property.getName(), value);
                editor.apply();
            }
        };
    }

    final class PrefsLoader extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
        PrefsLoader() {
            super(0);
        }

        @Override
        public final SharedPreferences invoke() {
            // MODE_PRIVATE limits the file to this app; getPrefsName is called here, after the
            // subclass has been constructed.
            return BaseApplication.Companion.getInstance().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        }
    }
}
