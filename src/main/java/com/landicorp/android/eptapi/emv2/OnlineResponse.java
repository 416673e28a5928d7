package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.service.emv2.EmvTypes.CvmData;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Issuer response passed back as CvmData: state, ARC, auth flag, issuer authentication data, and a
 * 512-byte data area.
 */
public class OnlineResponse extends ReflectivePacket implements CvmData {
    private static final long serialVersionUID = 1L;
    /**
     * byte ucState
     */
    byte state;

    /**
     * byte[] auARC[2]
     */
    byte[] arc = new byte[2];

    /**
     * byte[] auIAC[20]
     */
    byte[] iac = new byte[20];

    /**
     * byte ucIACLen
     */
    byte iacLength;

    /**
     * byte ucAuthFlag
     */
    byte authFlag;

    /**
     * byte[] auData[512]
     */
    byte[] data = new byte[512];

    /**
     * int uiDataLen
     */
    int dataLength;

    /**
     * 获取交易状态
     *
     * @return 交易状态
     */
    public byte getState() {
        return state;
    }

    /**
     * 设置交易状态
     *
     * @param state 交易状态
     */
    public void setState(byte state) {
        this.state = state;
    }

    /**
     * 获取联机授权的银联51响应码
     *
     * @return 字节数组
     */
    public byte[] getArc() {
        // Returns the 2-byte field itself, so writes change this response.
        return arc;
    }

    /**
     * 设置联机授权的银联51响应码
     *
     * @param arc 字节数组
     */
    public void setArc(byte[] arc) {
        copyBytes(this.arc, arc);
    }

    /**
     * 获取授权标识
     *
     * @return 授权标识
     */
    public byte getAuthFlag() {
        return authFlag;
    }

    /**
     * 设置授权标识
     *
     * @param authFlag 授权标识
     */
    public void setAuthFlag(byte authFlag) {
        this.authFlag = authFlag;
    }

    /**
     * 获取IC卡返回的Issuer Authentication Data
     *
     * @return 字节数组
     */
    public byte[] getIac() {
        // Bounded by iacLength within the 20-byte buffer, which is 0 until setIac is called.
        return ByteUtils.copyOfRange(iac, 0, iacLength);
    }

    /**
     * 设置IC卡返回的Issuer Authentication Data
     *
     * @param iac 字节数组
     */
    public void setIac(byte[] iac) {
        copyBytes(this.iac, iac);
        this.iacLength =(byte)((iac == null ? 0 : iac.length)&0xff);
    }

    /**
     * 获取发卡行认证数据,TLV格式,类似C4
     *
     * @return 字节数组
     */
    public byte[] getData() {
        // dataLength is an int, so lengths up to the 512-byte buffer are kept whole, not cut to 8
        // bits as iacLength is.
        return ByteUtils.copyOfRange(data, 0, dataLength);
    }

    /**
     * 设置发卡行认证数据
     *
     * @param data 字节数组
     */
    public void setData(byte[] data) {
        copyBytes(this.data, data);
        // Null records 0.
        this.dataLength = data == null ? 0 : data.length;
    }

    @Override
    protected String[] fieldNames() {
        // Order differs from declaration: ucAuthFlag comes before the IAC pair, and each length
        // name precedes its data.
        return new String[]{
                "state",
                "arc",
                "authFlag",
                "iacLength",
                "iac",
                "dataLength",
                "data"
        };
    }
}
