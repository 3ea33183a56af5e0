package app.settings;

/**
 * Named SharedPreferences file holding string values, for stores that pick their own file name.
 */
public abstract class StringPrefs extends PrefsDelegate {
    private final String prefsName;

    protected StringPrefs(String prefsName) {
        this.prefsName = prefsName;
    }

    @Override
    public String getPrefsName() {
        return prefsName;
    }

    public final String getString(String key, String defaultValue) {
        return prefsOf(this).getString(key, defaultValue);
    }

    public final void putString(String key, String value) {
        prefsOf(this).edit().putString(key, value).apply();
    }
}
