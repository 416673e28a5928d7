/*
 * Base class for fixed-layout binary structures. A subclass lists field names in fieldNames, and
 * pack and unpack walk those fields by reflection in that order. Supported types are byte[], byte,
 * boolean, int and short; fields of other types are skipped without using bytes. Ints and shorts
 * are little-endian and zero-padded to 4- or 2-byte alignment from the packet start. pack pads the
 * total size to a multiple of 4 if any int appeared. A byte[] field's current length fixes its
 * size, so subclasses must allocate those arrays before either call.
 */
package com.landicorp.android.eptapi.utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ReflectivePacket implements BytePackable, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns the field names in wire order; they must be declared on the concrete subclass,
     * because getDeclaredField does not search superclasses.
     */
    protected abstract String[] fieldNames();

    @Override
    public boolean unpack(byte[] buffer)
    {
        String[] names = this.fieldNames();
        int offset = 0;
        for(int i = 0; i < names.length; i++)
        {
            Field field = null;
            try
            {
                // If the name is not found, the exception is only printed and field stays null, so
                // the isAccessible call below throws NullPointerException.
                field = getClass().getDeclaredField(names[i]);
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchFieldException e)
            {
                e.printStackTrace();
            }

            // Private fields are opened for reflection and their accessible flag is set back once
            // the value has been read or written.
            boolean wasAccessible = field.isAccessible();
            if(!wasAccessible)
            {
                field.setAccessible(true);
            }

            Class<?> type = field.getType();
            try
            {
                int pad = 0;
                if(type.isAssignableFrom(byte[].class))
                {
                    byte[] value = (byte[])field.get(this);
                    // Exactly value.length bytes are copied into the existing array; a null field
                    // or a buffer too short for it throws out of unpack.
                    System.arraycopy(buffer, offset, value, 0, value.length);
                    offset += value.length;
                }
                else if(type.isAssignableFrom(byte.class))
                {
                    field.setByte(this, buffer[offset]);
                    offset++;
                }
                else if(type.isAssignableFrom(boolean.class))
                {
                    field.setBoolean(this, buffer[offset] == 0 ? false : true);
                    offset++;
                }
                else if(type.isAssignableFrom(int.class))
                {
                    // Skips to the next multiple of 4: offset 5 gives pad 3 and reads the int at
                    // 8, while offset 8 gives pad 4, meaning already aligned, so nothing is
                    // skipped.
                    pad = 4 - offset%4;
                    if(pad != 4)
                    {
                        offset += pad;
                    }
                    
                    // Little-endian: the byte at offset is the lowest, matching intToBytes in
                    // pack.
                    int value = (buffer[offset + 3] & 0xFF) << 24
                              | (buffer[offset + 2] & 0xFF) << 16
                              | (buffer[offset + 1] & 0xFF) << 8
                              | (buffer[offset    ] & 0xFF);
                    field.setInt(this, value);
                    offset += 4;
                }
                else if(type.isAssignableFrom(short.class))
                {
                    // Same alignment for shorts with a unit of 2, e.g. offset 3 moves to 4.
                    pad = 2 - offset%2;
                    if(pad != 2)
                    {
                        offset += pad;
                    }
                    
                    short value = (short)((buffer[offset + 1] & 0xFF) << 8
                                        | (buffer[offset    ] & 0xFF));
                    field.setShort(this, value);
                    offset += 2;
                }

                if(!wasAccessible)
                    field.setAccessible(false);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
        // IllegalArgumentException and IllegalAccessException are only printed, so true is
        // returned regardless of them.
        return true;
    }

    @Override
    public byte[] pack()
    {
        // Each field's encoding is collected here in order; len keeps the running size, which
        // drives alignment and sizes the final buffer.
        List<byte[]> packsList = new ArrayList<byte[]>();
        String[] names = this.fieldNames();
        int len = 0;
        // This is set once any int is seen; only then is the total size padded to 4 at the end.
        boolean align4 = false;
        for(int i = 0; i < names.length; i++)
        {
            Field field = null;
            try
            {
                field = getClass().getDeclaredField(names[i]);
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchFieldException e)
            {
                e.printStackTrace();
            }

            boolean wasAccessible = field.isAccessible();
            if(!wasAccessible)
                field.setAccessible(true);

            Class<?> type = field.getType();
            try
            {
                byte[] pad = null;
                if(type.isAssignableFrom(byte[].class))
                {
                    byte[] value = (byte[])field.get(this);
                    packsList.add(value);
                    len += value.length;
                }
                else if(type.isAssignableFrom(byte.class))
                {
                    byte value = field.getByte(this);
                    packsList.add(byteToBytes(value));
                    len += 1;
                }
                else if(type.isAssignableFrom(boolean.class))
                {
                    boolean value = field.getBoolean(this);
                    packsList.add(booleanToBytes(value));
                    len += 1;
                }
                else if(type.isAssignableFrom(int.class))
                {
                    align4 = true;
                    // paddingBytes returns null when already aligned; e.g. after a 1-byte field
                    // len is 1, so 3 zero bytes precede the int and len is 8 after it.
                    pad = paddingBytes(4 - len%4, true);
                    if(pad != null)
                    {
                        packsList.add(pad);
                        len += pad.length;
                    }
                    
                    int value = field.getInt(this);
                    packsList.add(intToBytes(value));
                    len += 4;
                }
                else if(type.isAssignableFrom(short.class))
                {
                    // e.g. len 3 gives one zero byte before the short, which then starts at 4.
                    pad = paddingBytes(2 - len%2, false);
                    if(pad != null)
                    {
                        packsList.add(pad);
                        len += pad.length;
                    }
                    
                    short value = field.getShort(this);
                    packsList.add(shortToBytes(value));
                    len += 2;
                }

                if(!wasAccessible)
                    field.setAccessible(false);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        // Trailing pad: byte, int, byte gives len 9, so 3 zero bytes make the packet 12; without
        // ints the argument is 0 and nothing is added.
        byte[] pad = paddingBytes(align4 ? 4 - (len%4) : 0, align4);
        if(pad != null)
        {
            packsList.add(pad);
            len += pad.length;
        }

        // Every chunk, padding included, is copied in list order into one array of the computed
        // size.
        byte[] buffer = new byte[len];
        int offset = 0;
        for(byte[] array : packsList)
        {
            System.arraycopy(array, 0, buffer, offset, array.length);
            offset += array.length;
        }

        return buffer;
    }

    private byte[] intToBytes(int value)
    {
        // Low byte first, matching unpack; each cast keeps only the low 8 bits of its shifted
        // value.
        return new byte[]{(byte)(value&0xFF), (byte)(value>>8), (byte)(value>>16), (byte)(value>>24)};
    }

    private byte[] booleanToBytes(boolean value)
    {
        return new byte[]{(byte)(value?1:0)};
    }

    private byte[] byteToBytes(byte value)
    {
        return new byte[]{value};
    }

    private byte[] shortToBytes(short value)
    {
        // Little-endian like intToBytes: 0x1234 gives 34 12.
        return new byte[]{(byte)(value&0xFF), (byte)(value>>8)};
    }

    // 生成对齐用的补零字节，已对齐时返回null
    private byte[] paddingBytes(int len, boolean align4)
    {
        // len equals the alignment unit when the offset is already aligned (4 - 0 or 2 - 0), so
        // that value, like 0, means no padding.
        if(len == 0)
            return null;
        else if(align4 && len == 4)
            return null;
        else if(!align4 && len == 2)
            return null;
        else
            return new byte[len];
    }
    
    /**
     * Encodes str as GBK into the fixed-size buffer, truncating at the buffer length and
     * zero-filling the rest, e.g. "AB" into 4 bytes gives 41 42 00 00; if GBK is unsupported, the
     * buffer is left unchanged.
     */
    protected void writeString(byte[] buffer, String str)
    {
    	try
		{
			byte[] buf = str.getBytes("GBK");
			int len = Math.min(buf.length, buffer.length);
			System.arraycopy(buf, 0, buffer, 0, len);
			for(int i = len; i < buffer.length; i++)
			{
				buffer[i] = 0;
			}
		} catch (UnsupportedEncodingException e)
		{
		}
    }
    
    /**
     * Returns the length of a zero-terminated string: the index of the first 0, or the full length
     * if there is none, e.g. 41 42 00 43 gives 2.
     */
    protected int  indexOfNull(byte[] buffer)
    {
    	for(int i=0; i<buffer.length; i++)
    	{
    		if(buffer[i] == 0)
    			return i;
    	}
    	return buffer.length;
    }
    
    protected String toHex(byte[] buffer)
    {
    	return ByteUtils.toHex(buffer);
    }
    
    /**
     * A null src clears dst to zeros; otherwise src is copied to the front, the rest of dst keeps
     * its old bytes, and src must not be longer than dst.
     */
    protected void copyBytes(byte[] dst, byte[] src)
    {
    	if(src == null)
    	{
    		Arrays.fill(dst, (byte)0);
    	}
    	else
    	{
    		System.arraycopy(src, 0, dst, 0, src.length);
    	}
    }
}
