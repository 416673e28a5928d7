// Stand-in for the old Umeng share SDK's UMQQSsoHandler (QQ sign-in, not served).
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(5658);
    }
}
