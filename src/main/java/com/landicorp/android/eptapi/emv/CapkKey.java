package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * CapkKey结构
 */
public class CapkKey extends ReflectivePacket{


	private byte[]   cRid = new byte[5];
	private byte   cIndex;
	private byte   cKeyLen;
	private byte[]  tPubKey = new byte[248];
	private byte[]  cExpDate= new byte[4];
	
	@Override
	protected String[] fieldNames() {
		// Each string must match a field name above.
		return new String[]{"cRid","cIndex","cKeyLen","tPubKey","cExpDate"};
	}
	
    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public CapkKey copy(){
		CapkKey result = null;
		try {
			result = (CapkKey) super.clone();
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
	 * @return the public key
	 */
	public byte[] getPubKey() {
		// Returns the first cKeyLen bytes of the 248-byte buffer; after setPubKey with a 96-byte
		// key, 96 bytes come back.
		return ByteUtils.copyOfRange(tPubKey,0,cKeyLen & 0xFF);
	}
	/**
	 * @param mod the public key to set
	 */
	public void setPubKey(byte[] mod) {
		copyBytes(this.tPubKey,mod);
		// Set from the caller's array length once the bytes are copied.
		this.cKeyLen = (byte)(mod.length & 0xff);
	}
	/**
	 * @return the cExpDate
	 */
	public byte[] getExpDate() {
		// Returns the 4-byte field array itself; getRid does the same for its 5 bytes.
		return cExpDate;
	}
	/**
	 * @param cExpDate the cExpDate to set
	 */
	public void setExpDate(byte[] cExpDate) {
		copyBytes(this.cExpDate,cExpDate);
	}


}
