/*
 * Binder wrapping a Runnable that runOnService sends to the service. A call with CODE_2 runs the
 * runnable on the binder thread, with the caller's pid set on the ClientCallback and cleared
 * afterwards even if it throws. Every code, CODE_2 included, then gets Binder's default handling.
 */
package com.landicorp.android.eptapi.ipc;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class RunnableBinder extends Binder {
    private Runnable runnable;
    private ClientCallback callback = null;

    public RunnableBinder(ClientCallback callback, Runnable runnable) {
        this.runnable = runnable;
        this.callback = callback;
    }


    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == ControllerClient.CODE_2) {
            int callingPid = this.getCallingPid();
            callback.setCallingPid(callingPid);
            try {
                this.runnable.run();
            } finally {
                callback.clearCallingPid();
            }
        }

        return super.onTransact(code, data, reply, flags);
    }
}
