/*
 * Read-only view of one log application entry: the fields are package-private and have no setters,
 * and the getters trim the AID to cLenAID bytes or turn the lock byte into a boolean.
 */
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * 日志信息
 */
public class LogAppInfo extends ReflectivePacket{

	private static final long serialVersionUID2 = 1L;

	byte[] tAid = new byte[16];
	byte cLenAID;
	byte cLogFSI;
	byte cLogNum;
	/**
	 * 应用锁定标记 0：未锁定，1：已锁定
	 */
	byte cAppIsLock;
	@Override
	protected String[] fieldNames() {
		return new String[]{"tAid","cLenAID","cLogFSI","cLogNum","cAppIsLock"};
	}
	/**
	 * @return the tAid
	 */
	public byte[]  getAid() {
		return ByteUtils.copyOfRange(this.tAid,0,this.cLenAID);
	}
	/**
	 * @return the cLogFSI
	 */
	public byte getLogFsi() {
		return cLogFSI;
	}
	/**
	 * @return the cLogNum
	 */
	public int getLogNum() {
		// The byte widens with sign extension, so a stored 0x80 comes back as -128.
		return cLogNum;
	}
	/**
	 * @return 应用是否已锁定
	 */
	public boolean isAppLocked(){
		// Only exactly 1 counts as locked; any other value, such as 2, reads as unlocked.
		return this.cAppIsLock == 1;
	}
}
