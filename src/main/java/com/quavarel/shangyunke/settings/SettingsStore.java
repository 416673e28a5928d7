/*
 * Singleton store for two app switches, playback and notifications. Each is saved as the string
 * "1" or "0" through the BasePreferences helpers, under the module name "app".
 */
package com.quavarel.shangyunke.settings;

import android.content.Context;

import com.quavarel.service.preference.BasePreferences;
import com.quavarel.service.preference.PreferenceStore;

public class SettingsStore extends BasePreferences {

    /**
     * Any stored value other than "0" counts as on, so VALUE_ON is only what the setters write.
     */
    public static final String VALUE_ON = "1";
    private static final String VALUE_OFF = "0";

    public class SettingKeys implements PreferenceStore.Marker {

        public static final String PLAY_SETTING_KEY = "play_setting";
        public static final String NOTIFICATION_SETTING_KEY = "notification_setting";
    }

    private static SettingsStore instance = null;

    /**
     * Double-checked locking on PreferenceStore.class; the context passed on the first call builds
     * the instance, and later contexts are ignored.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(context);
                }
            }
        }
        return instance;
    }

    public boolean isPlayEnabled() {
        // Compares against "0" ignoring case, so a key that was never written reads as enabled.
        return !VALUE_OFF.equalsIgnoreCase(instance.getString(SettingsStore.SettingKeys.PLAY_SETTING_KEY));
    }

    public boolean isNotificationEnabled() {
        return !VALUE_OFF.equalsIgnoreCase(instance.getString(SettingsStore.SettingKeys.NOTIFICATION_SETTING_KEY));
    }

    public void setPlayEnabled(boolean isOpen) {
        putString(SettingsStore.SettingKeys.PLAY_SETTING_KEY, isOpen ? VALUE_ON : VALUE_OFF);
    }

    public void setNotificationEnabled(boolean isOpen) {
        putString(SettingKeys.NOTIFICATION_SETTING_KEY, isOpen ? VALUE_ON : VALUE_OFF);
    }

    private SettingsStore(Context context) {
        super(context);
    }

    @Override
    protected String getModuleName() {
        return "app";
    }
}
