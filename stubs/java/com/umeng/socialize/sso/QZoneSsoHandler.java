// Stand-in for the old Umeng share SDK's QZoneSsoHandler (QZone sign-in, not served).
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(5657);
    }
}
