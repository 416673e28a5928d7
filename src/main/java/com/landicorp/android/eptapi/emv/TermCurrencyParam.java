package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * 终端参数货币结构
 */
public class TermCurrencyParam extends ReflectivePacket{


	private byte[] tTmCntrCode = new byte[2];
	private byte[] tAquirerID = new byte[6];
	private byte[] tMerchCatCode = new byte[2];
	private byte[] tTmTransCur = new byte[2];
	private byte   cTmTransCurExp;
	private byte[] tTmRefCurCode = new byte[2];
	private byte   tTmRefCurExp;
	private byte[] tTmRefCurConv = new byte[4];

	@Override
	protected String[] fieldNames() {
		// Each of the eight strings must match a field name above; a renamed field must be renamed
		// here too.
		return new String[]{"tTmCntrCode","tAquirerID","tMerchCatCode",
				"tTmTransCur","cTmTransCurExp","tTmRefCurCode",
				"tTmRefCurExp","tTmRefCurConv"};
	}

    @Override
	public Object clone() throws CloneNotSupportedException {
		// clone delegates to copy, so no CloneNotSupportedException reaches the caller; copy
		// returns null if the superclass refuses.
		return copy();
	}
	public TermCurrencyParam copy(){
		TermCurrencyParam result = null;
		try {
			result = (TermCurrencyParam) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @return the tTmCntrCode
	 */
	public byte[] getCntrCode() {
		// Returns the 2-byte field array itself; the other byte-array getters in this class also
		// return their fields directly.
		return tTmCntrCode;
	}

	/**
	 * @param cntrCode the tTmCntrCode to set
	 */
	public void setCntrCode(byte[] cntrCode) {
		// The field is passed to copyBytes rather than reassigned, so it stays the same 2-byte
		// array.
		copyBytes(this.tTmCntrCode,cntrCode);
	}

	/**
	 * @return the tAquirerID
	 */
	public byte[] getAcquirerId() {
		return tAquirerID;
	}

	/**
	 * @param acquirerId the tAquirerID to set
	 */
	public void setAcquirerId(byte[] acquirerId) {
		copyBytes(this.tAquirerID,acquirerId);
	}

	/**
	 * @return the tMerchCatCode
	 */
	public byte[] getMerchCatCode() {
		return tMerchCatCode;
	}

	/**
	 * @param merchCatCode the tMerchCatCode to set
	 */
	public void setMerchCatCode(byte[] merchCatCode) {
		copyBytes(this.tMerchCatCode,merchCatCode);
	}

	/**
	 * @return the tTmTransCur
	 */
	public byte[] getTransCur() {
		return tTmTransCur;
	}

	/**
	 * @param transCur the tTmTransCur to set
	 */
	public void setTransCur(byte[] transCur) {
		copyBytes(this.tTmTransCur,transCur);
	}

	/**
	 * @return the cTmTransCurExp
	 */
	public byte getTransCurExp() {
		// A single byte, stored as given with no range check.
		return cTmTransCurExp;
	}

	/**
	 * @param transCurExp the cTmTransCurExp to set
	 */
	public void setTransCurExp(byte transCurExp) {
		this.cTmTransCurExp = transCurExp;
	}

	/**
	 * @return the tTmRefCurCode
	 */
	public byte[] getRefCurCode() {
		return tTmRefCurCode;
	}

	/**
	 * @param refCurCode the tTmRefCurCode to set
	 */
	public void setRefCurCode(byte[] refCurCode) {
		copyBytes(this.tTmRefCurCode,refCurCode);
	}

	/**
	 * @return the tTmRefCurExp
	 */
	public byte getRefCurExp() {
		return tTmRefCurExp;
	}

	/**
	 * @param refCurExp the tTmRefCurExp to set
	 */
	public void setRefCurExp(byte refCurExp) {
		this.tTmRefCurExp = refCurExp;
	}

	/**
	 * @return the tTmRefCurConv
	 */
	public byte[] getRefCurConv() {
		return tTmRefCurConv;
	}

	/**
	 * @param refCurConv the tTmRefCurConv to set
	 */
	public void setRefCurConv(byte[] refCurConv) {
		// Copies into the existing 4-byte field, which keeps its size.
		copyBytes(this.tTmRefCurConv,refCurConv);
	}



}
