/*
 * Holds a fixed-layout record of one flag byte, a 6-byte amount and 5 reserved bytes, named to
 * ReflectivePacket through fieldNames and typed as an EmvRecord.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.core.emv.common.EmvRecord;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class AccumulatedAmountInfo extends ReflectivePacket implements EmvRecord {
    private static final long SERIAL_VERSION = 1L;

    byte blackFlag;
    byte[] accumulatedAmt = new byte[6];
    byte[] rfu = new byte[5];

    @Override
    protected String[] fieldNames() {
        return new String[]{"blackFlag", "accumulatedAmt", "rfu"};
    }

    public byte getBlackFlag() {
        return this.blackFlag;
    }

    public void setBlackFlag(byte blackFlag) {
        this.blackFlag = blackFlag;
    }

    public byte[] getAccumulatedAmt() {
        // Returns the backing array itself, so a caller's writes change this record.
        return this.accumulatedAmt;
    }

    public void setAccumulatedAmt(byte[] accumulatedAmt) {
        // Fills the existing 6-byte array in place instead of replacing the reference, so the
        // field keeps its declared size.
        copyBytes(this.accumulatedAmt, accumulatedAmt);
    }

    public byte[] getRfu() {
        return this.rfu;
    }

    public void setRfu(byte[] rfu) {
        copyBytes(this.rfu, rfu);
    }
}
