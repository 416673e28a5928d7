/*
 * Static helpers for byte arrays: hex encoding and decoding, a lenient range copy, concatenation,
 * and conversion between int and 4-byte arrays in either byte order. fromHex relies on
 * hexCharToByte, which maps any non-hex character to 0 instead of failing. Several helpers report
 * bad input through return values rather than exceptions. copyOfRange returns null for an invalid
 * start. The bytesToInt methods return -1 for arrays longer than four bytes.
 */
package com.landicorp.android.eptapi.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteUtils
{
    /**
     * 把字节数组转换成一个十六进制字符串
     * @param buffer 输入的字节数组
     * @return 返回转换后的字符串
     */
    public static String toHex(byte[] buffer)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer)
        {
            // Masking with 0xFF turns negative bytes into 0..255 before formatting, and
            // single-digit results get a leading zero; e.g. byte -1 gives "ff" and 10 gives "0a",
            // both upper-cased at the end.
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1)
                sb.append('0');
            sb.append(s);
        }
        return sb.toString().toUpperCase();
    }
    
    /**
     * 把十六进制字符串转换成一个字节数组
     * @param str 输入的字符串
     * @return 返回转换后的字节数组
     */
    public static byte[] fromHex(String str)
    {
    	// The length is rounded up, and an odd-length string gets a trailing '0' so its last digit
    	// becomes a high nibble; e.g. "ABC" becomes the bytes AB and C0.
    	byte[] buf = new byte[(str.length() +1)/2];
        if((str.length() & 1) == 1)
        {
        	str += '0';
        }
        
        for(int i = 0; i < buf.length; i++)
        {
            buf[i] = (byte)((hexCharToByte(str.charAt(i * 2)) << 4) | hexCharToByte(str.charAt(i * 2 + 1)));
        }
        return buf;
    }

    /**
     * 比Arrays.copyOfRange更为宽容
     * @param buffer 源数组
     * @param from 开始位置
     * @param count 数据长度，为负或超限时取到末尾
     * @return 返回截取后的数组，开始位置无效时返回null
     */
    public static byte[] copyOfRange(byte[] buffer,int from, int count)
    {
        // A start below 0 or at or past the end yields null, so an empty buffer always yields
        // null; the count is then clipped, e.g. length 10, from 8 and count 5 give 2 bytes.
        if(from < 0 || buffer.length <= from)
        	return null;
        if(count < 0 || buffer.length < from + count)
        	count = buffer.length - from;
        byte[] newbuf = new byte[count];
        System.arraycopy(buffer, from, newbuf, 0, count);
        return newbuf;
    }

    /**
     * 合并多个字节数组成一个字节数组
     * @param arrays 多个字节数组
     * @return 返回合并后的一个字节数组
     */
    public static byte[] concat(byte[]... arrays)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            for(byte[] array : arrays)
            {
                // A null element aborts with IllegalArgumentException, which is not caught here;
                // the finally block still closes the stream.
                if(array == null)
                	throw new IllegalArgumentException("");
                
                bos.write(array);
            }
            return bos.toByteArray();
        }
        catch (IOException e)
        {
            // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so this catch
            // is required, and the method returns null after it.
            e.printStackTrace();
        }
        finally
        {
        	try
			{
                bos.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 把字节数组按大端字节序转换为整数
     * @param buffer 输入的字节数组
     * @return 返回字节数组表示的整数
     */
    public static int bytesToIntBigEndian(byte[] buffer)
    {
    	// More than four bytes cannot fit an int, so -1 is returned; shorter arrays are
    	// zero-extended, e.g. {0x01, 0x02} gives 0x0102 = 258.
    	if(buffer.length > 4)
    		return -1;
    	
    	int r = 0;
    	int last = buffer.length -1;
    	for(int i = 0; i < buffer.length; i ++)
    	{
    		// (last - i) << 3 is the bit shift in bits, so the first byte gets the highest shift.
    		r |= (buffer[i] & 0xFF) << ((last - i)<<3);
    	}
        return r;
    }
    
    /**
     * 把字节数组按小端字节序转换为整数
     * @param buffer 输入的字节数组
     * @return 返回字节数组表示的整数
     */
    public static int bytesToIntLittleEndian(byte[] buffer)
    {
    	if(buffer.length > 4)
    		return -1;
    	
    	int r = 0;
    	for(int i = 0; i < buffer.length; i ++)
    	{
    		// The first byte gets shift 0, so {0x01, 0x02} gives 0x0201 = 513.
    		r |= (buffer[i] & 0xFF) << (i<<3);
    	}
        return r;
    }
   
    /**
     * 把整数转换成长度为4的字节数组，按大端字节序
     * @param r 输入的整数
     * @return 返回整数表示的字节数组
     */
    public static byte[] intToBytesBigEndian(int r)
    {
    	byte[] buffer = new byte[4];
        for (int i= 0; i< buffer.length; i++)
        {
            // Shift binds tighter than &, so this is (r >> shift) & 0xFF; i = 0 takes bits 24 to
            // 31, e.g. 0x01020304 gives 01 02 03 04.
            int v = r >> ((3 - i) << 3)& 0xFF;
            buffer[i] = (byte)v;
        }
        return buffer;    	
    }
    
    /**
     * 把整数转换成长度为4的字节数组，按小端字节序
     * @param r 输入的整数
     * @return 返回整数表示的字节数组
     */
    public static byte[] intToBytesLittleEndian(int r)
    {
    	byte[] buffer = new byte[4];
        for (int i= 0; i< buffer.length; i++)
        {
            // Byte i takes bits 8i to 8i+7, so 0x01020304 gives 04 03 02 01.
            int v = r >> (i << 3)& 0xFF;
            buffer[i] = (byte)v;
        }
        return buffer;
    }

    /**
     * 把十六进制字符转换成一个字节
     * @param c 输入的字符
     * @return 返回转换后的字节
     */
    public static byte hexCharToByte(char c)
    {
        // Both letter cases are accepted; any other character, including spaces, yields 0 rather
        // than an error.
        if (c <= 'f' && c >= 'a')
            return (byte)(c-'a'+10);
        else if (c <= 'F' && c >= 'A')
            return (byte)(c-'A'+10);
        else if (c <= '9' && c >= '0')
            return (byte)(c-'0');
        else
            return 0;
    }
}
