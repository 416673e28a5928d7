/*
 * Supplies one lazily created preference store for the tts module, backed by its own private
 * SharedPreferences file whose name ends in "tts".
 */
package com.quavarel.lib.tts.prefs;

import android.content.Context;

import com.quavarel.service.preference.BasePreferences;
import com.quavarel.service.preference.PreferenceStore;

/**
 * 语音播报配置
 */
public class TtsPreferences extends BasePreferences {


    private static PreferenceStore instance;


    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            // Double-checked creation: the second null test stops a thread that waited on the lock
            // from building a second store.
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new TtsPreferences(context);
                }
            }
        }
        return instance;
    }


    private TtsPreferences(Context context) {
        super(context);
    }

    @Override
    protected String getModuleName() {
        // Called from the base constructor before this class is initialized, so it must return a
        // constant.
        return "tts";
    }
}
