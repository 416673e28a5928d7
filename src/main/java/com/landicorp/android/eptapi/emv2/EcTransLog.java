package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * One electronic cash log entry. Most values pair with a flag that, per the field comments, marks
 * whether the value is valid. No setter touches another field, so setting a value leaves its flag
 * as it was. Callers set both.
 */
public class EcTransLog extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte[] auECTag[2]
     */
    byte[] ecTag = new byte[2];

    /**
     * byte[] auPreValue[6]
     */
    byte[] preValue = new byte[6];

    /**
     * byte[] auAftValue[6]
     */
    byte[] aftValue = new byte[6];

    /**
     * byte ucDateFlg
     */
    byte dateFlag;

    /**
     * byte[] auDate[3]
     */
    byte[] date = new byte[3];

    /**
     * byte ucTimeFlg
     */
    byte timeFlag;

    /**
     * byte[] auTime[3]
     */
    byte[] time = new byte[3];

    /**
     * byte ucCntCFlg
     */
    byte cntCFlag;

    /**
     * byte[] auCntCode[2]
     */
    byte[] cntCode = new byte[2];

    /**
     * byte ucATCFlg
     */
    byte atcFlag;

    /**
     * byte[] auATC[2]
     */
    byte[] atc = new byte[2];

    /**
     * byte ucMchFlg
     */
    byte mchFlag;

    /**
     * byte[] szMchName[30]
     */
    byte[] mchName = new byte[30];

    /**
     * byte ucTLVLen
     */
    byte tlvLength;

    /**
     * byte[] auTLV[50]
     */
    byte[] tlv = new byte[50];

    /**
     * 获取电子现金扩展数据
     *
     * @return 字节数组
     */
    public byte[] getEcTag() {
        // Returns the 2-byte field itself, so writes into it change this entry.
        return ecTag;
    }

    /**
     * 设置电子现金扩展数据
     *
     * @param ecTag 字节数组
     */
    public void setEcTag(byte[] ecTag) {
        copyBytes(this.ecTag, ecTag);
    }

    /**
     * 获取前一次的余额,数字格式,左补零
     *
     * @return 字节数组
     */
    public byte[] getPreValue() {
        return preValue;
    }

    /**
     * 设置前一次的余额,数字格式,左补零
     *
     * @param preValue 字节数组
     */
    public void setPreValue(byte[] preValue) {
        // preValue and aftValue are fixed 6-byte buffers with no length field. The whole buffer
        // always belongs to the entry.
        copyBytes(this.preValue, preValue);
    }

    /**
     * 获取持卡人最后一次交易后的电子现金账户余额
     *
     * @return 字节数组
     */
    public byte[] getAftValue() {
        return aftValue;
    }

    /**
     * 设置持卡人最后一次交易后的电子现金账户余额
     *
     * @param aftValue 字节数组
     */
    public void setAftValue(byte[] aftValue) {
        copyBytes(this.aftValue, aftValue);
    }

    /**
     * 获取交易日期标志
     *
     * @return 1置位，auDate 有效；0清位，auDate 无效
     */
    public byte getDateFlag() {
        return dateFlag;
    }

    /**
     * 设置交易日期标志
     *
     * @param dateFlag 1置位，auDate 有效；0清位，auDate 无效
     */
    public void setDateFlag(byte dateFlag) {
        this.dateFlag = dateFlag;
    }

    /**
     * 获取交易日期(YYMMDD)
     *
     * @return 字节数组
     */
    public byte[] getDate() {
        return date;
    }

    /**
     * 设置交易日期(YYMMDD)
     *
     * @param date 字节数组
     */
    public void setDate(byte[] date) {
        // Leaves dateFlag unchanged. Set the flag as well for the date to be marked valid.
        copyBytes(this.date, date);
    }

    /**
     * 获取交易时间标志
     *
     * @return 1置位，auTime 有效；0清位，auTime 无效
     */
    public byte getTimeFlag() {
        return timeFlag;
    }

    /**
     * 设置交易时间标志
     *
     * @param timeFlag 1置位，auTime 有效；0清位，auTime 无效
     */
    public void setTimeFlag(byte timeFlag) {
        this.timeFlag = timeFlag;
    }

    /**
     * 获取交易时间(HHMMSS)
     *
     * @return 字节数组
     */
    public byte[] getTime() {
        return time;
    }

    /**
     * 设置交易时间(HHMMSS)
     *
     * @param time 字节数组
     */
    public void setTime(byte[] time) {
        // Leaves timeFlag unchanged, as with the date.
        copyBytes(this.time, time);
    }

    /**
     * 获取交易货币代码标志
     *
     * @return 1置位，auCntCode 有效；0清位，auCntCode 无效
     */
    public byte getCntCFlag() {
        return cntCFlag;
    }

    /**
     * 设置交易货币代码标志
     *
     * @param cntCFlag 1置位，auCntCode 有效；0清位，auCntCode 无效
     */
    public void setCntCFlag(byte cntCFlag) {
        this.cntCFlag = cntCFlag;
    }

    /**
     * 获取交易货币代码 ISO 4217
     *
     * @return 字节数组
     */
    public byte[] getCntCode() {
        return cntCode;
    }

    /**
     * 设置交易货币代码
     *
     * @param cntCode 字节数组
     */
    public void setCntCode(byte[] cntCode) {
        copyBytes(this.cntCode, cntCode);
    }

    /**
     * 获取交易过程中会询问卡ATC 码得到的返回值
     *
     * @return 1置位，auATC 有效；0清位，auATC 无效
     */
    public byte getAtcFlag() {
        return atcFlag;
    }

    /**
     * 设置交易过程中会询问卡ATC 码得到的返回值
     *
     * @param atcFlag 1置位，auATC 有效；0清位，auATC 无效
     */
    public void setAtcFlag(byte atcFlag) {
        this.atcFlag = atcFlag;
    }

    /**
     * 获取交易ATC
     *
     * @return 字节数组
     */
    public byte[] getAtc() {
        return atc;
    }

    /**
     * 设置交易ATC
     * @param atc 字节数组
     */
    public void setAtc(byte[] atc) {
        // Leaves atcFlag unchanged. The ATC is a fixed 2 bytes with no length.
        copyBytes(this.atc, atc);
    }

    /**
     * 获取商户名称拓展
     *
     * @return 1置位，szMchName 有效；0清位，szMchName 无效
     */
    public byte getMchFlag() {
        return mchFlag;
    }

    /**
     * 设置商户名称拓展
     *
     * @param mchFlag 1置位，szMchName 有效；0清位，szMchName 无效
     */
    public void setMchFlag(byte mchFlag) {
        this.mchFlag = mchFlag;
    }

    /**
     * 获取商户名称
     * @return 字节数组
     */
    public byte[] getMchName() {
        // szMchName has no length field. The full 30-byte buffer is returned.
        return mchName;
    }

    /**
     * 设置商户名称
     *
     * @param mchName 字节数组
     */
    public void setMchName(byte[] mchName) {
        copyBytes(this.mchName, mchName);
    }

    /**
     * 获取电子现金流水TLV格式数据流[TLV 按照F1标签，E2标签，数据对象列表]
     *
     * @return 字节数组
     */
    public byte[] getTlv() {
        // Only the TLV stream carries a stored length. tlvLength bytes of the 50-byte buffer are
        // returned, none on a fresh instance.
        return ByteUtils.copyOfRange(tlv, 0, tlvLength);
    }

    /**
     * 设置电子现金流水TLV格式数据流[TLV 按照F1标签，E2标签，数据对象列表]
     *
     * @param tlv 字节数组
     */
    public void setTlv(byte[] tlv) {
        copyBytes(this.tlv, tlv);
        // Null records 0. Otherwise the argument's length is kept in 8 bits.
        this.tlvLength =(byte) ((tlv == null ? 0 : tlv.length)&0xff);
    }

    @Override
    protected String[] fieldNames() {
        // Each flag name directly precedes the value it governs, and ucTLVLen precedes auTLV,
        // matching declaration order.
        return new String[]{
                "ecTag",
                "preValue",
                "aftValue",
                "dateFlag",
                "date",
                "timeFlag",
                "time",
                "cntCFlag",
                "cntCode",
                "atcFlag",
                "atc",
                "mchFlag",
                "mchName",
                "tlvLength",
                "tlv"
        };
    }
}
