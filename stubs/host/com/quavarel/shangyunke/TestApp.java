// Host part (Robolectric): Robolectric creates Test<Application class> in place of App when the
// class path has it. Android sets ApplicationInfo.nativeLibraryDir, which Fresco's initialize
// reads; Robolectric leaves it null, so this host sets it before App's own start. Android starts
// each run in a new process; Robolectric keeps static fields from one test to the next, so the
// singletons bound to the last run's Application are cleared here.
package com.quavarel.shangyunke;

import java.lang.reflect.Field;

public class TestApp extends App {

    @Override
    public void onCreate() {
        if (getApplicationInfo().nativeLibraryDir == null) {
            getApplicationInfo().nativeLibraryDir = getFilesDir().getAbsolutePath();
        }
        for (String name : new String[]{"com.quavarel.shangyunke.settings.SettingsStore",
                "com.quavarel.lib.tts.prefs.TtsPreferences", "com.quavarel.lib.account.push.PushPreferences",
                "com.umeng.message.PushAgent"}) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }
}
