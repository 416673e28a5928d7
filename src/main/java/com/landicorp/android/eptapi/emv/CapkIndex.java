package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Capk索引结构
 */
public class CapkIndex extends ReflectivePacket{


	private byte   cIndex;
	private byte[]  cRid = new byte[5];
	private byte[]  cCertSn = new byte[3];
	/**
	 * tRFU has no accessor here but is listed in fieldNames.
	 */
	private byte[]   tRFU = new byte[3];
	
	@Override
	protected String[] fieldNames() {
		// Each string must match a field name above.
		return new String[]{"cIndex","cRid","cCertSn","tRFU"};
	}
	
    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public CapkIndex copy(){
		CapkIndex result = null;
		try {
			result = (CapkIndex) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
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
	 * @return the cRid
	 */
	public byte[] getRid() {
		// Returns the 5-byte field array itself, so writes into the result change this index;
		// getCertSn does the same for its 3 bytes.
		return cRid;
	}
	/**
	 * @param crid the cRid to set
	 */
	public void setRid(byte[] crid) {
		copyBytes(this.cRid,crid);
	}
	/**
	 * @return the cCertSn
	 */
	public byte[] getCertSn() {
		return cCertSn;
	}
	/**
	 * @param certSn the cCertSn to set
	 */
	public void setCertSn(byte[] certSn) {
		copyBytes(this.cCertSn,certSn);
	}

}
