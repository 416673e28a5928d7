/*
 * Implements the typed key-value store on top of one private SharedPreferences file per module,
 * named from the app package and the subclass's module name. Each put opens an editor, writes one
 * key, commits it with apply and logs the key and value under getLogTag. Each one-argument get
 * delegates to the two-argument form with a type default: an empty string, false, 0.0F, 0 or 0L.
 * Subclasses supply only getModuleName, which the constructor calls before the subclass itself is
 * initialized.
 */
package com.quavarel.service.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 偏好设置基类
 */

public abstract class BasePreferences implements PreferenceStore {

    /**
     * 普通的配置文件
     */
    protected final SharedPreferences preferences;


    /**
     * Calls the abstract getModuleName during construction, so the subclass result must not depend
     * on its own fields; two subclasses with the same module name would share one file.
     */
    protected BasePreferences(Context context) {
        // 偏好设置的名称 packagename + module name
        String prefsName = context.getPackageName() + ".module." + getModuleName();
        // Example: package com.quavarel.shangyunke with module "tts" gives file
        // com.quavarel.shangyunke.module.tts.
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }


    @Override
    public void putString(String key, String value) {
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following getString already sees the new value.
        preferences.edit().putString(key, value).apply();
        Log.d(getLogTag(), "[PUT] " + key + "=" + value);
    }

    @Override
    public String getString(String key) {
        // A missing key returns the default rather than null.
        return getString(key, DEFAULT_STRING);
    }

    private static final String DEFAULT_STRING = "";

    @Override
    public String getString(String key, String defaultValue) {
        // SharedPreferences returns defaultValue only when the key is absent; a stored value of
        // another type throws instead.
        String value = preferences.getString(key, defaultValue);
        Log.d(getLogTag(), "[GET] " + key + "=" + value);
        return value;

    }

    @Override
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
        Log.d(getLogTag(), "[PUT] " + key + "=" + value);
    }

    @Override
    public boolean getBoolean(String key) {
        return getBoolean(key, DEFAULT_BOOLEAN);
    }

    private static final boolean DEFAULT_BOOLEAN = false;

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value = preferences.getBoolean(key, defaultValue);
        Log.d(getLogTag(), "[GET] " + key + "=" + value);
        return value;
    }

    @Override
    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
        Log.d(getLogTag(), "[PUT] " + key + "=" + value);
    }

    @Override
    public float getFloat(String key) {
        return getFloat(key, DEFAULT_FLOAT);
    }

    private static final float DEFAULT_FLOAT = 0.0F;

    @Override
    public float getFloat(String key, float defaultValue) {
        float value = preferences.getFloat(key, defaultValue);
        Log.d(getLogTag(), "[GET] " + key + "=" + value);
        return value;
    }

    @Override
    public void putInt(String key, int value) {
        // Same editor, put and apply sequence as the other setters, spelled out in separate steps.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
        Log.d(getLogTag(), "[PUT] " + key + "=" + value);
    }

    @Override
    public int getInt(String key) {
        return getInt(key, DEFAULT_INT);
    }

    private static final int DEFAULT_INT = 0;

    @Override
    public int getInt(String key, int defaultValue) {
        // Only the int getter catches failures, such as a key holding a long; it then returns
        // defaultValue and skips the log line.
        try {
            int value = preferences.getInt(key, defaultValue);
            Log.d(getLogTag(), "[GET] " + key + "=" + value);
            return value;
        } catch (Exception e) {
            return defaultValue;
        }

    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
        Log.d(getLogTag(), "[PUT] " + key + "=" + value);
    }

    @Override
    public long getLong(String key) {
        return getLong(key, DEFAULT_LONG);
    }

    private static final long DEFAULT_LONG = 0L;

    @Override
    public long getLong(String key, long defaultValue) {
        // Unlike getInt, a key stored with another type makes this throw to the caller.
        long value = preferences.getLong(key, defaultValue);
        Log.d(getLogTag(), "[GET] " + key + "=" + value);
        return value;
    }

    @Override
    public void remove(String key) {
        // Removal is applied asynchronously like the puts but is not logged.
        preferences.edit().remove(key).apply();
    }

    /**
     * 获取module name
     */
    protected abstract String getModuleName();


    /**
     * Defaults to the interface TAG, so every module logs under the same tag unless a subclass
     * overrides this.
     */
    protected String getLogTag() {
        return TAG;
    }
}
