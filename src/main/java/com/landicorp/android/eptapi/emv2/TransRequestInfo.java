package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Transaction data requested for processing. Each value has its own validity flag, written in the
 * field comments as '1' or '0'. In Java, the char '1' cast to byte is 0x31, not 1. No setter
 * touches another field, so a value and its flag are always set separately.
 */
public class TransRequestInfo extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte ucAmtFlg
     */
    byte amountFlag;

    /**
     * byte[] auAmount[6]
     */
    byte[] amount = new byte[6];

    /**
     * byte ucAmtOthFlg
     */
    byte amountOthFlag;

    /**
     * byte[] auAmountOth[6]
     */
    byte[] amountOth = new byte[6];

    /**
     * byte ucDateFlg
     */
    byte dateFlag;

    /**
     * byte [] auDate[3]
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
     * byte ucCurCFlg
     */
    byte curCFlag;

    /**
     * byte[] auCurCode[2]
     */
    byte[] curCode = new byte[2];

    /**
     * byte ucATCFlg
     */
    byte atcFlag;

    /**
     * byte[] auATC[2]
     */
    byte[] atc = new byte[2];

    /**
     * byte ucSevFlg
     */
    byte sevFlag;

    /**
     * byte ucServeType
     */
    byte serveType;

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
     * byte[] auTLV[256]
     */
    byte[] tlv = new byte[256];

    /**
     * get Amount flag
     *
     * @return get the Amount flag '1'-auAmount is effective; '0'-auAmount is invalid
     */
    public byte getAmountFlag() {
        return amountFlag;
    }

    /**
     * 设置Amount域有效性标志
     *
     * @param amountFlag '1'-auAmount is effective; '0'-auAmount is invalid
     */
    public void setAmountFlag(byte amountFlag) {
        this.amountFlag = amountFlag;
    }

    /**
     * @return get the transaction amount
     */
    public byte[] getAmount() {
        // Returns the 6-byte field itself. As BCD, 6 bytes hold 12 digits: 1234 is stored as 00 00
        // 00 00 12 34.
        return amount;
    }

    /**
     * @param amount get the transaction amount
     */
    public void setAmount(byte[] amount) {
        // Leaves amountFlag unchanged. Set it too for the amount to be marked valid.
        copyBytes(this.amount, amount);
    }

    /**
     * @return get the Amount Other flag '1'-auAmountOth is effective; '0'-auAmountOth is invalid
     */
    public byte getAmountOthFlag() {
        return amountOthFlag;
    }

    /**
     * @param amountOthFlag get the Amount Other flag '1'-auAmountOth is effective; '0'-auAmountOth is invalid
     */
    public void setAmountOthFlag(byte amountOthFlag) {
        this.amountOthFlag = amountOthFlag;
    }

    /**
     * @return get the other amount;
     */
    public byte[] getAmountOth() {
        return amountOth;
    }

    /**
     * @param amountOth get the other amount;
     */
    public void setAmountOth(byte[] amountOth) {
        // The other amount uses the same 6-byte layout and has its own flag, amountOthFlag.
        copyBytes(this.amountOth, amountOth);
    }

    /**
     * @return get the Date flag '1'-auDate is effective; '0'-auDate is invalid
     */
    public byte getDateFlag() {
        return dateFlag;
    }

    /**
     * @param dateFlag get the Date flag '1'-auDate is effective; '0'-auDate is invalid
     */
    public void setDateFlag(byte dateFlag) {
        this.dateFlag = dateFlag;
    }

    /**
     * @return get the transaction date YYMMDD
     */
    public byte[] getDate() {
        return date;
    }

    /**
     * @param date get the transaction date YYMMDD
     */
    public void setDate(byte[] date) {
        // Leaves dateFlag unchanged. The date is a fixed 3 bytes.
        copyBytes(this.date, date);
    }

    /**
     * @return get the Time flag '1'-auTime is effective; '0'-auTime is invalid
     */
    public byte getTimeFlag() {
        return timeFlag;
    }

    /**
     * @param timeFlag get the Time flag '1'-auTime is effective; '0'-auTime is invalid
     */
    public void setTimeFlag(byte timeFlag) {
        this.timeFlag = timeFlag;
    }

    /**
     * @return get the transaction time HHMMSS
     */
    public byte[] getTime() {
        return time;
    }

    /**
     * @param time get the transaction time HHMMSS
     */
    public void setTime(byte[] time) {
        // Leaves timeFlag unchanged. The time is a fixed 3 bytes.
        copyBytes(this.time, time);
    }

    /**
     * @return get the transaction country code flag. '1'-auCntCode is effective; '0'-auCntCode is invalid
     */
    public byte getCntCFlag() {
        return cntCFlag;
    }

    /**
     * @param cntCFlag get the transaction country code flag. '1'-auCntCode is effective; '0'-auCntCode is invalid
     */
    public void setCntCFlag(byte cntCFlag) {
        this.cntCFlag = cntCFlag;
    }

    /**
     * @return get the transaction country code.
     */
    public byte[] getCntCode() {
        return cntCode;
    }

    /**
     * @param cntCode get the transaction country code.
     */
    public void setCntCode(byte[] cntCode) {
        // The country code and the currency code are separate 2-byte fields, each with its own
        // flag, cntCFlag and curCFlag.
        copyBytes(this.cntCode, cntCode);
    }

    /**
     * @return get the transaction currency code flag '1'-auCurCode is effective; '0'-auCurCode is invalid
     */
    public byte getCurCFlag() {
        return curCFlag;
    }

    /**
     * @param curCFlag get the transaction currency code flag '1'-auCurCode is effective; '0'-auCurCode is invalid
     */
    public void setCurCFlag(byte curCFlag) {
        this.curCFlag = curCFlag;
    }

    /**
     * @return get the transaction currency code ISO 4217
     * <p>
     * 获取交易货币代码 ISO 4217
     */
    public byte[] getCurCode() {
        return curCode;
    }

    /**
     * @param curCode get the transaction currency code ISO 4217
     */
    public void setCurCode(byte[] curCode) {
        // Leaves curCFlag unchanged.
        copyBytes(this.curCode, curCode);
    }

    /**
     * @return get the ATC flag '1'-auATC is effective; '0'-auATC is invalid
     */
    public byte getAtcFlag() {
        return atcFlag;
    }

    /**
     * @param atcFlag get the ATC flag '1'-auATC is effective; '0'-auATC is invalid
     */
    public void setAtcFlag(byte atcFlag) {
        this.atcFlag = atcFlag;
    }

    /**
     * @return get the transaction ATC
     */
    public byte[] getAtc() {
        return atc;
    }

    /**
     * @param atc get the transaction ATC
     */
    public void setAtc(byte[] atc) {
        // Leaves atcFlag unchanged. The ATC is a fixed 2 bytes.
        copyBytes(this.atc, atc);
    }

    /**
     * @return get the Service flag '1'-ucServeType is effective; '0'-ucServeType is invalid
     */
    public byte getSevFlag() {
        return sevFlag;
    }

    /**
     * @param sevFlag get the Service flag '1'-ucServeType is effective; '0'-ucServeType is invalid
     */
    public void setSevFlag(byte sevFlag) {
        this.sevFlag = sevFlag;
    }

    /**
     * @return get the Service Type
     */
    public byte getServeType() {
        return serveType;
    }

    /**
     * @param serveType get the Service Type
     */
    public void setServeType(byte serveType) {
        // serveType is marked valid by sevFlag, not by a flag of its own name. It is a single byte
        // with no length.
        this.serveType = serveType;
    }

    /**
     * @return get the Merchant Name Extensions Flag '1'-szMchName is effective; '0'-szMchName is invalid
     */
    public byte getMchFlag() {
        return mchFlag;
    }

    /**
     * @param mchFlag get the Merchant Name Extensions Flag '1'-szMchName is effective; '0'-szMchName is invalid
     */
    public void setMchFlag(byte mchFlag) {
        this.mchFlag = mchFlag;
    }

    /**
     * @return get the Merchant Name
     */
    public byte[] getMchName() {
        // No length field. The whole 30-byte buffer is returned, so leftover bytes past the name
        // come back too.
        return mchName;
    }

    /**
     * @param mchName get the Merchant Name
     */
    public void setMchName(byte[] mchName) {
        copyBytes(this.mchName, mchName);
    }

    /**
     * @return get the Extensions Data
     */
    public byte[] getTlv() {
        // Bounded by tlvLength within the 256-byte buffer, which is 0 until setTlv is called.
        return ByteUtils.copyOfRange(tlv, 0, tlvLength & 0xFF);
    }

    /**
     * @param tlv get the Extensions Data
     */
    public void setTlv(byte[] tlv) {
        copyBytes(this.tlv, tlv);
        // The length is kept in one byte, so only its low 8 bits are recorded. Null records 0.
        this.tlvLength = (byte)((tlv == null ? 0 : tlv.length)&0xff);
    }

    @Override
    protected String[] fieldNames() {
        // Each flag name precedes the value it governs, ucServeType follows ucSevFlg, and ucTLVLen
        // precedes auTLV, all as declared.
        return new String[]{
                "amountFlag",
                "amount",
                "amountOthFlag",
                "amountOth",
                "dateFlag",
                "date",
                "timeFlag",
                "time",
                "cntCFlag",
                "cntCode",
                "curCFlag",
                "curCode",
                "atcFlag",
                "atc",
                "sevFlag",
                "serveType",
                "mchFlag",
                "mchName",
                "tlvLength",
                "tlv"
        };
    }
}
