package com.quavarel.service.preference;

/**
 * 偏好设置接口
 */
public interface PreferenceStore {

    /**
     * log tag
     */
    String TAG = "ISharedPreference";


    /**
     * 标记接口
     */
    interface Marker {

    }


    /**
     * 存放数据
     *
     * @param key   key
     * @param value value
     */
    void putString(String key, String value);

    /**
     * 读取字符串
     *
     * @param key key
     */
    String getString(String key);

    /**
     * 读取字符串
     *
     * @param key          key
     * @param defaultValue 默认值
     * @return 有值返回value, 无值返回defaultValue
     */
    String getString(String key, String defaultValue);


    /**
     * 存放Boolean
     *
     * @param key   key
     * @param value value
     */
    void putBoolean(String key, boolean value);


    /**
     * In BasePreferences the one-argument getters fall back to false, 0.0F, 0, 0L or "".
     */
    boolean getBoolean(String key);


    boolean getBoolean(String key, boolean defaultValue);


    void putFloat(String key, float value);


    float getFloat(String key);


    float getFloat(String key, float defaultValue);


    void putInt(String key, int value);


    int getInt(String key);


    /**
     * In BasePreferences this is the only getter that returns defaultValue when the stored value
     * has another type.
     */
    int getInt(String key, int defaultValue);


    void putLong(String key, long value);


    long getLong(String key);


    long getLong(String key, long defaultValue);


    /**
     * In BasePreferences this is not logged, unlike the put methods.
     */
    void remove(String key);


}
