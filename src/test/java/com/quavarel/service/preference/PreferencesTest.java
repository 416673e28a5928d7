/*
 * Exercises the preference stores on Robolectric's shared preferences. SettingsStore round-trips
 * strings and stores its play and notification switches as "1" or "0", while the stores from
 * TtsPreferences and PushPreferences each write their own file, named from the package name plus a
 * module suffix. SettingsStore comes from getInstance, so a test that turns a switch off sets it
 * back before it ends.
 */
package com.quavarel.service.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.quavarel.lib.account.push.PushPreferences;
import com.quavarel.lib.tts.prefs.TtsPreferences;
import com.quavarel.shangyunke.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsStoreReadsBackWhatItStores() {
        SettingsStore store = SettingsStore.getInstance(context);
        store.putString("token", "abc");
        assertEquals("abc", store.getString("token"));
        // A missing key reads as the empty string, not null.
        assertEquals("", store.getString("missing"));
    }

    @Test
    public void switchesStoreOneOrZeroAndAnythingButZeroIsOn() {
        SettingsStore store = SettingsStore.getInstance(context);
        // Removing the key shows the default: with nothing stored, play reads as enabled.
        store.remove(SettingsStore.SettingKeys.PLAY_SETTING_KEY);
        assertTrue(store.isPlayEnabled());
        store.setPlayEnabled(false);
        store.setNotificationEnabled(true);
        assertEquals("0", store.getString(SettingsStore.SettingKeys.PLAY_SETTING_KEY));
        assertEquals("1", store.getString(SettingsStore.SettingKeys.NOTIFICATION_SETTING_KEY));
        assertFalse(store.isPlayEnabled());
        assertTrue(store.isNotificationEnabled());
        // Reading treats any value other than "0" as on, so "yes" still enables notifications.
        store.putString(SettingsStore.SettingKeys.NOTIFICATION_SETTING_KEY, "yes");
        assertTrue(store.isNotificationEnabled());
        store.setPlayEnabled(true);
    }

    @Test
    public void modulesKeepSeparateFiles() {
        PreferenceStore tts = TtsPreferences.getInstance(context);
        PreferenceStore push = PushPreferences.getInstance(context);
        tts.putInt("speed", 3);
        push.putString("alias", "u1");
        // Neither store sees the other's keys: a missing int reads 0 and a missing string reads
        // empty.
        assertEquals(0, push.getInt("speed"));
        assertEquals("", tts.getString("alias"));
        // Reading the raw files pins their names: <package>.module.tts and <package>.module.push.
        assertEquals(3, context.getSharedPreferences(context.getPackageName() + ".module.tts",
                Context.MODE_PRIVATE).getInt("speed", -1));
        assertEquals("u1", context.getSharedPreferences(context.getPackageName() + ".module.push",
                Context.MODE_PRIVATE).getString("alias", null));
    }
}
