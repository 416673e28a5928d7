/*
 * Holds one AID entry as fixed-size fields: a 16-byte name buffer with its length byte, a flag and
 * two reserved bytes. The setter records the name length, and the getter returns only that many
 * leading bytes.
 */
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * AID结构
 */
public class AidInfo extends ReflectivePacket{


	private byte  aidLen;
	private byte[]   aidName = new byte[16];
	private byte   flag;
	private byte[]  tRFU = new byte[2];
	
	@Override
	protected String[] fieldNames() {
		// Lists all four declared fields in declaration order.
		return new String[]{"aidLen","aidName","flag","tRFU"};
	}
	
    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public AidInfo copy(){
		AidInfo result = null;
		try {
			result = (AidInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Null comes back when super.clone throws, because the exception is only printed; clone
		// passes that null on.
		return result;
	}
	/**
	 * @return the aidName
	 */
	public byte[] getAidName() {
		return ByteUtils.copyOfRange(aidName,0,aidLen);
	}
	/**
	 * @param aidName the aidName to set
	 */
	public void setAidName(byte[] aidName) {
		// aidLen takes the value indexOfNull gives for the caller's array, cast to a byte;
		// getAidName later returns that many leading bytes of the 16-byte buffer.
		this.aidLen = (byte)indexOfNull(aidName);
		copyBytes(this.aidName,aidName);
	}
	/**
	 * @return the flag
	 */
	public byte getFlag() {
		return flag;
	}
	/**
	 * @param flag the flag to set
	 */
	public void setFlag(byte flag) {
		this.flag = flag;
	}
}
