/*
 * Supplies one lazily created preference store for the push module, backed by its own private
 * SharedPreferences file whose name ends in "push".
 */
package com.quavarel.lib.account.push;

import android.content.Context;

import com.quavarel.service.preference.BasePreferences;
import com.quavarel.service.preference.PreferenceStore;

public class PushPreferences extends BasePreferences {


    private static PreferenceStore instance;


    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            // The lock is the shared interface class, so creating this store and the tts store are
            // serialized against each other.
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PushPreferences(context);
                }
            }
        }
        return instance;
    }


    private PushPreferences(Context context) {
        super(context);
    }

    @Override
    protected String getModuleName() {
        // Called from the base constructor before this class is initialized, so it must return a
        // constant.
        return "push";
    }
}
