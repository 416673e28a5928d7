package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.service.emv2.EmvTypes.CvmData;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * 交易参数
 */
public class TransactionData extends ReflectivePacket implements CvmData {
    private static final long serialVersionUID = 1L;
    /**
     * byte[] auAmount[6]
     */
    byte[] amount = new byte[6];

    /**
     * byte[] auAmountOth[6]
     */
    byte[] amountOth = new byte[6];

    /**
     * byte [] auDate[3]
     */
    byte[] date = new byte[3];

    /**
     * byte[] auTime[3]
     */
    byte[] time = new byte[3];

    /**
     * byte[] auTrace[4]
     */
    byte[] trace = new byte[4];

    /**
     * byte ucServeType
     */
    byte serveType;

    /**
     * byte ucGACCtlFlag
     */
    byte gacCtlFlag;

    /**
     * byte RFULen
     */
    byte rfuLength;

    /**
     * byte[] RFU[100]
     */
    byte[] rfu = new byte[100];

    /**
     * 获取本次交易的金额
     *
     * @return 总额(BCD格式)
     */
    public byte[] getAmount() {
        // Returns the 6-byte field itself. As BCD, 6 bytes hold 12 digits: 1234 is stored as 00 00
        // 00 00 12 34.
        return amount;
    }

    /**
     * @param amount 交易的金额(BCD格式)
     */
    public void setAmount(byte[] amount) {
        // Expects BCD, left-padded to the fixed 6 bytes as in the example on getAmount.
        copyBytes(this.amount, amount);
    }

    /**
     * 获取本次交易的其它金额
     *
     * @return 其它交易的金额(BCD格式)
     */
    public byte[] getAmountOth() {
        return amountOth;
    }

    /**
     * 本次交易的其它金额
     *
     * @param amountOth 其它交易的金额(BCD格式)
     */
    public void setAmountOth(byte[] amountOth) {
        // The other amount uses the same 6-byte BCD layout as the amount.
        copyBytes(this.amountOth, amountOth);
    }

    /**
     * 获取交易的当前日期
     *
     * @return YYMMDD
     */
    public byte[] getDate() {
        return date;
    }

    /**
     * 交易的当前日期
     *
     * @param date YYMMDD
     */
    public void setDate(byte[] date) {
        copyBytes(this.date, date);
    }

    /**
     * 交易的当前时间
     *
     * @return HHMMSS
     */
    public byte[] getTime() {
        return time;
    }

    /**
     * 交易的当前时间
     *
     * @param time HHMMSS
     */
    public void setTime(byte[] time) {
        copyBytes(this.time, time);
    }

    /**
     * 获取交易流水号
     *
     * @return 字节数组
     */
    public byte[] getTrace() {
        return trace;
    }

    /**
     * 设置交易流水号
     *
     * @param trace 字节数组
     */
    public void setTrace(byte[] trace) {
        copyBytes(this.trace, trace);
    }

    /**
     * 获取交易类型
     *
     * @return 交易类型
     */
    public byte getServeType() {
        return serveType;
    }

    /**
     * 设置交易类型
     *
     * @param serveType 交易类型
     */
    public void setServeType(byte serveType) {
        this.serveType = serveType;
    }

    /**
     * 获取不同的发卡行属性
     *
     * @return 1-强制联机；0-不需要强制联机
     */
    public byte getGacCtlFlag() {
        return gacCtlFlag;
    }

    /**
     * 设置不同的发卡行属性
     *
     * @param gacCtlFlag 1-强制联机；0-不需要强制联机
     */
    public void setGacCtlFlag(byte gacCtlFlag) {
        this.gacCtlFlag = gacCtlFlag;
    }

    /**
     * 【保留域】10 02:ecash shoot balance check TLV:DF3100+DF810610
     * DF8106 4 BCD Terminal pre-transaction counter1
     * DF8107 4 BCD Terminal pre-transaction counter2
     *
     * @return 字节数组
     */
    public byte[] getRfu() {
        // Bounded by rfuLength, a byte here, although TerminalParams keeps its RFU length in an
        // int.
        return ByteUtils.copyOfRange(rfu, 0, rfuLength);
    }

    /**
     * 【保留域】10 02:ecash shoot balance check TLV:DF3100+DF810610
     * DF8106 4 BCD Terminal pre-transaction counter1
     * DF8107 4 BCD Terminal pre-transaction counter2
     *
     * @param rfu 字节数组
     */
    public void setRfu(byte[] rfu) {
        copyBytes(this.rfu, rfu);
        // Null records 0. Otherwise the argument's length is kept in 8 bits. The buffer holds 100
        // bytes.
        this.rfuLength = (byte)((rfu == null ? 0 : rfu.length)&0xff);
    }

    @Override
    protected String[] fieldNames() {
        // RFULen precedes RFU, matching declaration order.
        return new String[]{
                "amount",
                "amountOth",
                "date",
                "time",
                "trace",
                "serveType",
                "gacCtlFlag",
                "rfuLength",
                "rfu"
        };
    }
}
