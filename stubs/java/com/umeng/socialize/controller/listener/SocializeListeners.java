// Stand-in for the old Umeng share SDK's SocializeListeners (a share service, not served): only the
// post listener type, which the app passes as null.
package com.umeng.socialize.controller.listener;

public class SocializeListeners {

    public interface SnsPostListener {
    }
}
