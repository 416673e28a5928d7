// Stand-in for the old Umeng share SDK's UMWXHandler (WeChat sign-in, not served); setToCircle
// gives the moments handler its own request code.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appKey) {
        super(5660);
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    @Override
    public int getRequestCode() {
        return toCircle ? 5661 : super.getRequestCode();
    }
}
