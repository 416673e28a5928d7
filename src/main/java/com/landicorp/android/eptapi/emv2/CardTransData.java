/*
 * Holds the outcome data of a card transaction as a fixed-layout packet. It mixes single-byte
 * codes and flags, fixed arrays such as expiry and balance, and variable blocks (pan, two msdt
 * blocks and tlv data) that each carry their own length. The variable setters store data and
 * length together, and the getters trim by that length. The script result is the exception: its
 * length, srLength, is set apart from its data.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class CardTransData extends ReflectivePacket {
    private static final long SERIAL_VERSION = 1L;

    byte acType;
    byte cvm;
    byte panLen;
    byte[] pan = new byte[10];
    byte panSnFlag;
    byte panSn;
    byte[] expiry = new byte[3];
    byte flowType;
    byte ecIacFlag;
    byte[] ecIac = new byte[6];
    byte balanceFlag;
    byte[] balance = new byte[6];
    byte cid;
    byte srLength;
    byte[] scriptResult = new byte[100];
    byte msdt1Len;
    byte[] msdt1Data = new byte[200];
    byte msdt2Len;
    byte[] msdt2Data = new byte[100];
    /**
     * tlvLength is an int rather than a byte because tlvData holds up to 300 bytes, more than a
     * single byte can count.
     */
    int tlvLength;
    byte[] tlvData = new byte[300];

    @Override
    protected String[] fieldNames() {
        // This order, including the int tlvLength placed among byte fields, is the order handed to
        // ReflectivePacket, so a new field must be added here in its layout position.
        return new String[]{
                "acType",
                "cvm",
                "panLen",
                "pan",
                "panSnFlag",
                "panSn",
                "expiry",
                "flowType",
                "ecIacFlag",
                "ecIac",
                "balanceFlag",
                "balance",
                "cid",
                "srLength",
                "scriptResult",
                "msdt1Len",
                "msdt1Data",
                "msdt2Len",
                "msdt2Data",
                "tlvLength",
                "tlvData"
        };
    }

    public byte getAcType() {
        return this.acType;
    }

    public void setAcType(byte acType) {
        this.acType = acType;
    }

    public byte getCvm() {
        return cvm;
    }

    public void setCvm(byte cvm) {
        this.cvm = cvm;
    }

    public byte[] getPan() {
        return ByteUtils.copyOfRange(this.pan, 0, this.panLen);
    }

    public void setPan(byte[] pan) {
        copyBytes(this.pan, pan);
        this.panLen = (byte) (((pan == null) ? 0 : pan.length) & 255);
    }

    public byte getPanSnFlag() {
        return panSnFlag;
    }

    public void setPanSnFlag(byte panSnFlag) {
        this.panSnFlag = panSnFlag;
    }

    public byte getPanSn() {
        return panSn;
    }

    public void setPanSn(byte panSn) {
        this.panSn = panSn;
    }

    public byte[] getExpiry() {
        // Returns the 3-byte backing array itself, so writes by the caller change this record.
        return expiry;
    }

    public void setExpiry(byte[] expiry) {
        copyBytes(this.expiry, expiry);
    }

    public byte getEcIacFlag() {
        return ecIacFlag;
    }

    public void setEcIacFlag(byte ecIacFlag) {
        this.ecIacFlag = ecIacFlag;
    }

    public byte getFlowType() {
        return flowType;
    }

    public void setFlowType(byte flowType) {
        this.flowType = flowType;
    }

    public byte[] getEcIac() {
        return ecIac;
    }

    public void setEcIac(byte[] ecIac) {
        copyBytes(this.ecIac, ecIac);
    }

    public byte getBalanceFlag() {
        return balanceFlag;
    }

    public void setBalanceFlag(byte balanceFlag) {
        this.balanceFlag = balanceFlag;
    }

    public byte[] getBalance() {
        return balance;
    }

    public void setBalance(byte[] balance) {
        copyBytes(this.balance, balance);
    }

    public byte getCid() {
        return cid;
    }

    public void setCid(byte cid) {
        this.cid = cid;
    }

    public byte getSrLength() {
        // setScriptResult does not update srLength, so a caller that changes the script result
        // must also set this length itself.
        return srLength;
    }

    public void setSrLength(byte srLength) {
        this.srLength = srLength;
    }

    public byte[] getScriptResult() {
        return scriptResult;
    }

    public void setScriptResult(byte[] scriptResult) {
        copyBytes(this.scriptResult, scriptResult);
    }

    public byte[] getMsdt1Data() {
        // The mask recovers lengths up to 255: a 150-byte block stores msdt1Len as -106 and reads
        // back 150 bytes.
        return ByteUtils.copyOfRange(this.msdt1Data, 0, this.msdt1Len & 0xFF);
    }

    public void setMsdt1Data(byte[] msdt1Data) {
        copyBytes(this.msdt1Data, msdt1Data);
        this.msdt1Len = (byte) (((msdt1Data == null) ? 0 : msdt1Data.length) & 255);
    }

    public byte[] getMsdt2Data() {
        return ByteUtils.copyOfRange(this.msdt2Data, 0, this.msdt2Len);
    }

    public void setMsdt2Data(byte[] msdt2Data) {
        copyBytes(this.msdt2Data, msdt2Data);
        // Only the low 8 bits of the length are kept, and a null input records 0.
        this.msdt2Len = (byte) (((msdt2Data == null) ? 0 : msdt2Data.length) & 255);
    }

    public byte[] getTlvData() {
        return ByteUtils.copyOfRange(this.tlvData, 0, this.tlvLength);
    }

    public void setTlvData(byte[] tlvData) {
        copyBytes(this.tlvData, tlvData);
        // The full int length is kept with no 8-bit cut, and null gives 0.
        this.tlvLength = (tlvData == null) ? 0 : tlvData.length;
    }
}
