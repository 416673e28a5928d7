/*
 * Drives a second kind of card device named by cardName through synchronous controller
 * transactions, one command code per method. Each call obtains an input parcel and a reply parcel,
 * writes the encoded device name followed by the method's arguments, and recycles both parcels in
 * a finally block even when the transaction throws. Most replies start with a status int where
 * zero means success; in most methods a non-zero status returns at once and leaves the caller's
 * ByteSequence or IntCallback untouched. transformAndSend chains two commands: it fetches a seed
 * from the device, lets a caller-supplied DataTransformer compute bytes from it, then sends those
 * bytes.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.IntCallback;
import com.landicorp.android.eptapi.utils.StringCodec;

public class UserCardProxy implements CardDriver {

    /**
     * Several of these names share a value: CMD_143, CMD_143_SECOND through CMD_143_FIFTH are all
     * 143, and CMD_81 equals CMD_81_SECOND, so a code compared against them cannot tell those
     * names apart.
     */
    public static final int CMD_221 = 221;
    public static final int CMD_222 = 222;
    public static final int CMD_223 = 223;
    public static final int CMD_143_FIFTH = 143;
    public static final int STATUS_ZERO = 0;
    public static final int STATUS_ONE = 1;
    public static final int STATUS_TWO = 2;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_ZERO = 0;
    public static final int MODE_ZERO = 0;
    public static final int CMD_227 = 227;
    public static final int CMD_251 = 251;
    public static final int MODE_ONE = 1;
    /**
     * Returned locally by readInto and writeRange when the buffer is too small, and by
     * transformAndSend when the transformer yields null.
     */
    public static final int ERROR_BUFFER_TOO_SHORT = 139;
    public static final int CMD_143 = 143;
    public static final int CMD_194 = 194;
    public static final int CMD_80 = 80;
    public static final int CMD_81 = 81;
    public static final int CMD_143_SECOND = 143;
    public static final int CMD_83 = 83;
    public static final int CMD_84 = 84;
    public static final int CMD_85 = 85;
    public static final int CMD_231 = 231;
    public static final int CMD_209 = 209;
    public static final int CMD_210 = 210;
    public static final int CMD_143_THIRD = 143;
    public static final int CMD_212 = 212;
    public static final int CMD_213 = 213;
    public static final int CMD_214 = 214;
    public static final int CMD_143_FOURTH = 143;
    public static final int CMD_81_SECOND = 81;
    public static final int CMD_217 = 217;
    public static final int CMD_218 = 218;
    public static final int CMD_219 = 219;
    public static final int CMD_220 = 220;

    /**
     * Encoded and written first in every request; the no-argument constructor uses USERCARD.
     */
    private String cardName;

    public UserCardProxy() {
        this("USERCARD");
    }

    public UserCardProxy(String devName) {
        cardName = devName;
    }

    @Override
    public boolean isCardIn() throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(771, in, out);

            // Command 771 here and 772 in stopListening are the same codes EepromCardProxy sends
            // for these calls; only a reply of exactly 1 counts as a card present.
            return out.readInt() == 1;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    @Override
    public void stopListening() throws ParamFormatException {

        Parcel in = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            // No reply parcel is read, so stopListening reports no result to the caller.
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
     * Reads data at the specified index into the buffer.
     *
     * @return 0 on success, otherwise the returned error code
     */
    public int readData(int index, ByteSequence buffer) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);

            // send the command code
            ControllerClient.getInstance().transactReply(849, in, out);

            // A non-zero status is returned before the payload is read, so buffer keeps its
            // earlier contents; on zero the byte array that follows the status is stored.
            int result = out.readInt();
            if (result != 0) {
                return result;
            }


            buffer.setData(out.createByteArray());

            return result;

        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 获取卡的当前状态
     */
    public int getStatus() throws ParamFormatException {

        // Sends only the device name with command 850 and returns the reply int directly, with no
        // separate status check.
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(850, in, out);

            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 根据index写指定长度的数据
     */
    public int writeBlockWithStatus(int index, byte[] data, IntCallback hintCallback) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            // The request layout is name, index, then the data array; writeBlock (852) and
            // writeBlockUnchecked (855) send the same layout under different codes.
            in.writeInt(index);
            in.writeByteArray(data);

            // send the command code
            ControllerClient.getInstance().transactReply(851, in, out);

            int result = out.readInt();
            if (result != 0) {
                return result;
            }

            // The second reply int reaches hintCallback only on status zero.
            hintCallback.setValue(out.readInt());

            return result;

        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 根据index写数据
     */
    public int writeBlock(int index, byte[] data) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);
            in.writeByteArray(data);

            // send the command code
            ControllerClient.getInstance().transactReply(852, in, out);

            return out.readInt();

        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 根据index读数据
     */
    public int readValueWithStatus(int index, IntCallback hintCallback) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);

            // send the command code
            ControllerClient.getInstance().transactReply(853, in, out);

            int result = out.readInt();

            // Unlike the other callback methods, the second int is read and passed to hintCallback
            // whatever the status, so the callback is updated even when an error code is returned.
            hintCallback.setValue(out.readInt());

            return result;

        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * Like readData, but it also sends dataLength after the index, under command 854; result is
     * set only on status zero.
     */
    public int readDataRange(int index, int dataLength, ByteSequence result) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);
            in.writeInt(dataLength);

            // send the command code
            ControllerClient.getInstance().transactReply(854, in, out);

            int returnFlag = out.readInt();
            if (returnFlag != 0) {
                return returnFlag;
            }

            result.setData(out.createByteArray());

            return returnFlag;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 将卡的信息存入buf
     */
    public int readInto(int index, byte[] buf, int offset, int dataLength) throws ParamFormatException {

        // The check runs before any transaction: with a 32-byte buf, offset 20 and dataLength 16,
        // the sum 36 exceeds 32, so ERROR_BUFFER_TOO_SHORT comes back without contacting the
        // device.
        ByteSequence resultData = new ByteSequence();
        // 检查
        if (buf.length < (offset + dataLength)) {
            return ERROR_BUFFER_TOO_SHORT;
        }

        int ret = readDataRange(index, dataLength, resultData);

        // The copy runs only when readDataRange stored bytes, which happens only on status zero;
        // it takes exactly dataLength bytes from the start of the returned array and places them
        // at offset in buf.
        if (resultData.getData() != null) {
            System.arraycopy(resultData.getData(), 0, buf, offset, dataLength);
        }

        return ret;
    }

    public int writeBlockUnchecked(int index, byte[] data) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);
            in.writeByteArray(data);

            // send the command code
            ControllerClient.getInstance().transactReply(855, in, out);

            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    public int writeRange(int index, byte[] buf, int offset, int len) throws ParamFormatException {
        // 检查
        if (buf.length < (offset + len)) {
            return ERROR_BUFFER_TOO_SHORT;
        }

        // The slice that ByteUtils.copyOfRange builds from offset and len goes to
        // writeBlockUnchecked (command 855), not to writeBlock.
        byte[] resultData = ByteUtils.copyOfRange(buf, offset, len);

        return writeBlockUnchecked(index, resultData);
    }

    /**
     * 读卡
     */
    public int getStatusCallback(IntCallback hintCallback) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(856, in, out);

            // The status comes first, and only on zero is the following int handed to
            // hintCallback; getVersionCallback follows the same pattern with command 859.
            int result = out.readInt();
            if (result != 0) {
                return result;
            }

            hintCallback.setValue(out.readInt());

            return result;

        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读卡
     */
    public int readByte(int index) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);

            // send the command code
            ControllerClient.getInstance().transactReply(857, in, out);

            // The single reply int is returned unchanged; readWord (858) has the same shape.
            return out.readInt();

        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读卡
     */
    public int readWord(int index) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);

            // send the command code
            ControllerClient.getInstance().transactReply(858, in, out);

            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读卡
     */
    public int getVersionCallback(IntCallback hintCallback) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(859, in, out);

            int result = out.readInt();
            if (result != 0) {
                return result;
            }

            hintCallback.setValue(out.readInt());

            return result;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读卡
     */
    public int readSize() throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(860, in, out);

            // Command 860 with only the device name; the reply int is returned unchanged.
            return out.readInt();

        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 计算并发送指令
     */
    public int transformAndSend(byte[] buf, DataTransformer transformer, IntCallback hintCallback) throws ParamFormatException {

        // The seed is filled by fetchChallenge and is read only after its status was zero.
        ByteSequence seed = new ByteSequence();
        // Any non-zero status from the seed request is returned as is, and no bytes are sent.
        int ret = fetchChallenge(seed);
        if (ret != 0) {
            return ret;
        }

        // The transformer receives the caller's buf and the seed bytes in that order; its output,
        // not buf, is what gets sent.
        byte[] calc = transformer.transform(buf, seed.getData());
        // A null result stops before sendPacket and is reported as ERROR_BUFFER_TOO_SHORT.
        if (calc == null) {
            return ERROR_BUFFER_TOO_SHORT;
        }

        // The final result is sendPacket's status; for example, a zero seed status and a zero send
        // status give 0, with hintCallback holding the device's reply int.
        return sendPacket(calc, hintCallback);
    }

    /**
     * Command 861 with only the device name; on status zero the following byte array becomes the
     * seed.
     */
    private int fetchChallenge(ByteSequence seed) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(861, in, out);

            int result = out.readInt();
            if (result != 0) {
                return result;
            }

            seed.setData(out.createByteArray());

            return result;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * Command 862 carries the device name, then the computed bytes; on status zero the following
     * int goes to hintCallback.
     */
    private int sendPacket(byte[] data, IntCallback hintCallback) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeByteArray(data);

            // send the command code
            ControllerClient.getInstance().transactReply(862, in, out);

            int result = out.readInt();
            if (result != 0) {
                return result;
            }

            hintCallback.setValue(out.readInt());

            return result;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * 读卡
     */
    public int readWithStatus(IntCallback statusCallback, ByteSequence result) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(863, in, out);

            // The reply must be read in this order: status, then the int for statusCallback, then
            // the byte array for result; both outputs stay untouched on a non-zero status.
            int returnFlag = out.readInt();
            if (returnFlag != 0) {
                return returnFlag;
            }

            statusCallback.setValue(out.readInt());
            result.setData(out.createByteArray());

            return returnFlag;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    public int writeTwoBlocks(int index, byte[] data1, byte[] data2) throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));
            in.writeInt(index);
            // The two arrays are written in order after the index under command 864, and only the
            // status int is read back.
            in.writeByteArray(data1);
            in.writeByteArray(data2);

            // send the command code
            ControllerClient.getInstance().transactReply(864, in, out);

            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * Command 865 with only the device name; returns the reply int unchanged.
     */
    public int getMode() throws ParamFormatException {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        try {
            // write in
            in.writeByteArray(StringCodec.encode(cardName));

            // send the command code
            ControllerClient.getInstance().transactReply(865, in, out);

            return out.readInt();
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /**
     * Caller-supplied step of transformAndSend: it turns the input and the device seed into the
     * bytes to send, or returns null to stop before anything is sent.
     */
    public interface DataTransformer {

        byte[] transform(byte[] input, byte[] seed);
    }

    /**
     * The type string reported for this device; EepromCardProxy reports a different one.
     */
    @Override
    public String getType() {
        return "INSERT_AT1608";
    }
}
