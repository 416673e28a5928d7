/*
 * Drives a card through request and reply exchanges with ControllerClient, each keyed by a fixed
 * integer code. Every request Parcel starts with the card type encoded by StringCodec, and some
 * methods add the slot number, an address and data. Both Parcels are recycled in a finally block,
 * so they are released even when a call throws. Replies begin with an int result, and extra values
 * follow only when that result is 0. The offset-based readBytesInto and writeBytesRange check the
 * caller's buffer bounds first, then delegate to readBlock and writeBytes.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.IntCallback;
import com.landicorp.android.eptapi.utils.StringCodec;

public class UserCard
implements CardDriver {
    public static final int CMD_1 = 1;
    public static final int CMD_143 = 143;
    public static final int CMD_194 = 194;
    public static final int CMD_227 = 227;
    public static final int CMD_231 = 231;
    public static final int CMD_251 = 251;
    public static final int CMD_3 = 3;
    public static final int CMD_5 = 5;
    public static final int ERROR_BUFFER_TOO_SHORT = 139;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_ZERO = 0;
    public static final int RESULT_OK_4 = 4;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_OK = 0;
    /**
     * Sent as StringCodec-encoded bytes at the head of every request, and also returned by
     * getName.
     */
    private String cardType;
    /**
     * Only queryValue, writeBlock and writeBlockWithResult put this in their requests; the other
     * calls send no slot number.
     */
    private int slotNo;

    public UserCard(int slotNo) {
        // Uses "USERCARD" as the card type when none is given.
        this(slotNo, "USERCARD");
    }

    public UserCard(int slotNo, String cardType) {
        this.cardType = cardType;
        this.slotNo = slotNo;
    }

    @Override
    public void stopListening() throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            // Uses transactData, so no reply is read and nothing is returned.
            ControllerClient.getInstance().transactData(772, parcel);
        }
        finally {
            parcel.recycle();
        }
    }

    @Override
    public String getName() {
        return this.cardType;
    }

    public int getStatus() throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            ControllerClient.getInstance().transactReply(818, parcel, reply);
            // The first reply int is returned unchanged as the status.
            return reply.readInt();
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    @Override
    public String getType() {
        return "INSERT_AT1604";
    }

    @Override
    public boolean isCardIn() throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            ControllerClient.getInstance().transactReply(771, parcel, reply);
            // Any value other than 1, including 0, reports no card.
            if (reply.readInt() == 1) {
                return true;
            }
            return false;
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    public int queryValue(int address, IntCallback intCallback) throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            parcel.writeInt(this.slotNo);
            parcel.writeInt(address);
            ControllerClient.getInstance().transactReply(821, parcel, reply);
            int result = reply.readInt();
            // The value is read from the reply only after a result of 0; on any other result the
            // callback is left untouched and the code is just returned.
            if (result == 0) {
                intCallback.setValue(reply.readInt());
            }
            return result;
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    public int readBlock(int address, int length, ByteSequence byteSequence) throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            parcel.writeInt(address);
            parcel.writeInt(length);
            ControllerClient.getInstance().transactReply(822, parcel, reply);
            int result = reply.readInt();
            if (result == 0) {
                // The byte array follows the result only on success, so byteSequence is not
                // updated when the result is non-zero.
                byteSequence.setData(reply.createByteArray());
            }
            return result;
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    public int readBytesFromCard(int address, ByteSequence byteSequence) throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            parcel.writeInt(address);
            ControllerClient.getInstance().transactReply(817, parcel, reply);
            int result = reply.readInt();
            if (result == 0) {
                byteSequence.setData(reply.createByteArray());
            }
            return result;
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    // Reads length bytes into buffer starting at offset; 139 if the buffer is too small
    public int readBytesInto(int address, byte[] buffer, int offset, int length) throws ParamFormatException {
        ByteSequence byteSequence = new ByteSequence();
        // Checked before any transaction: with buffer length 10, offset 4 and length 8, 4 + 8 = 12
        // exceeds 10, so 139 is returned and the card is never read.
        if (buffer.length < offset + length) {
            return ERROR_BUFFER_TOO_SHORT;
        }
        int result = this.readBlock(address, length, byteSequence);
        // The copy depends on data being present, not on result, and always takes length bytes, so
        // the array from readBlock must hold at least length bytes.
        if (byteSequence.getData() != null) {
            System.arraycopy(byteSequence.getData(), 0, buffer, offset, length);
        }
        return result;
    }

    public int writeBlock(int address, byte[] data) throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            parcel.writeInt(this.slotNo);
            parcel.writeInt(address);
            parcel.writeByteArray(data);
            ControllerClient.getInstance().transactReply(820, parcel, reply);
            return reply.readInt();
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    public int writeBlockWithResult(int address, byte[] data, IntCallback intCallback) throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            parcel.writeInt(this.slotNo);
            parcel.writeInt(address);
            parcel.writeByteArray(data);
            ControllerClient.getInstance().transactReply(819, parcel, reply);
            int result = reply.readInt();
            // Same reply layout as queryValue: the second int is read into intCallback only after
            // a result of 0.
            if (result == 0) {
                intCallback.setValue(reply.readInt());
            }
            return result;
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    public int writeBytes(int address, byte[] data) throws ParamFormatException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeByteArray(StringCodec.encode(this.cardType));
            parcel.writeInt(address);
            parcel.writeByteArray(data);
            ControllerClient.getInstance().transactReply(823, parcel, reply);
            return reply.readInt();
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    // Writes length bytes of buffer starting at offset; 139 if the buffer is too small
    public int writeBytesRange(int address, byte[] buffer, int offset, int length) throws ParamFormatException {
        // Same bounds rule as readBytesInto, returning 139 before anything is sent.
        if (buffer.length < offset + length) {
            return ERROR_BUFFER_TOO_SHORT;
        }
        // The slice is sent through writeBytes, which uses code 823 and sends no slot number.
        return this.writeBytes(address, ByteUtils.copyOfRange(buffer, offset, length));
    }
}
