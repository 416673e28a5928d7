package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * 应用信息结构
 */
public class AppInfo  extends ReflectivePacket{

	private byte[] tAID = new byte[16];
	private byte   cLenAID;
	private byte[] tAppLabel = new byte[16];
	private byte   cLenLabel;
	private byte[] tAPN = new byte[16];
	private byte   cLenAPN;
	/**
	 * 应用优先指示符
	 */
	private byte   cAPID;
	/**
	 * 选择标识
	 */
	private byte   cFlgAPID;
	/**
	 * 
	 * 语言偏好
	 */
	private byte[] sLangPref = new byte[4*2];
	/**
	 * 
	 * 语言偏好长度
	 */
	private byte   cLenLangPref;
	/**
	 * 入选密钥对索引
	 */
	private byte   cIssCTIndex;
	/**
	 * 入选密钥对标识
	 */
	private byte   cFlgIssCTIndex;

	@Override
	protected String[] fieldNames() {
		// Each of the twelve strings must match a field name above; a renamed field must be
		// renamed here too.
		return new String[]{"tAID","cLenAID","tAppLabel","cLenLabel",
				"tAPN","cLenAPN","cAPID","cFlgAPID",
				"sLangPref","cLenLangPref","cIssCTIndex","cFlgIssCTIndex"};
	}
	
    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public AppInfo copy(){
		AppInfo result = null;
		try {
			result = (AppInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @return the tAID
	 */
	public byte[]  getAid() {
		// Returns only the first cLenAID bytes; after setAid with a 7-byte AID, cLenAID is 7 and 7
		// bytes come back.
		return ByteUtils.copyOfRange(this.tAID,0,this.cLenAID);
	}

	/**
	 * @param aid the tAID to set
	 */
	public void setAid(byte[] aid) {
		copyBytes(this.tAID,aid);
		// Each length byte is set from the caller's array, so each setter and its getter agree on
		// how many bytes count.
		this.cLenAID = (byte)(aid.length & 0xff);
	}

	/**
	 * @return the tAppLabel
	 */
	public byte[]  getAppLabel() {
		return ByteUtils.copyOfRange(this.tAppLabel,0,this.cLenLabel);
	}

	/**
	 * @param appLabel the tAppLabel to set
	 */
	public void setAppLabel(byte[] appLabel) {
		copyBytes(this.tAppLabel,appLabel);
		this.cLenLabel = (byte)(appLabel.length & 0xff);
	}

	/**
	 * @return the tAPN
	 */
	public byte[]  getApn() {
		return ByteUtils.copyOfRange(this.tAPN,0,this.cLenAPN);
	}

	/**
	 * @param apn the tAPN to set
	 */
	public void setApn(byte[] apn) {
		copyBytes(this.tAPN,apn);
		this.cLenAPN = (byte)(apn.length & 0xff);
	}

	/**
	 * @return the cAPID
	 */
	public byte getApId() {
		return cAPID;
	}

	/**
	 * @param apid the cAPID to set
	 */
	public void setApId(byte apid) {
		this.cAPID = apid;
	}

	/**
	 * @return the cFlgAPID
	 */
	public byte getApIdFlag() {
		return cFlgAPID;
	}

	/**
	 * @param apIdFlag the cFlgAPID to set
	 */
	public void setApIdFlag(byte apIdFlag) {
		this.cFlgAPID = apIdFlag;
	}

	/**
	 * @return the sLangPref
	 */
	public byte[]  getLangPref() {
		// The buffer holds 4*2 = 8 bytes, and cLenLangPref says how many of them are returned.
		return ByteUtils.copyOfRange(this.sLangPref,0,this.cLenLangPref);
	}


	/**
	 * @param langPref the sLangPref to set
	 */
	public void setLangPref(byte[] langPref) {
		copyBytes(this.sLangPref,langPref);
		// Same rule as the other setters; the cast without the 0xff mask gives the same byte.
		this.cLenLangPref = (byte)(langPref.length);
	}

	/**
	 * @return the cIssCTIndex
	 */
	public byte getIssCtIndex() {
		return cIssCTIndex;
	}

	/**
	 * @param issCtIndex the cIssCTIndex to set
	 */
	public void setIssCtIndex(byte issCtIndex) {
		this.cIssCTIndex = issCtIndex;
	}

	/**
	 * @return the cFlgIssCTIndex
	 */
	public byte getIssCtIndexFlag() {
		return cFlgIssCTIndex;
	}

	/**
	 * @param issCtIndexFlag the cFlgIssCTIndex to set
	 */
	public void setIssCtIndexFlag(byte issCtIndexFlag) {
		this.cFlgIssCTIndex = issCtIndexFlag;
	}

	
	

}
