/*
 * Drives a memory card device named by cardName through synchronous controller transactions. Each
 * method writes the encoded name first, then its own arguments, sends one command code and reads
 * the reply parcel in order. Replies usually start with a status int where zero means success.
 * readInto and writeRange check the caller's buffer bounds locally and then delegate to readData
 * and writeBlock.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.StringCodec;

public class EepromCardProxy implements CardDriver {
    private String cardName;
    /**
     * Slot number, sent only by readByte, after the byte index.
     */
    private int cardIndex;

    public EepromCardProxy(int index) {
        this(index, "USERCARD");
    }

    public EepromCardProxy(int index, String devName) {
        cardName = devName;
        cardIndex = index;
    }

    @Override
    public boolean isCardIn() throws ParamFormatException {

        Parcel in = null;
        Parcel out = null;

        try {
            in = Parcel.obtain();
            in.writeByteArray(StringCodec.encode(cardName));

            out = Parcel.obtain();
            ControllerClient.getInstance().transactReply(771, in, out);

            // The reply int is compared with 1; any other value, including zero, reports no card.
            return out.readInt() == 1;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    @Override
    public void stopListening() throws ParamFormatException {

        Parcel in = null;

        try {
            in = Parcel.obtain();
            in.writeByteArray(StringCodec.encode(cardName));
            // Uses transactData, so no reply parcel is read and nothing is returned.
            ControllerClient.getInstance().transactData(772, in);
        } finally {
            in.recycle();
        }
    }

    @Override
    public String getName() {
        return cardName;
    }

    /**
     * 返回读到的数据
     */
    public int readByte(int index) throws ParamFormatException {

        Parcel in = null;
        Parcel out = null;

        try {
            in = Parcel.obtain();
            in.writeByteArray(StringCodec.encode(cardName));
            // The byte index goes before the slot number; the reply is a single int returned as
            // is.
            in.writeInt(index);
            in.writeInt(cardIndex);
            out = Parcel.obtain();
            ControllerClient.getInstance().transactReply(833, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * Status is the value of the byte at index 0, read through command 833.
     */
    public int getStatus() throws ParamFormatException {
        return readByte(0);
    }

    public int readSize() throws ParamFormatException {

        Parcel in = null;
        Parcel out = null;

        try {
            in = Parcel.obtain();
            in.writeByteArray(StringCodec.encode(cardName));
            out = Parcel.obtain();
            ControllerClient.getInstance().transactReply(834, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 根据index读指定长度的数据
     */
    public int readData(int index, int dataLength, ByteSequence data) throws ParamFormatException {

        Parcel in = null;
        Parcel out = null;

        try {
            in = Parcel.obtain();
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);
            in.writeInt(dataLength);
            out = Parcel.obtain();
            ControllerClient.getInstance().transactReply(836, in, out);

            // On a non-zero status the method returns before touching data, so data keeps whatever
            // it held before.
            int ret = out.readInt();
            if (ret != 0) {
                return ret;
            }

            data.setData(out.createByteArray());
            return ret;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    public int readInto(int index, byte[] buf, int offset, int dataLength) throws ParamFormatException {

        // Bounds are checked before any transaction: with a 16-byte buf, offset 10 and dataLength
        // 8, the sum 18 exceeds 16, so ERROR_BUFFER_TOO_SHORT is returned without contacting the
        // device.
        ByteSequence data = new ByteSequence();
        // 检查
        if (buf.length < (offset + dataLength)) {
            return ERROR_BUFFER_TOO_SHORT;
        }

        int ret = readData(index, dataLength, data);
        // readData stores bytes only on status zero, so the copy is skipped when no data was
        // stored; exactly dataLength bytes are copied from the start of the returned array into
        // buf at offset.
        if (data.getData() != null) {
            System.arraycopy(data.getData(), 0, buf, offset, dataLength);
        }

        return ret;
    }

    public int writeBlock(int index, byte[] data) throws ParamFormatException {

        Parcel in = null;
        Parcel out = null;

        try {
            in = Parcel.obtain();
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);
            in.writeByteArray(data);
            out = Parcel.obtain();
            ControllerClient.getInstance().transactReply(837, in, out);
            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }


    /**
     * 写buf中指定长度到卡中
     */
    public int writeRange(int index, byte[] buf, int offset, int dataLength) throws ParamFormatException {

        // 检查
        if (buf.length < (offset + dataLength)) {
            return ERROR_BUFFER_TOO_SHORT;
        }

        // After the same bounds rule as readInto, the slice that ByteUtils.copyOfRange builds from
        // offset and dataLength is sent through writeBlock under command 837.
        byte[] data = ByteUtils.copyOfRange(buf, offset, dataLength);

        return writeBlock(index, data);
    }

    @Override
    public String getType() {
        return "INSERT_AT24CXX";
    }

    public static final int STATUS_OK = 0;
    public static final int STATUS_ONE = 1;
    public static final int STATUS_TWO = 2;
    public static final int STATUS_THREE = 3;
    public static final int STATUS_FOUR = 4;
    public static final int STATUS_FIVE = 5;
    public static final int STATUS_SIX = 6;

    public static final int MODE_ZERO = 0;
    public static final int CMD_227 = 0xE3;
    public static final int CMD_251 = 0xFB;
    public static final int MODE_ONE = 1;
    /**
     * Returned by readInto and writeRange when offset plus length exceeds the buffer length; it
     * has the same value as the matching constant in UserCardProxy.
     */
    public static final int ERROR_BUFFER_TOO_SHORT = 0x8B;
    public static final int CMD_143 = 0x8F;
    public static final int FLAG_ZERO = 0;
}
