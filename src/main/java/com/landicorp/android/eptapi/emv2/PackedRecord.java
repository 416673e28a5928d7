/*
 * Serializes a 20-byte header of five little-endian ints followed by the bytes of a
 * TransactionData payload, and reads the same layout back. pack and unpack must agree on the field
 * order: statusCode, retryCount, length, flags, extraFlag.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.BytePackable;
import com.landicorp.android.eptapi.utils.ByteUtils;

public class PackedRecord implements BytePackable {
    int statusCode;
    int retryCount;
    int length;
    int flags;
    int extraFlag;
    /**
     * Starts as a fresh TransactionData, so pack and unpack work without a prior setPayload.
     */
    TransactionData payload = new TransactionData();

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setExtraFlag(boolean flag) {
        // Stored as the int 1 or 0 so it packs into a 4-byte slot like the other header fields.
        this.extraFlag = flag ? 1 : 0;
    }

    public TransactionData getPayload() {
        return payload;
    }

    public void setPayload(TransactionData payload) {
        this.payload = payload;
    }

    @Override
    public byte[] pack() {
        byte[] payloadBytes = payload.pack();
        return ByteUtils.concat(
                ByteUtils.intToBytesLittleEndian(statusCode),
                ByteUtils.intToBytesLittleEndian(retryCount),
                ByteUtils.intToBytesLittleEndian(length),
                ByteUtils.intToBytesLittleEndian(flags),
                ByteUtils.intToBytesLittleEndian(extraFlag),
                payloadBytes
        );
    }

    @Override
    public boolean unpack(byte[] data) {
        // Each header field takes 4 bytes at offsets 0, 4, 8, 12 and 16; the bytes 02 00 00 00 at
        // offset 0 give a statusCode of 2.
        statusCode = ByteUtils.bytesToIntLittleEndian(ByteUtils.copyOfRange(data, 0, 4));
        retryCount = ByteUtils.bytesToIntLittleEndian(ByteUtils.copyOfRange(data, 4, 4));
        length = ByteUtils.bytesToIntLittleEndian(ByteUtils.copyOfRange(data, 8, 4));
        flags = ByteUtils.bytesToIntLittleEndian(ByteUtils.copyOfRange(data, 12, 4));
        extraFlag = ByteUtils.bytesToIntLittleEndian(ByteUtils.copyOfRange(data, 16, 4));
        // Bytes from offset 20 go to the payload, and its unpack result becomes the result of this
        // method.
        return payload.unpack(ByteUtils.copyOfRange(data, 20, -1));
    }
}
