package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * TermCapability结构
 */
public class TermCapability extends ReflectivePacket{


	/**
	 * The fields are package-private, so code in this package can assign them without going
	 * through the setters.
	 */
	byte   cTmType;
	byte[] tTmCap = new byte[3];
	byte[] tTmCapAd = new byte[5];

	/**
	 * The flags from cSupPSESelect through cSupTDOLFlg are single bytes, each with its own getter
	 * and setter.
	 */
	byte   cSupPSESelect;
	byte   cSupAppConfirm;
	byte   cSupAppDispOrder;
	byte   cSupMulLang;
	byte   cSupIssCertCheck;
	byte   cSupDDOLFlg;
	byte   cSupBypassPIN;
	byte   cSupFlrLmtCheck;
	byte   cSupRndOnlineSlt;
	byte   cSupVeloCheck;
	byte   cSupTransLog;
	byte   cSupExcptCheck;
	/**
	 * This flag is separate from the field of the same name in TerminalConfig; setting one does
	 * not change the other.
	 */
	byte   cTmRmCheckFlg;
	byte   cSupTmActionCode;
	byte   cSupForceOnline;
	byte   cSupForceAccept;
	byte   cSupAdvice;
	byte   cSupIssVoiceRef;
	byte   cSupCardVoiceRef;
	byte   cSupBatchCollect;
	byte   cSupOnlineCollect;
	byte   cSupTDOLFlg;
	byte[] cPOSEntryMode = new byte[3];
	/**
	 * tHashVal and tRFU have no accessors here but are listed in fieldNames.
	 */
	byte[] tHashVal = new byte[20];
	byte[] tRFU = new byte[2];

	@Override
	protected String[] fieldNames() {
		// All 28 fields appear here by name; a renamed or added field must be mirrored in this
		// list.
		return new String[]{"cTmType","tTmCap","tTmCapAd",
				"cSupPSESelect","cSupAppConfirm","cSupAppDispOrder",
				"cSupMulLang","cSupIssCertCheck","cSupDDOLFlg",
				"cSupBypassPIN","cSupFlrLmtCheck","cSupRndOnlineSlt",
				"cSupVeloCheck","cSupTransLog","cSupExcptCheck",
				"cTmRmCheckFlg","cSupTmActionCode","cSupForceOnline",
				"cSupForceAccept","cSupAdvice","cSupIssVoiceRef",
				"cSupCardVoiceRef","cSupBatchCollect",
				"cSupOnlineCollect","cSupTDOLFlg","cPOSEntryMode",
				"tHashVal","tRFU"};
	}

    @Override
	public Object clone() throws CloneNotSupportedException {
		// clone delegates to copy, so no CloneNotSupportedException reaches the caller; copy
		// returns null if the superclass refuses.
		return copy();
	}
	public TermCapability copy(){
		TermCapability result = null;
		try {
			result = (TermCapability) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @return the cTmType
	 */
	public byte getTmType() {
		return cTmType;
	}

	/**
	 * @param tmType the cTmType to set
	 */
	public void setTmType(byte tmType) {
		// Single-byte flags and values are stored as given; no setter in this class checks a
		// range.
		this.cTmType = tmType;
	}

	/**
	 * @return the tTmCap
	 */
	public byte[] getTmCap() {
		// Returns the 3-byte field array itself, so writes into the result change this object;
		// getTmCapAd and getPosEntryMode behave the same.
		return tTmCap;
	}

	/**
	 * @param tmCap the tTmCap to set
	 */
	public void setTmCap(byte[] tmCap) {
		// The field is passed to copyBytes rather than reassigned, so it keeps its declared length
		// of 3 bytes, as tTmCapAd keeps 5 and cPOSEntryMode keeps 3.
		copyBytes(this.tTmCap,tmCap);
	}

	/**
	 * @return the tTmCapAd
	 */
	public byte[] getTmCapAd() {
		return tTmCapAd;
	}

	/**
	 * @param tmCapAd the tTmCapAd to set
	 */
	public void setTmCapAd(byte[] tmCapAd) {
		copyBytes(this.tTmCapAd,tmCapAd);
	}

	/**
	 * @return the cSupPSESelect
	 */
	public byte getSupPseSelect() {
		return cSupPSESelect;
	}

	/**
	 * @param supPseSelect the cSupPSESelect to set
	 */
	public void setSupPseSelect(byte supPseSelect) {
		this.cSupPSESelect = supPseSelect;
	}

	/**
	 * @return the cSupAppConfirm
	 */
	public byte getSupAppConfirm() {
		return cSupAppConfirm;
	}

	/**
	 * @param supAppConfirm the cSupAppConfirm to set
	 */
	public void setSupAppConfirm(byte supAppConfirm) {
		this.cSupAppConfirm = supAppConfirm;
	}

	/**
	 * @return the cSupAppDispOrder
	 */
	public byte getSupAppDispOrder() {
		return cSupAppDispOrder;
	}

	/**
	 * @param supAppDispOrder the cSupAppDispOrder to set
	 */
	public void setSupAppDispOrder(byte supAppDispOrder) {
		this.cSupAppDispOrder = supAppDispOrder;
	}

	/**
	 * @return the cSupMulLang
	 */
	public byte getSupMulLang() {
		return cSupMulLang;
	}

	/**
	 * @param supMulLang the cSupMulLang to set
	 */
	public void setSupMulLang(byte supMulLang) {
		this.cSupMulLang = supMulLang;
	}

	/**
	 * @return the cSupIssCertCheck
	 */
	public byte getSupIssCertCheck() {
		return cSupIssCertCheck;
	}

	/**
	 * @param supIssCertCheck the cSupIssCertCheck to set
	 */
	public void setSupIssCertCheck(byte supIssCertCheck) {
		this.cSupIssCertCheck = supIssCertCheck;
	}

	/**
	 * @return the cSupDDOLFlg
	 */
	public byte getSupDdolFlag() {
		return cSupDDOLFlg;
	}

	/**
	 * @param supDdolFlag the cSupDDOLFlg to set
	 */
	public void setSupDdolFlag(byte supDdolFlag) {
		this.cSupDDOLFlg = supDdolFlag;
	}

	/**
	 * @return the cSupBypassPIN
	 */
	public byte getSupBypassPin() {
		return cSupBypassPIN;
	}

	/**
	 * @param supBypassPin the cSupBypassPIN to set
	 */
	public void setSupBypassPin(byte supBypassPin) {
		this.cSupBypassPIN = supBypassPin;
	}

	/**
	 * @return the cSupFlrLmtCheck
	 */
	public byte getSupFlrLmtCheck() {
		return cSupFlrLmtCheck;
	}

	/**
	 * @param supFlrLmtCheck the cSupFlrLmtCheck to set
	 */
	public void setSupFlrLmtCheck(byte supFlrLmtCheck) {
		this.cSupFlrLmtCheck = supFlrLmtCheck;
	}

	/**
	 * @return the cSupRndOnlineSlt
	 */
	public byte getSupRndOnlineSlt() {
		return cSupRndOnlineSlt;
	}

	/**
	 * @param supRndOnlineSlt the cSupRndOnlineSlt to set
	 */
	public void setSupRndOnlineSlt(byte supRndOnlineSlt) {
		this.cSupRndOnlineSlt = supRndOnlineSlt;
	}


	/**
	 * @return the cSupVeloCheck
	 */
	public byte getSupVeloCheck() {
		return cSupVeloCheck;
	}


	/**
	 * @param supVeloCheck the cSupVeloCheck to set
	 */
	public void setSupVeloCheck(byte supVeloCheck) {
		this.cSupVeloCheck = supVeloCheck;
	}

	/**
	 * @return the cSupTransLog
	 */
	public byte getSupTransLog() {
		return cSupTransLog;
	}

	/**
	 * @param supTransLog the cSupTransLog to set
	 */
	public void setSupTransLog(byte supTransLog) {
		this.cSupTransLog = supTransLog;
	}

	/**
	 * @return the cSupExcptCheck
	 */
	public byte getSupExcptCheck() {
		return cSupExcptCheck;
	}

	/**
	 * @param supExcptCheck the cSupExcptCheck to set
	 */
	public void setSupExcptCheck(byte supExcptCheck) {
		this.cSupExcptCheck = supExcptCheck;
	}


	/**
	 * @return the cTmRmCheckFlg
	 */
	public byte getTmRmCheckFlg() {
		// Reads this class's own copy of the flag, not the one in TerminalConfig.
		return cTmRmCheckFlg;
	}

	/**
	 * @param tmRmCheckFlg the cTmRmCheckFlg to set
	 */
	public void setTmRmCheckFlg(byte tmRmCheckFlg) {
		this.cTmRmCheckFlg = tmRmCheckFlg;
	}

	/**
	 * @return the cSupTmActionCode
	 */
	public byte getSupTmActionCode() {
		return cSupTmActionCode;
	}

	/**
	 * @param cSupTmActionCode the cSupTmActionCode to set
	 */
	public void setSupTmActionCode(byte cSupTmActionCode) {
		this.cSupTmActionCode = cSupTmActionCode;
	}

	/**
	 * @return the cSupForceOnline
	 */
	public byte getSupForceOnline() {
		return cSupForceOnline;
	}

	/**
	 * @param cSupForceOnline the cSupForceOnline to set
	 */
	public void setSupForceOnline(byte cSupForceOnline) {
		this.cSupForceOnline = cSupForceOnline;
	}

	/**
	 * @return the cSupForceAccept
	 */
	public byte getSupForceAccept() {
		return cSupForceAccept;
	}

	/**
	 * @param cSupForceAccept the cSupForceAccept to set
	 */
	public void setSupForceAccept(byte cSupForceAccept) {
		this.cSupForceAccept = cSupForceAccept;
	}

	/**
	 * @return the cSupAdvice
	 */
	public byte getSupAdvice() {
		return cSupAdvice;
	}

	/**
	 * @param cSupAdvice the cSupAdvice to set
	 */
	public void setSupAdvice(byte cSupAdvice) {
		this.cSupAdvice = cSupAdvice;
	}

	/**
	 * @return the cSupIssVoiceRef
	 */
	public byte getSupIssVoiceRef() {
		return cSupIssVoiceRef;
	}

	/**
	 * @param cSupIssVoiceRef the cSupIssVoiceRef to set
	 */
	public void setSupIssVoiceRef(byte cSupIssVoiceRef) {
		this.cSupIssVoiceRef = cSupIssVoiceRef;
	}

	/**
	 * @return the cSupCardVoiceRef
	 */
	public byte getSupCardVoiceRef() {
		return cSupCardVoiceRef;
	}

	/**
	 * @param cSupCardVoiceRef the cSupCardVoiceRef to set
	 */
	public void setSupCardVoiceRef(byte cSupCardVoiceRef) {
		this.cSupCardVoiceRef = cSupCardVoiceRef;
	}

	/**
	 * @return the cSupBatchCollect
	 */
	public byte getSupBatchCollect() {
		return cSupBatchCollect;
	}

	/**
	 * @param cSupBatchCollect the cSupBatchCollect to set
	 */
	public void setSupBatchCollect(byte cSupBatchCollect) {
		this.cSupBatchCollect = cSupBatchCollect;
	}

	/**
	 * @return the cSupOnlineCollect
	 */
	public byte getSupOnlineCollect() {
		return cSupOnlineCollect;
	}

	/**
	 * @param cSupOnlineCollect the cSupOnlineCollect to set
	 */
	public void setSupOnlineCollect(byte cSupOnlineCollect) {
		this.cSupOnlineCollect = cSupOnlineCollect;
	}

	/**
	 * @return the cSupTDOLFlg
	 */
	public byte getSupTdolFlag() {
		return cSupTDOLFlg;
	}

	/**
	 * @param cSupTDOLFlg the cSupTDOLFlg to set
	 */
	public void setSupTdolFlag(byte cSupTDOLFlg) {
		this.cSupTDOLFlg = cSupTDOLFlg;
	}

	/**
	 * @return the cPOSEntryMode
	 */
	public byte[] getPosEntryMode() {
		return cPOSEntryMode;
	}

	/**
	 * @param cPOSEntryMode the cPOSEntryMode to set
	 */
	public void setPosEntryMode(byte[] cPOSEntryMode) {
		copyBytes(this.cPOSEntryMode,cPOSEntryMode);
	}

}
