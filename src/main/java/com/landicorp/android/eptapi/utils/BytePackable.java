package com.landicorp.android.eptapi.utils;

/**
 * Converts an object to and from raw bytes; the implementation decides the byte layout.
 */
public interface BytePackable
{
	/**
	 * 解包
	 * @param buffer 输入的字节数组
	 * @return 成功返回true，失败返回false
	 */
	boolean unpack(byte[] buffer);
	
	/**
	 * 封包
	 * @return 成功返回数组，失败返回null
	 */
	byte[] pack();
}
