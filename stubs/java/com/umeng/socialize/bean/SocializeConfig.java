// Stand-in for the old Umeng share SDK's SocializeConfig (a share service, not served): keeps the
// SSO handlers added to it by their request codes.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class SocializeConfig {

    private static final SocializeConfig config = new SocializeConfig();

    private final Map<Integer, UMSsoHandler> handlers = new HashMap<>();

    public static SocializeConfig getSocializeConfig() {
        return config;
    }

    public void setSsoHandler(UMSsoHandler handler) {
        handlers.put(handler.getRequestCode(), handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return handlers.get(requestCode);
    }
}
