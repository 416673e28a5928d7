/*
 * Declares card operations that run asynchronously, each taking a listener typed by the
 * interface's two parameters, plus the two listener bases that decode the replies. EventListener
 * reports only a status, while ResultListener reports a status and then, on success, a byte array.
 * Both listeners remove themselves from the shared ControllerClient as the first step on a reply.
 * A caller must therefore add a listener again for each new operation.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.CardHandle;

/**
 * T1 receives status-only results for commands, sends and block operations; T2 receives the data
 * result of startListen.
 */
public interface AsyncCardOperations<T1 extends AsyncCardOperations.EventListener, T2 extends AsyncCardOperations.ResultListener> {
    void startListen(int type, T2 cb) throws ParamFormatException;
    void startCommand(int cmd, T1 cb) throws ParamFormatException;
    void startSend(int keyIndex, byte[] data, T1 cb) throws ParamFormatException;
    void startReadBlock(int blockIndex, int keyType, T1 cb) throws ParamFormatException;
    void startWriteBlock(int blockIndex, int keyType, byte[] data, T1 cb) throws ParamFormatException;
    void startQuery(int blockIndex, T1 cb) throws ParamFormatException;
    void startSet(int blockIndex, T1 cb) throws ParamFormatException;
    void startGet(int blockIndex, T1 cb) throws ParamFormatException;
    void startRead(int blockIndex, int keyType, T1 cb) throws ParamFormatException;
    void startWrite(int blockIndex, int keyType, byte[] data, T1 cb) throws ParamFormatException;




    /**
     * One-shot: the listener leaves the controller before reading, so each add yields at most one
     * callback. The reply is a status int: 0 calls onSuccess, any other value goes to onError.
     */
    abstract class EventListener extends AsyncCallback {

        public EventListener() {
        }

        public EventListener(CardHandle cardHandle) {
            super(cardHandle);
        }

        /**
         * The listener is removed before the status is read. If onSuccess or onError starts
         * another operation with this same listener, the new add therefore comes after the removal
         * and stays in place.
         */
        @Override
        protected void onParcel(Parcel data) {
            ControllerClient.getInstance().removeListener(this);
            int ret =  data.readInt();
            if(ret == 0)
                onSuccess();
            else
                onError(ret);
        }

        protected abstract void onError(int statusCode);

        protected abstract void onSuccess();
    }

    abstract class ResultListener extends AsyncCallback {

        public ResultListener() {
        }

        public ResultListener(CardHandle cardHandle) {
            super(cardHandle);
        }

        /**
         * This method is final, unlike EventListener's, so subclasses cannot change the decode
         * order: status int first, then a byte array only when the status is 0. A nonzero status
         * leaves the rest of the parcel unread.
         */
        @Override
        protected final void onParcel(Parcel data) {
            ControllerClient.getInstance().removeListener(this);
            int ret =  data.readInt();
            if(ret == 0)
                onData(data.createByteArray());
            else
                onError(ret);
        }

        protected abstract void onError(int statusCode);

        protected abstract void onData(byte[] data);
    }
}
