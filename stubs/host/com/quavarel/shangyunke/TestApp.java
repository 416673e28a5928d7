// Host part (Robolectric): Robolectric creates Test<Application class> in place of App when the
// class path has it. Android sets ApplicationInfo.nativeLibraryDir, which Fresco's initialize
// reads; Robolectric leaves it null, so this host sets it before App's own start.
package com.quavarel.shangyunke;

public class TestApp extends App {

    @Override
    public void onCreate() {
        if (getApplicationInfo().nativeLibraryDir == null) {
            getApplicationInfo().nativeLibraryDir = getFilesDir().getAbsolutePath();
        }
        super.onCreate();
    }
}
