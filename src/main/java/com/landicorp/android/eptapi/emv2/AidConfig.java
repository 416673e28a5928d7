package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Per-AID configuration. Each variable-length field (AID, label, APN, language list, kernel ID)
 * pairs a fixed buffer with a one-byte length that only its setter updates.
 */
public class AidConfig extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte[] auAID[16]
     */
    byte[] aid = new byte[16];

    /**
     * byte ucAIDLen
     */
    byte aidLength;

    /**
     * byte[] auAppLabel[16]
     */
    byte[] appLabel = new byte[16];

    /**
     * byte ucLabelLen
     */
    byte appLabelLength;

    /**
     * byte[] auAPN[16]
     */
    byte[] apn = new byte[16];

    /**
     * byte ucAPNLen
     */
    byte apnLength;

    /**
     * byte ucAPIDFlag
     */
    byte apidFlag;

    /**
     * byte ucAPID
     */
    byte apid;

    /**
     * byte[] auLangPref[8]
     */
    byte[] langPref = new byte[8];

    /**
     * byte ucLangPrefLen
     */
    byte langPrefLength;

    /**
     * byte ucIssCTIndexFlag
     */
    byte issuerCtIndexFlag;

    /**
     * byte ucIssCTIndex
     */
    byte issuerCtIndex;

    /**
     * byte[] auKernelID[8]
     */
    byte[] kernelId = new byte[8];

    /**
     * byte ucKernelIDLen
     */
    byte kernelIdLength;

    /**
     * 获取AID[路由AID]
     *
     * @return 字节数组
     */
    public byte[] getAid() {
        // Returns aidLength bytes of the 16-byte buffer. A value of 0 on a fresh instance gives an
        // empty range.
        return ByteUtils.copyOfRange(aid, 0, aidLength);
    }

    /**
     * 设置 AID[路由AID]
     *
     * @param aid 字节数组
     */
    public void setAid(byte[] aid) {
        copyBytes(this.aid, aid);
        // Records the argument's length, not the buffer size. Null records 0. A 7-byte AID gives
        // aidLength 7, so getAid returns 7 of the 16 buffer bytes.
        this.aidLength = (byte)((aid == null ? 0 : aid.length)&0xff);
    }

    /**
     * 获取App 应用标签（ASCII 字符码）
     *
     * @return 字节数组
     */
    public byte[] getAppLabel() {
        return ByteUtils.copyOfRange(appLabel, 0, appLabelLength);
    }

    /**
     * 设置 App 应用标签（ASCII 字符码）
     *
     * @param appLabel 字节数组
     */
    public void setAppLabel(byte[] appLabel) {
        copyBytes(this.appLabel, appLabel);
        // Same rule as setAid, for the 16-byte label buffer.
        this.appLabelLength =(byte) ((appLabel == null ? 0 : appLabel.length)&0xff);
    }

    /**
     * 获取App 应用首选名（ASCII 字符码）
     *
     * @return 字节数组
     */
    public byte[] getApn() {
        return ByteUtils.copyOfRange(apn, 0, apnLength);
    }

    /**
     * 设置App 应用首选名（ASCII 字符码）
     *
     * @param apn 字节数组
     */
    public void setApn(byte[] apn) {
        copyBytes(this.apn, apn);
        // Same rule for the 16-byte APN buffer.
        this.apnLength =(byte) ((apn == null ? 0 : apn.length)&0xff);
    }

    /**
     * 获取 AID的优先级
     *
     * @return 注释该域表示需要优先处理，但这不表示不用显示给持卡人
     */
    public byte getApidFlag() {
        return apidFlag;
    }

    /**
     * 设置 AID的优先级
     *
     * @param apidFlag 注释该域表示需要优先处理，但这不表示不用显示给持卡人
     */
    public void setApidFlag(byte apidFlag) {
        this.apidFlag = apidFlag;
    }

    /**
     * 获取应用首选标符
     *
     * @return 字节
     */
    public byte getApid() {
        return apid;
    }

    /**
     * 设置应用首选标符
     *
     * @param apid 字节
     */
    public void setApid(byte apid) {
        this.apid = apid;
    }

    /**
     * 获取应用语言列表
     *
     * @return 字节数组
     */
    public byte[] getLangPref() {
        return ByteUtils.copyOfRange(langPref, 0, langPrefLength);
    }

    /**
     * 设置应用语言列表
     * @param langPref 字节数组
     */
    public void setLangPref(byte[] langPref) {
        copyBytes(this.langPref, langPref);
        // The language buffer is 8 bytes. The length follows the argument as in setAid.
        this.langPrefLength =(byte) ((langPref == null ? 0 : langPref.length)&0xff);
    }

    /**
     * 获取应用IssuerCtIndex标识
     * @return 0-关闭，1-开启
     */
    public byte getIssuerCtIndexFlag() {
        return issuerCtIndexFlag;
    }

    /**
     * 设置应用IssuerCtIndex标识
     * @param issuerCtIndexFlag 0-关闭，1-开启
     */
    public void setIssuerCtIndexFlag(byte issuerCtIndexFlag) {
        this.issuerCtIndexFlag = issuerCtIndexFlag;
    }

    /**
     * 获取发卡行类型索引
     * @return 字节
     */
    public byte getIssuerCtIndex() {
        return issuerCtIndex;
    }

    /**
     * 设置发卡行类型索引
     * @param issuerCtIndex 字节
     */
    public void setIssuerCtIndex(byte issuerCtIndex) {
        this.issuerCtIndex = issuerCtIndex;
    }

    /**
     * 获取Kernel ID
     *
     * @return 字节数组
     */
    public byte[] getKernelId() {
        return ByteUtils.copyOfRange(kernelId, 0, kernelIdLength);
    }

    /**
     * 设置 Kernel ID
     *
     * @param kernelId data
     */
    public void setKernelId(byte[] kernelId) {
        copyBytes(this.kernelId, kernelId);
        // The kernel ID is variable-length here, unlike KernelAid, where it is a single byte.
        this.kernelIdLength =(byte) ((kernelId == null ? 0 : kernelId.length)&0xff);
    }

    @Override
    protected String[] fieldNames() {
        // Each length name comes before its data name here, though the Java fields declare the
        // data first.
        return new String[]{
                "aidLength",
                "aid",
                "appLabelLength",
                "appLabel",
                "apnLength",
                "apn",
                "apidFlag",
                "apid",
                "langPrefLength",
                "langPref",
                "issuerCtIndexFlag",
                "issuerCtIndex",
                "kernelIdLength",
                "kernelId",

        };
    }
}
