/*
 * Declares the registration contract for card services and the base callback type their listeners
 * extend, built on AsyncCallback with an optional CardHandle.
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.utils.CardHandle;

public interface CardCallback<T extends CardCallback.CallbackBase> {

    void register(byte[] in, T listener) throws ParamFormatException;

    abstract class CallbackBase extends AsyncCallback {
        public CallbackBase() {
            super();
        }

        public CallbackBase(CardHandle handle) {
            super(handle);
        }
    }
}
