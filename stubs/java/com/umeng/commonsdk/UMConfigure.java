// Stand-in for the Umeng common SDK's UMConfigure (a push/analytics service, not served):
// keeps the app key and secret it is given; no server is contacted.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;
    private static String pushSecret;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appkey;
        UMConfigure.pushSecret = pushSecret;
    }

    public static boolean isInitialized() {
        return appKey != null && pushSecret != null;
    }
}
