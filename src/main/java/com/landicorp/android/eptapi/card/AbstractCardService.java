/*
 * Wraps one card service's controller commands: a synchronous transactRead, and a one-shot
 * asynchronous register whose ResponseHandler receives a single reply parcel. Every request starts
 * with the service tag encoded as bytes, followed by the caller's input. register stores the
 * handler in ListenerRegistry, links it to this service and to the tag, then sends the start
 * command. When a parcel arrives, the handler unregisters itself through the service before
 * checking the tag and passing the result to onData or onError.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.ipc.ListenerRegistry;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.StringCodec;

public abstract class AbstractCardService<T extends AbstractCardService.ResponseHandler>
        implements CardCallback<T> {
    /**
     * startCode is sent by register and transactCode by transactRead; both are fixed at
     * construction.
     */
    private int startCode = 0;
    private int transactCode = 0;
    private String tag = null;

    /**
     * Registry key of the handler from the last accepted register call; unregister uses it to find
     * the listener to remove.
     */
    private int listenerId = 0;

    protected AbstractCardService(int startCode, int transactCode, String tag) {
        this.startCode = startCode;
        this.transactCode = transactCode;
        this.tag = tag;
    }

    public synchronized int transactRead(byte[] input, ByteSequence output)
            throws ParamFormatException {
        Parcel in = Parcel.obtain();
        in.writeByteArray(StringCodec.encode(tag));
        in.writeByteArray(input);

        Parcel out = Parcel.obtain();

        try {
            ControllerClient.getInstance().transactReply(transactCode, in, out);
            int result = out.readInt();
            // Unlike the proxies, the payload is read whatever the status, so output is set
            // even when result is non-zero.
            output.setData(out.createByteArray());

            return result;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    @Override
    public synchronized void register(byte[] input, T callback)
            throws ParamFormatException {
        if (callback == null) {
            return;
        }

        // Only one registration is pending at a time: a call made while the earlier handler is
        // still registered returns without sending anything.
        if (ListenerRegistry.get(listenerId) != null) {
            return;
        }

        listenerId = ListenerRegistry.register(callback);

        Parcel in = Parcel.obtain();
        in.writeByteArray(StringCodec.encode(tag));
        in.writeByteArray(input);

        // Owner and tag are set before the start command is sent, because onParcel drops parcels
        // while the owner is null and dispatchResponse compares against the expected tag.
        callback.setOwner(this);
        callback.setExpectedTag(tag);
        ControllerClient.getInstance().addListener(callback);
        try {
            ControllerClient.getInstance().transactWithListener(startCode, in, callback);
        } finally {
            in.recycle();
        }
    }

    protected synchronized void unregister() {
        AsyncCallback listener = ListenerRegistry.unregister(listenerId);
        if (listener == null) {
            return;
        }
        ControllerClient.getInstance().removeListener(listener);
    }

    abstract static class ResponseHandler extends CardCallback.CallbackBase {
        private AbstractCardService< ? extends ResponseHandler> service;
        private String expectedTag = null;

        protected void setOwner(AbstractCardService< ? extends ResponseHandler> owner) {
            service = owner;
        }

        protected final void setExpectedTag(String expectedTag) {
            this.expectedTag = expectedTag;
        }

        @Override
        protected final void onParcel(Parcel data) {
            if (service == null) {
                return;
            }
            // Unregistering comes first, so any arriving parcel, even one whose tag does not
            // match, ends the registration and lets register be called again.
            service.unregister();
            dispatchResponse(data);
        }

        protected final void dispatchResponse(Parcel data) {
            // The reply is read in order: tag string, status int, then a byte array only when
            // isSuccess accepts the status.
            String tag = data.readString();
            if (!tag.equals(this.expectedTag)) {
                return;
            }
            int result = data.readInt();
            if (isSuccess(result)) {
                onData(data.createByteArray());
            } else {
                onError(result);
            }
        }

        /**
         * Subclasses may override this to accept other codes; by default only zero leads to
         * onData.
         */
        protected boolean isSuccess(int errCode) {
            return errCode == 0;
        }

        protected abstract void onData(byte[] data);

        protected abstract void onError(int errCode);
    }
}
