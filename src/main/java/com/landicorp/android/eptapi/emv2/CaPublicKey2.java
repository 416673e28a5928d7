/*
 * Holds one key entry: a 5-byte rid, an index byte, a 4-byte expiry and a 256-byte key buffer
 * whose used length sits in keyLen. setPubKey writes the key and its length together, and
 * getPubKey returns only that many bytes.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class CaPublicKey2 extends ReflectivePacket {
    private static final long SERIAL_VERSION = 1L;

    byte[] rid = new byte[5];
    byte index;
    byte keyLen;
    byte[] pubKey = new byte[256];
    byte[] expDate = new byte[4];

    @Override
    protected String[] fieldNames() {
        return new String[]{
                "rid",
                "index",
                "keyLen",
                "pubKey",
                "expDate"
        };
    }

    public byte[] getRid() {
        return this.rid;
    }

    public void setRid(byte[] rid) {
        copyBytes(this.rid, rid);
    }

    public byte getIndex() {
        return this.index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte[] getExpDate() {
        return this.expDate;
    }

    public void setExpDate(byte[] expDate) {
        copyBytes(this.expDate, expDate);
    }

    public byte[] getPubKey() {
        // keyLen is masked with 0xFF because a length over 127 is stored as a negative byte; a
        // 248-byte key stores -8, which reads back as 248.
        return ByteUtils.copyOfRange(this.pubKey, 0, this.keyLen & 0xFF);
    }

    public void setPubKey(byte[] pubKey) {
        copyBytes(this.pubKey, pubKey);
        this.keyLen = (byte) (((pubKey == null) ? 0 : pubKey.length) & 255);
    }
}
