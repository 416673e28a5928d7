/*
 * Process-wide map from int ids to AsyncCallback listeners; a counter starting at 1 issues the
 * ids, and every access is synchronized on the map.
 */
package com.landicorp.android.eptapi.ipc;

import com.landicorp.android.eptapi.core.AsyncCallback;

import java.util.HashMap;

public class ListenerRegistry {

    private static int nextId = 1;


    private static HashMap<Integer, AsyncCallback> listeners = new HashMap<Integer, AsyncCallback>();

    public static AsyncCallback get(int id) {
        synchronized (listeners) {
            return listeners.get(id);
        }
    }


    public static int register(final AsyncCallback cb) {
        synchronized (listeners) {
            // Once the counter passes Integer.MAX_VALUE it wraps to negative ids, and this step
            // skips 0, so no id is ever 0.
            if (nextId == 0) {
                nextId = 1;
            }
            int id = nextId;
            listeners.put(nextId++, cb);

            return id;
        }
    }

    public static AsyncCallback unregister(int id) {
        synchronized (listeners) {
            return listeners.remove(id);
        }
    }

    public static void clear() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
