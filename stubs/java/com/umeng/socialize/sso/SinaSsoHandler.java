// Stand-in for the old Umeng share SDK's SinaSsoHandler (Sina sign-in, not served).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {

    public SinaSsoHandler() {
        super(5659);
    }
}
