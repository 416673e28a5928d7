/*
 * Drives an RF M1 card by name. Each AsyncCardOperations start method maps onto one of the class's
 * own request methods by casting the generic listener to M1CardOperationListener or
 * M1CardReadListener. Every request method follows one pattern: return at once on a null callback,
 * build an argument parcel that ends with the StringCodec-encoded name, add the callback, then
 * call transact2 with a fixed command code and recycle both parcels. Block reads and writes share
 * sendBlock, which also rejects key types other than 1 and 2. Presence checks and stop-detection
 * are synchronous.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.StringCodec;

/**
 * RF M1 driver addressed by name. Each operation is asynchronous: the callback is added to the
 * controller before the transaction is sent. The result arrives later through onSuccess/onData or
 * onError, and the listener then removes itself.
 */
public class M1CardDriver implements AsyncCardOperations,RfCardDriver{

    /**
     * The action code is written first in a sendBlock request; ACTION_READ also decides whether
     * the reply is copied into the caller's buffer.
     */
    private static final int ACTION_READ = 1;
    private static final int ACTION_WRITE = 2;
    /**
     * These equal the two key types that sendBlock accepts, 1 and 2.
     */
    public static final int VALUE_ONE = 1;
    public static final int VALUE_TWO = 2;


    private String name = null;

    /**
     * Fetched once when the object is created; sendBlock calls ControllerClient.getInstance()
     * again instead of using this field.
     */
    private ControllerClient cardService = ControllerClient.getInstance();

    @Override
    public void startListen(int type, AsyncCardOperations.ResultListener cb) throws ParamFormatException {
        // The cast throws ClassCastException when cb is a ResultListener other than
        // M1CardReadListener, before listen's null check runs. A null cb casts without error and
        // is then ignored.
        listen(type,(M1CardReadListener) cb);
    }

    @Override
    public void startCommand(int cmd, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        // Every start method below uses the same cast rule: cb must be an M1CardOperationListener
        // or null. Here the command int reaches getKey as its mode value.
        getKey( cmd,  (M1CardOperationListener) cb);
    }

    @Override
    public void startSend(int keyIndex, byte[] data, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        sendCommand(keyIndex,data,(M1CardOperationListener) cb);
    }

    @Override
    public void startReadBlock(int blockIndex, int keyType, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        readValue(blockIndex,keyType,(M1CardOperationListener) cb);
    }

    @Override
    public void startWriteBlock(int blockIndex, int keyType, byte[] data, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        writeBlock(blockIndex,keyType,data,(M1CardOperationListener) cb);
    }

    @Override
    public void startQuery(int blockIndex, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        // The ...With methods only delegate, so startQuery and startGet both end in setKey
        // (command 0x20A) and startSet ends in getKey (command 0x20B).
        setKeyWith(blockIndex,(M1CardOperationListener) cb);
    }

    @Override
    public void startSet(int blockIndex, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        getKeyWith(blockIndex,(M1CardOperationListener) cb);
    }

    @Override
    public void startGet(int blockIndex, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        setKey(blockIndex,(M1CardOperationListener) cb);
    }

    @Override
    public void startRead(int blockIndex, int keyType, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        // Sends command 0x20C through writeValue, with no data buffer.
        writeValue(blockIndex,keyType,(M1CardOperationListener) cb);
    }

    @Override
    public void startWrite(int blockIndex, int keyType, byte[] data, AsyncCardOperations.EventListener cb) throws ParamFormatException {
        // Goes to writeBlock exactly as startWriteBlock does; readBlock is reachable only by a
        // direct call.
        writeBlock( blockIndex,  keyType, data,  (M1CardOperationListener) cb);
    }

    public M1CardDriver(String cardName) {
        this.name = cardName;
    }

    /**
     * 发送监听命令，结果通过回调返回。
     *
     * @param type 写入命令的整型参数。
     * @param cb  接收数据的回调函数，为null时忽略本次调用。
     */
    public void listen(int type, M1CardReadListener cb)
            throws ParamFormatException {
        if (cb == null) return;

        final Parcel argData = Parcel.obtain();
        Parcel replyData = Parcel.obtain();
        // listen adds the callback before writing any argument, while the other request methods
        // write their arguments first. In every case the callback is added before transact2 runs.
        cardService.addListener(cb);

        try {
            // Request layout: type int, then name bytes, sent as 0x208.
            argData.writeInt(type);
            argData.writeByteArray(StringCodec.encode(name));
            // replyData is recycled unread; the result reaches cb later through
            // ResultListener.onParcel.
            cardService.transact2(0x208,argData, replyData,cb);
        } finally {
            argData.recycle();
            replyData.recycle();
        }

    }

    public void sendCommand(int keyType, byte[] command, M1CardOperationListener cb)
            throws ParamFormatException {
        if (cb == null) return;

        Parcel argData = Parcel.obtain();
        Parcel replyData = Parcel.obtain();

        argData.writeInt(keyType);
        argData.writeByteArray(command);
        // The layout for 0x209 is key int, command bytes, then the encoded name, which comes last
        // here as in every M1 request.
        argData.writeByteArray(StringCodec.encode(name));
        cardService.addListener(cb);
        try {
            cardService.transact2(0x209,argData, replyData,cb);
        } finally {
            argData.recycle();
            replyData.recycle();
        }
    }

    public void setKey(int keyIndex, M1CardOperationListener cb)
            throws ParamFormatException {
        if (cb == null) return;

        final Parcel argData = Parcel.obtain();
        Parcel replyData = Parcel.obtain();

        // The layout for 0x20A is the key index int, then the name.
        argData.writeInt(keyIndex);
        argData.writeByteArray(StringCodec.encode(name));
        cardService.addListener(cb);
        try {
            cardService.transact2(0x20A,argData, replyData,cb);
        } finally {
            argData.recycle();
            replyData.recycle();
        }
    }

    public void getKey(int mode, M1CardOperationListener cb)
            throws ParamFormatException {
        if (cb == null) return;

        final Parcel argData = Parcel.obtain();
        Parcel replyData = Parcel.obtain();

        // The layout for 0x20B is the mode int, then the name.
        argData.writeInt(mode);
        argData.writeByteArray(StringCodec.encode(name));
        cardService.addListener(cb);

        try {
            cardService.transact2(0x20B,argData, replyData,cb);
        } finally {
            argData.recycle();
            replyData.recycle();
        }
    }

    public void writeValue(int blockIndex, int keyType, M1CardOperationListener cb)
            throws ParamFormatException {
        if (cb == null) return;

        final Parcel argData = Parcel.obtain();
        Parcel replyData = Parcel.obtain();

        // Commands 0x20C and 0x20D share this layout (block index, key type, name) and differ only
        // in the command code.
        argData.writeInt(blockIndex);
        argData.writeInt(keyType);
        argData.writeByteArray(StringCodec.encode(name));
        cardService.addListener(cb);

        try {
            cardService.transact2(0x20C,argData, replyData,cb);
        } finally {
            argData.recycle();
            replyData.recycle();
        }
    }

    public void readValue(int blockIndex, int keyType, M1CardOperationListener cb)
            throws ParamFormatException {
        if (cb == null) return;

        final Parcel argData = Parcel.obtain();
        Parcel replyData = Parcel.obtain();

        argData.writeInt(blockIndex);
        argData.writeInt(keyType);
        argData.writeByteArray(StringCodec.encode(name));
        cardService.addListener(cb);

        try {
            cardService.transact2(0x20D,argData, replyData,cb);
        } finally {
            argData.recycle();
            replyData.recycle();
        }
    }
    /**
     * 停止非接卡位检测
     */
    @Override
    public void stopCardListening() throws ParamFormatException  {
    	// Unlike CpuCardDriver, nothing is unregistered locally; only the bare command is sent.
    	cardService.send(0x204);
    }

    @Override
    public boolean isCardIn() throws ParamFormatException {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
        	data.writeByteArray(StringCodec.encode(name));
        	
            cardService.transactReply(0x203,data,reply);

            // Only exactly 1 counts as present.
            return reply.readInt() == 1;
        }finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 发送块操作命令；keyType不是1或2时忽略本次调用。
     */

    private void sendBlock(int actionType, int blockIndex, int keyType, byte[] dataBlock, M1CardOperationListener cb)
            throws ParamFormatException {
        if (cb == null) return;
        // Both guards return silently: no listener is added and no request is sent, so cb never
        // hears of the rejection. For example, keyType 3 returns here and cb is never called.
        if (keyType != 1 && keyType != 2) return;

        final Parcel argData = Parcel.obtain();
        Parcel replyData = Parcel.obtain();

        // The layout for 0x207 is action, block index, key type, data bytes, then the name. A read
        // still sends dataBlock's current contents.
        argData.writeInt(actionType);
        argData.writeInt(blockIndex);
        argData.writeInt(keyType);
        argData.writeByteArray(dataBlock);
        argData.writeByteArray(StringCodec.encode(name));

        ControllerClient.getInstance().addListener(cb);
        try {
            // The listener is notified later, while for a read the caller's dataBlock is filled in
            // place right after transact2 returns. Parcel.readByteArray throws if the stored array
            // length differs from dataBlock.length.
            ControllerClient.getInstance().transact2(0x207,argData, replyData,cb);
            // A read's reply holds the block after a zero status.
            if (actionType == ACTION_READ && replyData.readInt() == 0) replyData.readByteArray(dataBlock);
        } finally {
            argData.recycle();
            replyData.recycle();
        }
    }

    /**
     * writeBlock and readBlock differ only in the action code they pass to sendBlock.
     */
    public void writeBlock(int blockIndex, int keyType, byte[] dataBlock, M1CardOperationListener cb)
            throws ParamFormatException {
        sendBlock(ACTION_WRITE, blockIndex, keyType, dataBlock, cb);
    }
    public void readBlock(int blockIndex, int keyType, byte[] dataBlock, M1CardOperationListener cb)
            throws ParamFormatException {
        sendBlock(ACTION_READ, blockIndex, keyType, dataBlock, cb);
    }

    public void setKeyWith(int keyIndex, M1CardOperationListener cb)
            throws ParamFormatException {
        // A plain delegation with no extra checks, as getKeyWith is too.
        setKey(keyIndex, cb);
    }

    public void getKeyWith(int mode, M1CardOperationListener cb)
            throws ParamFormatException {
        getKey(mode, cb);
    }


    @Override
    public String getType(){
        return "RF_M1";
    }

    @Override
    public String getName(){
        return name;
    }

    /**
     * 基于非接触式卡操作的监听者。
     */
    public  abstract static class M1CardOperationListener
            extends AsyncCardOperations.EventListener {

        /**
         * These code values repeat in M1CardReadListener; this driver reads none of them.
         */
        public static final int CMD_139 = 139;
        public static final int CMD_143 = 143;
        public static final int CMD_2 = 2;
        public static final int CMD_3 = 3;
        public static final int CMD_4 = 4;
        public static final int CMD_5 = 5;
        public static final int CMD_6 = 6;
        public static final int CMD_7 = 7;
        public static final int CMD_8 = 8;
        public static final int CMD_9 = 9;
        public static final int CMD_10 = 10;
        public static final int CMD_17 = 17;
        public static final int CMD_18 = 18;
        public static final int CMD_19 = 19;
        public static final int CMD_20 = 20;
        public static final int CMD_1 = 1;
        public static final int CMD_22 = 22;
        public static final int CMD_23 = 23;
        public static final int CMD_24 = 24;
        public static final int CMD_25 = 25;

        public static final int CMD_231 = 231;

        public static final int CMD_162 = 162;
        public static final int CMD_163 = 163;

        public static final int CMD_164 = 164;

        public static final int CMD_165 = 165;

        public static final int CMD_166 = 166;

        public static final int CMD_167 = 167;

        public static final int CMD_179 = 179;

        public M1CardOperationListener() {
            super();
        }

        @Override
        public final int getType(){
            // Final and 0, the same as M1CardReadListener's type.
            return 0;
        }

        /**
         * 出错通知。
         *
         * @param value 返回码。
         */
        @Override
        public abstract void onError(int value);

        /**
         * 正常结束通知。
         */
        @Override
        public abstract void onSuccess();
    }

    /**
     * 基于非接触式卡读卡的监听者。
     */
    public abstract static class M1CardReadListener extends AsyncCardOperations.ResultListener {
        /**
         * The same code values as M1CardOperationListener's constants; this driver reads none of
         * them.
         */
        public static final int CMD_139 = 139;
        public static final int CMD_143 = 143;
        public static final int CMD_2 = 2;
        public static final int CMD_3 = 3;
        public static final int CMD_4 = 4;
        public static final int CMD_5 = 5;
        public static final int CMD_6 = 6;
        public static final int CMD_7 = 7;
        public static final int CMD_8 = 8;
        public static final int CMD_9 = 9;
        public static final int CMD_10 = 10;
        public static final int CMD_17 = 17;
        public static final int CMD_18 = 18;
        public static final int CMD_19 = 19;
        public static final int CMD_20 = 20;
        public static final int CMD_1 = 1;
        public static final int CMD_22 = 22;
        public static final int CMD_23 = 23;
        public static final int CMD_24 = 24;
        public static final int CMD_25 = 25;
        public static final int CMD_231 = 231;

        public static final int CMD_162 = 162;
        public static final int CMD_163 = 163;

        public static final int CMD_164 = 164;

        public static final int CMD_165 = 165;

        public static final int CMD_166 = 166;

        public static final int CMD_167 = 167;
        public static final int CMD_179 = 179;

        @Override
        public final int getType() {
            return 0;
        }

        /**
         * 出错通知。
         *
         * @param value 返回码。
         */
        @Override
        public abstract void onError(int value);

        /**
         * 正常结束通知。
         *
         * @param outData 返回的数据。
         */
        @Override
        public abstract void onData(byte[] outData);
    }
}
