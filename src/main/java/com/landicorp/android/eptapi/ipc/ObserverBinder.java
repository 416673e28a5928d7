/*
 * Receives calls from the service and fans them out to AsyncCallback listeners grouped by an int
 * type. Code 256 triggers the client's force-quit. Any other code carries a listener type first,
 * and each listener of that type gets its own copy of the remaining data. During dispatch the
 * caller's pid is recorded on the client for the current thread, so requests that listeners make
 * are treated as nested. All access to the type-to-list map is synchronized on the map.
 */
package com.landicorp.android.eptapi.ipc;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.landicorp.android.eptapi.core.AsyncCallback;

import java.util.LinkedList;
import java.util.List;

class ObserverBinder extends Binder {


    private SparseArray<LinkedList<AsyncCallback>> listeners = new SparseArray<LinkedList<AsyncCallback>>();

    private ClientCallback callback = null;

    public void setCallback(ClientCallback callback) {
        this.callback = callback;
    }


    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

        // Force-quit reads nothing from data and skips listener dispatch.
        if (code == 256 && callback != null) {
            callback.onForceQuit();
            return super.onTransact(code, data, reply, flags);
        }

        int callingPid = this.getCallingPid();
        Log.i("ObsserverBinder", "------------------RECEIVED----------- [" + code + "] callingPid=" + callingPid);
        try {
            // Set before dispatch and cleared in the finally block, so the pid is gone even when a
            // listener throws.
            callback.setCallingPid(callingPid);
            // The lock is held while listeners run, so registration from other threads waits. A
            // listener must not add or remove a listener of its own type during dispatch, because
            // this list is being iterated.
            synchronized (listeners) {
                int listenerCode = data.readInt();
                Log.i("ObserverCode", "code[" + listenerCode + "]");


                List<AsyncCallback> list = listeners.get(listenerCode);
                if (list != null && !list.isEmpty()) {
                    Log.i("ObsserverBinder", "------------------LISTENER IS OK--------------");
                    for (AsyncCallback listener : list) {
                        if (listener != null) {

                            Parcel payload = Parcel.obtain();
                            // Copies from the current position to the end. For example, a 16-byte
                            // parcel read to position 4 gives each listener 12 bytes, rewound so
                            // its reads start at the payload and don't move the shared parcel.
                            payload.appendFrom(data, data.dataPosition(), data.dataSize() - data.dataPosition());
                            payload.setDataPosition(0);
                            listener.dispatchParcel(payload);
                        }
                    }
                    Log.i("ObsserverBinder", "------------------LISTENER done--------------");
                } else {
                    Log.i("ObsserverBinder", "------------------LISTENER IS null--------------");
                }

                // Binder's default handling covers its standard codes and otherwise reports the
                // code as unhandled.
                return super.onTransact(code, data, reply, flags);
            }
        } finally {
            callback.clearCallingPid();
        }
    }

    /**
     * The type comes from cb.getType(); a listener already in its list, by equals, is not added
     * twice.
     */
    public void addListener(AsyncCallback cb) {
        synchronized (listeners) {
            LinkedList<AsyncCallback> list = listeners.get(cb.getType());
            if (list == null) {
                list = new LinkedList<AsyncCallback>();
                listeners.put(cb.getType(), list);
                list.add(cb);
            } else {
                if (!list.contains(cb))
                    list.add(cb);
            }
        }
    }

    /**
     * onStart runs whenever a list exists for the type, even if cb was not in it; an emptied list
     * is removed so lookups see null.
     */
    public void removeListener(AsyncCallback cb) {
        synchronized (listeners) {
            LinkedList<AsyncCallback> list = listeners.get(cb.getType());
            if (list != null) {
                list.remove(cb);
                cb.onStart();

                if (list.isEmpty()) {
                    listeners.remove(cb.getType());
                }
            }
        }
    }

    /**
     * The entry is removed before its listeners are notified with onStart.
     */
    public void removeListeners(int type) {
        synchronized (listeners) {
            List<AsyncCallback> list = listeners.get(type);
            listeners.remove(type);
            if (list != null) {
                for (AsyncCallback cb : list) {
                    cb.onStart();
                }
            }
        }
    }

    /**
     * Each listener gets dispatchEvent before the map is emptied; ControllerClient calls this from
     * its death recipient.
     */
    public void destroyAll() {
        synchronized (listeners) {
            int count = listeners.size();
            for (int i = 0; i < count; ++i) {
                for (AsyncCallback cb : listeners.valueAt(i)) {
                    if (cb != null) {
                        cb.dispatchEvent();
                    }
                }
            }
            this.listeners.clear();
        }
    }

    /**
     * Each listener gets onStart before the map is emptied; disconnect and onForceQuit use this.
     */
    public void clearAll() {
        synchronized (listeners) {
            int count = listeners.size();
            for (int i = 0; i < count; ++i) {
                for (AsyncCallback cb : listeners.valueAt(i)) {
                    if (cb != null) {
                        cb.onStart();
                    }
                }
            }
            listeners.clear();
        }
    }
}
