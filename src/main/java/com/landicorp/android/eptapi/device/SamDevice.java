/*
 * Drives an identity-card reader through ControllerClient, using one shared instance named by
 * samName. Every request except verifyPair starts its parcel with the encoded device name from
 * newParcel. Each synchronous query sends a command code and reads an int result code, then a byte
 * array when that code is 0. Listening registers a SamListener in ListenerRegistry and
 * ControllerClient and sends group 0x0701. The first event carrying this device's name detaches
 * the listener before onData or onError runs. IdCardInfo splits the info reply into fixed-width
 * text fields, a photo and an optional fingerprint.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.core.CommandCode;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.ipc.ListenerRegistry;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.CardHandle;
import com.landicorp.android.eptapi.utils.StringCodec;

public class SamDevice {

    /**
     * The constructors are private, so this instance, bound to the default name, is the only
     * SamDevice that can exist.
     */
    private static SamDevice INSTANCE = new SamDevice();

    public static SamDevice getInstance() {
        return INSTANCE;
    }

    /**
     * newParcel writes this name at the front of requests, and SamListener.onParcel compares
     * incoming events against it.
     */
    private String samName;

    private SamDevice(String samName) {
        this.samName = samName;
    }

    private SamDevice() {
        this("SAMV");
    }

    public static final int CMD_161 = 0xa1;

    public static final int CMD_162 = 0xa2;

    public static final int CMD_139 = 0x8b;

    public static final int NONE = 0;

    public static final int CMD_RESET = 0x02;

    public static final int CMD_SELECT = 0x03;

    public static final int CMD_APDU = 0x04;

    public static final int CMD_STATUS = 0x05;

    public static final int CMD_INFO = 0x06;

    public static final int CMD_READ = 0x07;

    public static final int CMD_CLEAR = 0x0b;

    private static final int CMD_VERIFY_PAIR = 0x20f;

    /**
     * Sends two ints with no device name. It returns true only when the reply holds data and its
     * first int is 0. A ParamFormatException is printed, not rethrown, and gives false. Both
     * parcels are recycled in every case.
     */
    public boolean verifyPair(int typeA, int typeB) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean paired = false;
        try {
            data.writeInt(typeA);
            data.writeInt(typeB);
            ControllerClient.getInstance().transactReply(CMD_VERIFY_PAIR, data, reply);
            // An empty reply skips the read, so paired stays false instead of depending on what
            // reading past the end would give.
            if (reply.dataAvail() > 0) {
                int ret = reply.readInt();
                if (ret == 0) {
                    paired = true;
                }
            }
        } catch (ParamFormatException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return paired;
    }

    /**
     * Bound to one device at a time: listen sets owner and raises the listening flag, and onParcel
     * or onStart clears that flag again.
     */
    public static abstract class SamListener extends AsyncCallback {

        public static final int CMD_143 = 0x8f;

        public static final int CMD_138 = 0x8a;

        public static final int CMD_162_LISTEN = 0xa2;

        private SamDevice owner;

        private boolean listening;

        public SamListener() {
            super();
        }

        public SamListener(CardHandle dispatcher) {
			super(dispatcher);
		}

		/**
		 * An event parcel holds a name string, an int status and, when the status is 0, a byte
		 * array. Events for another name are ignored and leave the listener attached. owner must
		 * already have been set by listen. On a match, the flag is cleared under the listener's
		 * lock, the same lock listen uses. The device then detaches the listener, so one event
		 * ends the listen. For example, status 0 calls onData with the bytes, and status 3 calls
		 * onError(3).
		 */
		@Override
        protected final void onParcel(Parcel p) {
            String name = p.readString();
            if (!name.equals(owner.samName)) {
                return;
            }
            SamDevice sd = owner;
            synchronized (this) {
                setListening(false);
            }
            // Detaching happens before onData or onError runs, so the registry entry is already
            // gone and those callbacks may call listen again without hitting its early return.
            sd.detachListener();
            int statusCode = p.readInt();
            if (statusCode == 0) {
                onData(p.createByteArray());
            } else {
                onError(statusCode);
            }
        }

        void setOwner(SamDevice samDevice) {
            owner = samDevice;
        }

        public SamDevice getOwner() {
            return owner;
        }

        void setListening(boolean listening) {
            this.listening = listening;
        }

        boolean isListening() {
            return listening;
        }

        /**
         * Clearing the flag under the listener's lock lets this listener be passed to listen
         * again.
         */
        @Override
        public void onStart() {
            synchronized (this) {
                setListening(false);
            }
        }

        /**
         * 0x701 equals CommandCode.CMD_GROUP_0701 (0x0700 | 0x01), the command listen sends.
         */
        @Override
        public int getType() {
            return CMD_LISTEN;
        }

        public abstract void onError(int error);

        public abstract void onData(byte[] data);

        private static final int CMD_LISTEN = 0x701;
    }

    /**
     * The registry key of the last registered listener, 0 before any listen. It is not reset on
     * detach, because listen and detachListener both test the registry lookup rather than the id
     * itself.
     */
    private int listenerId = 0;

    /**
     * Returns false when the registry has nothing under listenerId, either because listen never
     * ran or because the listener was already detached. cancelListen relies on that result to send
     * its cancel at most once per active listen.
     */
    private synchronized boolean detachListener() {
        AsyncCallback listener = ListenerRegistry.unregister(listenerId);
        if (listener == null) {
            return false;
        }
        ControllerClient.getInstance().removeListener(listener);
        return true;
    }

    /**
     * A null listener is ignored. If a listener is still registered for this device, the method
     * returns quietly and leaves that listener in place. The steps run in order: mark the
     * listener, register it to get an id, add it to ControllerClient, then send group 0x0701 with
     * the name parcel. A ParamFormatException from transact2 propagates after the parcel is
     * recycled, and the registration already done stays in place until detached.
     */
    public synchronized void listen(SamListener listener) throws ParamFormatException {
        if (listener == null) {
            return;
        }

        AsyncCallback old = ListenerRegistry.get(listenerId);
        if (old != null) {
            return;
        }
        // The check and the setting of the flag happen under the listener's own lock, so they
        // cannot interleave with onParcel or onStart clearing it.
        synchronized (listener) {
            if (listener.isListening()) {
                throw new IllegalArgumentException(
                        "one listener cannot be used to listen two devices!");
            }

            listener.setOwner(this);
            listener.setListening(true);
        }

        listenerId = ListenerRegistry.register(listener);

        ControllerClient cc = ControllerClient.getInstance();
        cc.addListener(listener);

        Parcel data = newParcel();
        try {
            cc.transact2(CommandCode.CMD_GROUP_0701, data, null, listener);
        } finally {
            data.recycle();
        }

    }

    /**
     * Sends 0x70b only if a registered listener was actually removed, and otherwise does nothing.
     * The listener's listening flag is not touched here, because only onParcel and onStart clear
     * it.
     */
    public synchronized void cancelListen() throws ParamFormatException {
        if (detachListener()) {
            Parcel data = newParcel();
            try {
                ControllerClient.getInstance().transactData(CMD_CANCEL_LISTEN, data);
            } finally {
                data.recycle();
            }
        }
    }

    private static final int CMD_CANCEL_LISTEN = 0x70b;

    /**
     * Callers own the returned parcel and must recycle it. fetchInfo appends the photo after the
     * name that is written first.
     */
    private Parcel newParcel() {
        Parcel ret = Parcel.obtain();
        ret.writeByteArray(StringCodec.encode(samName));
        return ret;
    }

    /**
     * Sends group 0x0705 and returns the first int of the reply. The exception propagates, and
     * both parcels are recycled in finally.
     */
    public int getStatus() throws ParamFormatException {

        Parcel data = newParcel();
        Parcel reply = Parcel.obtain();
        try {
            ControllerClient cc = ControllerClient.getInstance();
            cc.transactReply(CommandCode.CMD_GROUP_0705, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends 0x706 and returns the first int of the reply, recycling both parcels afterwards.
     */
    public int getLevel() throws ParamFormatException {

        Parcel data = newParcel();
        Parcel reply = null;
        try {
            reply = Parcel.obtain();
            ControllerClient.getInstance().transactReply(CMD_GET_LEVEL, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Always asks for photo conversion, so a successful read costs two round trips.
     */
    public IdCardInfo getInfo() throws ParamFormatException {
        return fetchInfo(true);
    }

    /**
     * The first call, group 0x0702, returns a code and, when that code is 0, the card bytes that
     * parseData splits. When conversion is on, a second call under 0x70d sends the name and raw
     * photo. Its output replaces the photo only if its own code is 0. The stored result code is
     * always the first one. For example, a first code of 2 skips both parsing and conversion,
     * giving an object whose fields are null and whose getResultCode is 2.
     */
    private IdCardInfo fetchInfo(boolean convertPhoto) throws ParamFormatException {
        Parcel data = newParcel();
        Parcel reply = Parcel.obtain();
        try {
            ControllerClient.getInstance().transactReply(CommandCode.CMD_GROUP_0702, data, reply);
            IdCardInfo inf = new IdCardInfo();
            int ret = reply.readInt();
            if (ret == 0) {
                inf.parseData(reply.createByteArray());
                if (convertPhoto) {
                    // The first request parcel is recycled and the variable is reassigned, so the
                    // finally block recycles the second parcel instead of recycling the first one
                    // twice.
                    data.recycle();
                    data = newParcel();
                    data.writeByteArray(inf.getPhoto());
                    // Moves the read position back to the start before the reply parcel is reused
                    // for the conversion result.
                    reply.setDataPosition(0);
                    ControllerClient.getInstance().transactReply(CMD_CONVERT_PHOTO, data, reply);
                    // the photo is replaced only on success; the result code stays the first one
                    if (reply.readInt() == 0) {
                        inf.setPhoto(reply.createByteArray());
                    }
                }
            }
            inf.setResultCode(ret);
            return inf;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private static final int CMD_GET_STATE = 0x707;

    /**
     * Sends 0x707 and returns the first int of the reply.
     */
    public int getState() throws ParamFormatException {
        Parcel data = newParcel();
        Parcel reply = Parcel.obtain();
        try {
            ControllerClient.getInstance().transactReply(CMD_GET_STATE, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends 0x708. out is filled only when the code is 0 and is otherwise left untouched. It must
     * not be null whenever the code can be 0.
     */
    public int readData(ByteSequence out) throws ParamFormatException {
        Parcel data = newParcel();
        Parcel reply = Parcel.obtain();
        try {
            ControllerClient.getInstance().transactReply(CMD_READ_DATA, data, reply);
            int ret = reply.readInt();
            if (ret == 0) {
                out.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Works like readData but under 0x709, filling out only when the code is 0.
     */
    public int readBlock(ByteSequence out) throws ParamFormatException {
        Parcel data = newParcel();
        Parcel reply = Parcel.obtain();
        try {
            ControllerClient.getInstance().transactReply(CMD_READ_BLOCK, data, reply);
            int ret = reply.readInt();
            if (ret == 0) {
                out.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends 0x70a. A null argument skips reading the byte array, which is how readSimple gets just
     * the code.
     */
    public int readOptional(ByteSequence fingerprint) throws ParamFormatException {
        Parcel data = newParcel();
        Parcel reply = Parcel.obtain();
        try {
            ControllerClient.getInstance().transactReply(CMD_READ_OPTIONAL, data, reply);
            int ret = reply.readInt();
            if (ret == 0 && fingerprint != null) {
                fingerprint.setData(reply.createByteArray());
            }
            return ret;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Returns only the code of the 0x70a request and discards any data.
     */
    public int readSimple() throws ParamFormatException {
        return readOptional(null);
    }

    /**
     * Sends 0x70c with just the device name and reads no reply.
     */
    public void reset() throws ParamFormatException {
        Parcel data = newParcel();
        try {
            ControllerClient.getInstance().transactData(CMD_RESET_DEVICE, data);
        } finally {
            data.recycle();
        }
    }

    private static final int CMD_GET_LEVEL = 0x706;

    private static final int CMD_READ_DATA = 0x708;

    private static final int CMD_READ_BLOCK = 0x709;

    private static final int CMD_READ_OPTIONAL = 0x70a;

    private static final int CMD_RESET_DEVICE = 0x70c;

    private static final int CMD_CONVERT_PHOTO = 0x70d;

    /**
     * An inner class, so instances exist only through a SamDevice. Every field stays null whenever
     * a part of the reply is too short to parse.
     */
    public class IdCardInfo {

        private String name;

        private String gender;

        private String nation;

        private String birthDate;

        private String address;

        private String idNumber;

        private String issuingAuthority;

        private String validStart;

        private String validEnd;

        private byte[] photo;

        private byte[] fingerprint;

        /**
         * Holds the code of the 0x0702 request, never the code of the photo conversion.
         */
        private int resultCode;

        private IdCardInfo() {
        }

        void setResultCode(int code) {
            resultCode = code;
        }

        public int getResultCode() {
            return resultCode;
        }

        /**
         * Becomes true only after parseText reached the fixed-width split. Text that is too short
         * leaves it false.
         */
        public boolean hasIdNumber() {
            return idNumber != null;
        }

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getNation() {
            return nation;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getAddress() {
            return address;
        }

        public String getIdNumber() {
            return idNumber;
        }

        public String getIssuingAuthority() {
            return issuingAuthority;
        }

        public String getValidStart() {
            return validStart;
        }

        public String getValidEnd() {
            return validEnd;
        }

        public byte[] getPhoto() {
            return photo;
        }

        public byte[] getFingerprint() {
            return fingerprint;
        }

        public boolean hasFingerprint() {
            return fingerprint != null;
        }

        void setFingerprint(byte[] fingerprint) {
            this.fingerprint = fingerprint;
        }

        /**
         * The layout is a 2-byte big-endian text length, a 2-byte photo length, the text, the
         * photo, then an optional 2-byte fingerprint length followed by the fingerprint. Each
         * stage stops at the first length that exceeds the bytes left, keeping whatever was parsed
         * before it. For example, a 10-byte array with header 00 04 00 02 takes text bytes 4 to 7
         * and photo bytes 8 to 9. Then offset is 10 and nextOffset is 12, which exceeds 10, so no
         * fingerprint is read.
         */
        void parseData(byte[] data) {
            if (data == null || data.length < 4) {
                return;
            }
            byte[] lenBytes = new byte[] {data[0], data[1]};
            int textLen = ByteUtils.bytesToIntBigEndian(lenBytes);
            lenBytes = new byte[] {data[2], data[3]};
            int photoLen = ByteUtils.bytesToIntBigEndian(lenBytes);
            int offset = 4;
            if (textLen < 0 || photoLen < 0 || textLen > data.length - offset) {
                return;
            }
            byte[] text = ByteUtils.copyOfRange(data, offset, textLen);
            parseText(text);
            offset += textLen;
            if (photoLen > data.length - offset) {
                return;
            }
            byte[] p = ByteUtils.copyOfRange(data, offset, photoLen);
            setPhoto(p);
            offset += photoLen;
            int nextOffset = offset + 2; // 指纹数据长度
            if (nextOffset > data.length) {
                return; // 无指纹数据
            }
            lenBytes = new byte[] {data[offset], data[offset + 1]};
            int fpLen = ByteUtils.bytesToIntBigEndian(lenBytes);
            // A length of zero or less means there is no fingerprint, so hasFingerprint stays
            // false.
            if (fpLen <= 0) {
                return;
            }
            offset += 2;
            if (fpLen > data.length - offset) {
                return;
            }
            byte[] fp = ByteUtils.copyOfRange(data, offset, fpLen);
            setFingerprint(fp);
        }

        /**
         * The bytes become chars, two bytes per char, and are cut into widths of 15, 1, 2, 8, 35,
         * 18, 15 and 8, which adds up to 102 chars, followed by vlen chars for validEnd. Fewer
         * than 102 + vlen chars returns early with every field still null. For example, 256 bytes
         * give 128 chars with vlen 8, which is enough, while 208 bytes give 104 chars with vlen 4,
         * which falls short of 106. gender, validStart and validEnd are not trimmed.
         */
        void parseText(byte[] text) {
            int off = 0;
            char[] arr = decodeChars(text);
            int vlen = text.length < 220 ? 4 : 8;
            if (arr.length < 102 + vlen) {
                return;
            }
            name = new String(arr, off, 15).trim();
            off += 15;
            gender = new String(arr, off, 1);
            off += 1;
            nation = new String(arr, off, 2).trim();
            off += 2;
            birthDate = new String(arr, off, 8).trim();
            off += 8;
            address = new String(arr, off, 35).trim();
            off += 35;
            idNumber = new String(arr, off, 18).trim();
            off += 18;
            issuingAuthority = new String(arr, off, 15).trim();
            off += 15;
            validStart = new String(arr, off, 8);
            off += 8;
            validEnd = new String(arr, off, vlen);
            // A code replaces the raw text only if it parses as an integer and the lookup knows
            // it. For example, nation "01" parses to 1 and is replaced, while "99" maps to null
            // and stays "99". Text that is not a number throws NumberFormatException, and the raw
            // value is kept.
            try {
                String genderEq = genderName(Integer.parseInt(gender));
                if (genderEq != null) {
                    gender = genderEq;
                }
            } catch (NumberFormatException e) {
                // keep the raw gender code
            }
            try {
                String nationEq = nationName(Integer.parseInt(nation));
                if (nationEq != null) {
                    nation = nationEq;
                }
            } catch (NumberFormatException e) {
                // keep the raw nation code
            }
        }

        void setPhoto(byte[] p) {
            photo = p;
        }

        /**
         * Each pair of bytes forms one char with the low byte first. For example, 0x41, 0x00 gives
         * 0x0041. An odd trailing byte is dropped by the halving.
         */
        private char[] decodeChars(byte[] bytes) {
            char[] arr = new char[bytes.length / 2];
            int off = 0;
            for (int i = 0; i < arr.length; i++) {
                arr[i] = (char) ((bytes[off + 1] & 0xFF) << 8 | bytes[off] & 0xFF);
                off += 2;
            }
            return arr;
        }

        @Override
        public String toString() {
            return "IDCardInfo : " + idNumber;
        }

        /**
         * Only codes 1, 2 and 9 have a label. null tells parseText to keep the raw code.
         */
        private String genderName(int type) {
            switch (type) {
                case 1:
                    return "男";
                case 2:
                    return "女";
                case 9:
                    return "其他";
            }
            return null;
        }

        /**
         * Codes 1 to 56 have labels. Any other value, including 0, returns null, so the raw code
         * is kept.
         */
        private String nationName(int type) {
            switch (type) {
                case 1:
                    return "汉";
                case 2:
                    return "蒙古";
                case 3:
                    return "回";
                case 4:
                    return "藏";
                case 5:
                    return "维吾尔";
                case 6:
                    return "苗";
                case 7:
                    return "彝";
                case 8:
                    return "壮";
                case 9:
                    return "布依";
                case 10:
                    return "朝鲜";
                case 11:
                    return "满";
                case 12:
                    return "侗";
                case 13:
                    return "瑶";
                case 14:
                    return "白";
                case 15:
                    return "土家";
                case 16:
                    return "哈尼";
                case 17:
                    return "哈萨克";
                case 18:
                    return "傣";
                case 19:
                    return "黎";
                case 20:
                    return "傈僳";
                case 21:
                    return "佤";
                case 22:
                    return "畲";
                case 23:
                    return "高山";
                case 24:
                    return "拉祜";
                case 25:
                    return "水";
                case 26:
                    return "东乡";
                case 27:
                    return "纳西";
                case 28:
                    return "景颇";
                case 29:
                    return "柯尔克孜";
                case 30:
                    return "土";
                case 31:
                    return "达斡尔";
                case 32:
                    return "仫佬";
                case 33:
                    return "羌";
                case 34:
                    return "布朗";
                case 35:
                    return "撒拉";
                case 36:
                    return "毛南";
                case 37:
                    return "仡佬";
                case 38:
                    return "锡伯";
                case 39:
                    return "阿昌";
                case 40:
                    return "普米";
                case 41:
                    return "塔吉克";
                case 42:
                    return "怒";
                case 43:
                    return "乌孜别克";
                case 44:
                    return "俄罗斯";
                case 45:
                    return "鄂温克";
                case 46:
                    return "德昂";
                case 47:
                    return "保安";
                case 48:
                    return "裕固";
                case 49:
                    return "京";
                case 50:
                    return "塔塔尔";
                case 51:
                    return "独龙";
                case 52:
                    return "鄂伦春";
                case 53:
                    return "赫哲";
                case 54:
                    return "门巴";
                case 55:
                    return "珞巴";
                case 56:
                    return "基诺";
                default:
                    return null;
            }
        }

    }

}
