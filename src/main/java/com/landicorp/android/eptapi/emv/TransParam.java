/*
 * Holds the data for one transaction: two int amounts, a type byte, fixed 3-, 3- and 4-byte date,
 * time and trace buffers, and a reserved byte. Setters copy arrays into the fixed buffers through
 * copyBytes, while the array getters return those buffers directly.
 */
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * 交易信息参数，交易时使用的数据
 */
public class TransParam extends ReflectivePacket{

	/**
	 * Amounts are plain signed ints with no unit conversion here, so the largest value is
	 * 2147483647 in whatever unit the caller uses.
	 */
	private int   lAmntAuth;
	private int   lAmntOther;
	private byte   cTransType;
	private byte[] tDate = new byte[3];
	private byte[] tTime = new byte[3];
	private byte[] tTrace = new byte[4];
	/**
	 * Reserved byte with no accessor; it is still listed in fieldNames.
	 */
	private byte  cRFU;
	
	@Override
	protected String[] fieldNames() {
		return new String[]{"lAmntAuth","lAmntOther","cTransType",
				"tDate","tTime","tTrace","cRFU"};
	}

    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public TransParam copy(){
		TransParam result = null;
		try {
			result = (TransParam) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int getAmntAuth() {
		return lAmntAuth;
	}
	/**
	 * 授权金额
	 */
	public void setAmntAuth(int value) {
		this.lAmntAuth = value;
	}
	
	/**
	 * 其他金额
	 */
	public int getAmntOther() {
		return lAmntOther;
	}
	
	/**
	 * 其他金额
	 */
	public void setAmntOther(int value) {
		this.lAmntOther = value;
	}
	/**
	 * 交易类型
	 */
	public byte getTransType() {
		return cTransType;
	}
	/**
	 * 交易类型
	 */
	public void setTransType(byte transType) {
		this.cTransType = transType;
	}

	/**
	 * 日期
	 * </br> 3字节
	 */
	public byte[] getDate() {
		// The internal 3-byte array is returned, so edits through it change this object.
		return tDate;
	}
	/**
	 * 日期
	 * </br> 3字节
	 */
	public void setDate(byte[]  date) {
		copyBytes(tDate,date);
	}

	/**
	 * @return the tTime
	 */
	public byte[] getTime() {
		return tTime;
	}

	/**
	 * @param time the tTime to set
	 */
	public void setTime(byte[] time) {
		copyBytes(this.tTime,time);
	}

	/**
	 * @return the tTrace
	 */
	public byte[] getTrace() {
		return tTrace;
	}

	/**
	 * @param ttrace the tTrace to set
	 */
	public void setTrace(byte[] ttrace) {
		copyBytes(this.tTrace,ttrace);
	}

	
}
