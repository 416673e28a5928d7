/*
 * Holds an aid of up to 16 bytes with a separate length byte, which setAid keeps in step and
 * getAid uses to trim the buffer.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.core.emv.common.EmvRecord;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class AidRecord extends ReflectivePacket implements EmvRecord {
    private static final long SERIAL_VERSION = 1L;

    byte aidLen;
    byte[] aid = new byte[16];

    @Override
    protected String[] fieldNames() {
        return new String[]{"aidLen", "aid"};
    }

    public void setAid(byte[] aid) {
        copyBytes(this.aid, aid);
        // The length is cut to its low 8 bits, and a null aid records length 0.
        this.aidLen = (byte) (((aid == null) ? 0 : aid.length) & 255);
    }

    public byte[] getAid() {
        return ByteUtils.copyOfRange(this.aid, 0, this.aidLen);
    }
}
