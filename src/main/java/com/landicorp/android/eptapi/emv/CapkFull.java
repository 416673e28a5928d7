package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Capk结构
 */
public class CapkFull extends ReflectivePacket{


	private byte[]   cRid = new byte[5];
	private byte   cIndex;
	private byte   cModLen;
	private byte[]  cMod = new byte[248];
	private byte   cExpLen;
	private byte[]  cExp = new byte[3];
	private byte[]  cExpDate= new byte[4];
	private byte   cHashFlg;
	private byte[]  cHash = new byte[20];
	
	@Override
	protected String[] fieldNames() {
		// Each of the nine strings must match a field name above.
		return new String[]{"cRid","cIndex","cModLen","cMod",
                            "cExpLen","cExp","cExpDate","cHashFlg","cHash"};
		}
	
    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public CapkFull copy(){
		CapkFull result = null;
		try {
			result = (CapkFull) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * @return the cRid
	 */
	public byte[] getRid() {
		return cRid;
	}
	/**
	 * @param crid the cRid to set
	 */
	public void setRid(byte[] crid) {
		copyBytes(this.cRid,crid);
	}
	/**
	 * @return the cIndex
	 */
	public byte getIndex() {
		return cIndex;
	}
	/**
	 * @param cindex the cIndex to set
	 */
	public void setIndex(byte cindex) {
		this.cIndex = cindex;
	}
	/**
	 * @return the mod
	 */
	public byte[] getMod() {
		// Returns the first cModLen bytes of the 248-byte cMod buffer.
		return ByteUtils.copyOfRange(cMod,0,cModLen & 0xFF);
	}
	/**
	 * @param mod the mod to set
	 */
	public void setMod(byte[] mod) {
		copyBytes(this.cMod,mod);
		// cModLen follows the caller's array length, so getMod returns as many bytes as were
		// passed in.
		this.cModLen = (byte)(mod.length & 0xff);
	}
	/**
	 * @return the exp
	 */
	public byte[] getExp() {
		// Same pairing with cExpLen over a 3-byte buffer: a 1-byte exponent is stored with cExpLen
		// 1 and getExp returns 1 byte.
		return ByteUtils.copyOfRange(cExp,0,cExpLen);
	}
	/**
	 * @param exp the exp to set
	 */
	public void setExp(byte[] exp) {
		copyBytes(this.cExp,exp);
		this.cExpLen = (byte)(exp.length & 0xff);
	}
	/**
	 * @return the cExpDate
	 */
	public byte[] getExpDate() {
		return cExpDate;
	}
	/**
	 * @param cExpDate the cExpDate to set
	 */
	public void setExpDate(byte[] cExpDate) {
		copyBytes(this.cExpDate,cExpDate);
	}
	/**
	 * @return the cHashFlg
	 */
	public byte getHashFlag() {
		return cHashFlg;
	}
	/**
	 * @param cHashFlg the cHashFlg to set
	 */
	public void setHashFlag(byte cHashFlg) {
		this.cHashFlg = cHashFlg;
	}
	/**
	 * @return the cHash
	 */
	public byte[] getHash() {
		// Returns the 20-byte field array itself; cHashFlg is stored separately and never checked
		// against it here.
		return cHash;
	}
	/**
	 * @param cHash the cHash to set
	 */
	public void setHash(byte[] cHash) {
		copyBytes(this.cHash,cHash);
	}



}
