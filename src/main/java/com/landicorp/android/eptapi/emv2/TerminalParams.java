package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Fixed-size terminal parameter block. Every array field is allocated once at the size named in
 * its comment. No code here reassigns those fields, so setters write into the existing arrays and
 * getters hand those same arrays out.
 */
public class TerminalParams extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte[] auTmCap[3]
     */
    byte[] terminalCapabilities = new byte[3];

    /**
     * byte[] auTmCapAd[5]
     */
    byte[] additionalCapabilities = new byte[5];

    /**
     * byte[] auCntCode[2]
     */
    byte[] countryCode = new byte[2];

    /**
     * byte[] auCurCode[2]
     */
    byte[] currencyCode = new byte[2];

    /**
     * byte[] auTAC_Denial[5]
     */
    byte[] tacDenial = new byte[5];

    /**
     * byte[] auTAC_Online[5]
     */
    byte[] tacOnline = new byte[5];

    /**
     * byte[] auTAC_Default[5]
     */
    byte[] tacDefault = new byte[5];

    /**
     * byte[] auFloorLmt[6]
     */
    byte[] floorLimit = new byte[6];

    /**
     * byte[] auRandLmt[6]
     */
    byte[] randomSelectionLimit = new byte[6];

    /**
     * byte ucRandPer
     */
    byte randomSelectionPercent;

    /**
     * byte ucRandPerMax
     */
    byte randomSelectionPercentMax;

    /**
     * int  RFULen;
     */
    int rfuLength;

    /**
     * byte[] RFU[100]
     */
    byte[] rfu = new byte[100];

    /**
     * byte  ucTmType
     */
    byte terminalType;

    /**
     * 获取终端类型
     *
     * @return 终端类型
     */
    public byte getTerminalType() {
        return terminalType;
    }

    /**
     * 设置终端类型
     *
     * @param terminalType 终端类型
     */
    public void setTerminalType(byte terminalType) {
        this.terminalType = terminalType;
    }

    /**
     * 获取终端性能
     *
     * @return 长度为3的字节数组
     */
    public byte[] getTerminalCapabilities() {
        // Returns the field itself, not a copy. Writing into the returned array changes this
        // packet. The same holds for every getter here that returns a bare array field.
        return terminalCapabilities;
    }

    /**
     * 设置终端性能
     *
     * @param terminalCapabilities 长度为3的字节数组
     */
    public void setTerminalCapabilities(byte[] terminalCapabilities) {
        // The argument goes to copyBytes with the 3-byte field as target. The field keeps its own
        // array and size whatever the caller passes.
        copyBytes(this.terminalCapabilities, terminalCapabilities);
    }

    public byte[] getAdditionalCapabilities() {
        return additionalCapabilities;
    }

    /**
     * 终端扩展性能
     *
     * @param additionalCapabilities 长度为5的字节数组
     */
    public void setAdditionalCapabilities(byte[] additionalCapabilities) {
        copyBytes(this.additionalCapabilities, additionalCapabilities);
    }

    /**
     * 国家代码
     *
     * @return 长度为2的字节数组
     */
    public byte[] getCountryCode() {
        return countryCode;
    }

    /**
     * 设置国家代码
     *
     * @param countryCode 长度为2的字节数组
     */
    public void setCountryCode(byte[] countryCode) {
        copyBytes(this.countryCode, countryCode);
    }

    /**
     * 获取货币代码
     *
     * @return 长度为2的字节数组
     */
    public byte[] getCurrencyCode() {
        return currencyCode;
    }

    /**
     * 设置货币代码
     *
     * @param currencyCode 长度为2的字节数组
     */
    public void setCurrencyCode(byte[] currencyCode) {
        copyBytes(this.currencyCode, currencyCode);
    }

    /**
     * 获取拒绝行动代码
     *
     * @return 长度为5的字节数组
     */
    public byte[] getTacDenial() {
        return tacDenial;
    }

    /**
     * 设置拒绝行动代码
     *
     * @param tacDenial 长度为5的字节数组
     */
    public void setTacDenial(byte[] tacDenial) {
        copyBytes(this.tacDenial, tacDenial);
    }

    /**
     * 获取联机行动代码
     *
     * @return 长度为5的字节数组
     */
    public byte[] getTacOnline() {
        return tacOnline;
    }

    /**
     * 设置联机行动代码
     *
     * @param tacOnline 长度为5的字节数组
     */
    public void setTacOnline(byte[] tacOnline) {
        copyBytes(this.tacOnline, tacOnline);
    }

    /**
     * 获取缺省行动代码
     *
     * @return 长度为5的字节数组
     */
    public byte[] getTacDefault() {
        return tacDefault;
    }

    /**
     * 设置缺省行动代码
     *
     * @param tacDefault 长度为5的字节数组
     */
    public void setTacDefault(byte[] tacDefault) {
        copyBytes(this.tacDefault, tacDefault);
    }

    /**
     * 该终端所能接受的最低限额
     *
     * @return 长度为6的字节数组
     */
    public byte[] getFloorLimit() {
        return floorLimit;
    }

    /**
     * 设置最低限额
     *
     * @param floorLimit 长度为6的字节数组
     */
    public void setFloorLimit(byte[] floorLimit) {
        copyBytes(this.floorLimit, floorLimit);
    }

    /**
     * 获取 Maximum Random Selection Threshold
     *
     * @return 长度为6的字节数组
     */
    public byte[] getRandomSelectionLimit() {
        return randomSelectionLimit;
    }

    /**
     * 设置Maximum Random Selection Threshold
     *
     * @param randomSelectionLimit 长度为6的字节数组
     */
    public void setRandomSelectionLimit(byte[] randomSelectionLimit) {
        copyBytes(this.randomSelectionLimit, randomSelectionLimit);
    }

    /**
     * 获取 Target Random Selection Percentage
     *
     * @return terminal percentage
     */
    public byte getRandomSelectionPercent() {
        return randomSelectionPercent;
    }

    /**
     * 设置Target Random Selection Percentage(5 means 5%)
     *
     * @param randomSelectionPercent terminal percentage
     */
    public void setRandomSelectionPercent(byte randomSelectionPercent) {
        // The percentage is a signed Java byte. Values 0 to 100 fit without turning negative.
        this.randomSelectionPercent = randomSelectionPercent;
    }

    /**
     * 获取 Maximum Target Random Selection Percentage
     *
     * @return terminal percentage max
     */
    public byte getRandomSelectionPercentMax() {
        return randomSelectionPercentMax;
    }

    /**
     * 设置 Maximum Target Random Selection Percentage
     *
     * @param randomSelectionPercentMax terminal percentage max
     */
    public void setRandomSelectionPercentMax(byte randomSelectionPercentMax) {
        this.randomSelectionPercentMax = randomSelectionPercentMax;
    }

    /**
     * 获取保留字段
     *
     * @return rfu bytes
     */
    public byte[] getRfu() {
        // Returns only the first rfuLength bytes. rfuLength is 0 on a fresh instance, so a new
        // packet yields an empty range until setRfu is called.
        return ByteUtils.copyOfRange(rfu, 0, rfuLength);
    }

    /**
     * 设置保留字段
     *
     * @param rfu rfu bytes
     */
    public void setRfu(byte[] rfu) {
        // Data goes into the fixed 100-byte buffer, while the length recorded is the argument's
        // own length.
        copyBytes(this.rfu, rfu);
        // A null argument records length 0. rfuLength is an int here, so the length is kept whole,
        // unlike the one-byte length fields in the other packets.
        this.rfuLength = rfu == null ? 0 : rfu.length;
    }

    @Override
    protected String[] fieldNames() {
        // The order differs from declaration order: ucTmType leads here though terminalType is
        // declared last. Reordering the fields does not change this list.
        return new String[]{
                "terminalType",
                "terminalCapabilities",
                "additionalCapabilities",
                "countryCode",
                "currencyCode",
                "tacDenial",
                "tacOnline",
                "tacDefault",
                "floorLimit",
                "randomSelectionLimit",
                "randomSelectionPercent",
                "randomSelectionPercentMax",
                "rfuLength",
                "rfu",
        };
    }
}
