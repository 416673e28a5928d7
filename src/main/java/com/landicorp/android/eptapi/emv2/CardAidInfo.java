/*
 * Holds card data read for an aid. It has three variable blocks (aid, pan and a reserved block),
 * each paired with a length byte, plus fixed fields such as expiry, key index and flow type. Each
 * variable setter writes its buffer and its length together, and the matching getter returns only
 * that many bytes. The names in fieldNames pass the field order to ReflectivePacket.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class CardAidInfo extends ReflectivePacket {
    private static final long SERIAL_VERSION = 1L;

    byte aidLen;
    byte[] aid = new byte[16];
    byte panLen;
    byte[] pan = new byte[10];
    byte panSnFlag;
    byte panSn;
    byte[] expiry = new byte[4];
    byte algorithmId;
    byte pubKeyIndex;
    byte flowType;
    byte[] eciac = new byte[6];
    byte sfi11;
    byte rfuLen;
    byte[] rfu = new byte[256];

    @Override
    protected String[] fieldNames() {
        // These are plain strings that nothing here ties to the declarations, so any field rename
        // or reorder must be repeated in this list.
        return new String[]{
                "aidLen",
                "aid",
                "panLen",
                "pan",
                "panSnFlag",
                "panSn",
                "expiry",
                "algorithmId",
                "pubKeyIndex",
                "flowType",
                "eciac",
                "sfi11",
                "rfuLen",
                "rfu",
        };
    }

    public byte[] getAid() {
        return ByteUtils.copyOfRange(this.aid, 0, this.aidLen);
    }

    public void setAid(byte[] aid) {
        copyBytes(this.aid, aid);
        this.aidLen = (byte) (((aid == null) ? 0 : aid.length) & 255);
    }

    public byte[] getPan() {
        return ByteUtils.copyOfRange(this.pan, 0, this.panLen);
    }

    public void setPan(byte[] pan) {
        copyBytes(this.pan, pan);
        // A null pan clears the length to 0; otherwise the input length is kept modulo 256, so an
        // 8-byte pan gives panLen 8.
        this.panLen = (byte) (((pan == null) ? 0 : pan.length) & 255);
    }

    public byte getPanSnFlag() {
        return this.panSnFlag;
    }

    public void setPanSnFlag(byte panSnFlag) {
        this.panSnFlag = panSnFlag;
    }

    public byte getPanSn() {
        return this.panSn;
    }

    public void setPanSn(byte panSn) {
        this.panSn = panSn;
    }

    public byte[] getExpiry() {
        return this.expiry;
    }

    public void setExpiry(byte[] expiry) {
        // expiry has no length byte: the whole 4-byte array is the field, filled in place.
        copyBytes(this.expiry, expiry);
    }

    public byte getAlgorithmId() {
        return this.algorithmId;
    }

    public void setAlgorithmId(byte algorithmId) {
        this.algorithmId = algorithmId;
    }

    public byte getPubKeyIndex() {
        return this.pubKeyIndex;
    }

    public void setPubKeyIndex(byte pubKeyIndex) {
        this.pubKeyIndex = pubKeyIndex;
    }

    public byte getFlowType() {
        return this.flowType;
    }

    public void setFlowType(byte flowType) {
        this.flowType = flowType;
    }

    public byte[] getEciac() {
        return this.eciac;
    }

    public void setEciac(byte[] eciac) {
        copyBytes(this.eciac, eciac);
    }

    public byte getSfi11() {
        return this.sfi11;
    }

    public void setSfi11(byte sfi11) {
        this.sfi11 = sfi11;
    }

    public byte[] getRfu() {
        // rfuLen is read through 0xFF because the 256-byte buffer can hold lengths above 127; a
        // 200-byte rfu is stored as -56 and reads back as 200 bytes.
        return ByteUtils.copyOfRange(this.rfu, 0, this.rfuLen & 0xFF);
    }

    public void setRfu(byte[] rfu) {
        copyBytes(this.rfu, rfu);
        this.rfuLen = (byte) (((rfu == null) ? 0 : rfu.length) & 255);
    }
}
