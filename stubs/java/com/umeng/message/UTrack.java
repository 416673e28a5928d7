// Stand-in for the Umeng push SDK's UTrack (a push service, not served): only its callback type.
package com.umeng.message;

public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
