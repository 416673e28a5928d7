/*
 * Drives a contactless CPU card identified by a name. Two fixed ints and the name go to
 * AbstractCardService. Stopping detection unregisters locally and then sends a bare controller
 * command. Presence is checked with a synchronous request that carries the encoded name. Replies
 * are reported to CpuCardListener subclasses through their abstract onError and onData hooks.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.StringCodec;

/**
 * 非接触式CPU卡驱动。
 */
public class CpuCardDriver extends AbstractCardService<CpuCardDriver.CpuCardListener> implements RfCardDriver{
    /**
     * Set once in the constructor; isCardIn and getName read it.
     */
    private String name = null;

    public CpuCardDriver(String cardName) {
        super(0x206,0x211,cardName);
        this.name = cardName;
    }

    /**
     * 停止非接触卡位检测
     */
    @Override
    public void stopCardListening() throws ParamFormatException  {
        // The local unregister comes first, then the controller command. Unlike the isCardIn
        // request, that command carries no card name.
        unregister();
        ControllerClient.getInstance().send(0x204);
    }

    @Override
    public boolean isCardIn() throws ParamFormatException {
        // Both parcels are recycled in finally, so they are released even when transactReply
        // throws.
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringCodec.encode(name));
            ControllerClient.getInstance().transactReply(0x203,data,reply);
            // Presence is a status int in the reply, and only exactly 1 counts as present; 0 or
            // any other value yields false.
            return reply.readInt() == 1;
        }finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public String getType(){
        return "RF_CPU";
    }

    @Override
    public String getName(){
        return name;
    }

    /**
     * 基于非接触式卡操作的监听者。
     */
    public abstract static class CpuCardListener extends AbstractCardService.ResponseHandler {

        /**
         * The driver itself never reads these code constants.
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

        public CpuCardListener() {
        }

        @Override
        public int getType() {
            // Every CpuCardListener reports the fixed type 0x303. Subclasses can override it
            // because the method is not final, unlike the M1 listener types.
            return 0x303;
        }

        @Override
        public abstract void onError(int value);

        @Override
        public abstract void onData(byte[] outData);

    }

}
