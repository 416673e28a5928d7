/*
 * Wraps a nullable byte array and offers String-like queries over it: hex conversion, slicing, and
 * forward or backward subarray search. contains and startsWith both go through indexOf, and
 * endsWith goes through lastIndexOf, so those two scan loops decide all matching. When the stored
 * array is null, the searches return -1 or false instead of throwing, while a null search pattern
 * throws IllegalArgumentException. slice builds a new instance from ByteUtils.copyOfRange.
 */
package com.landicorp.android.eptapi.utils;

public class ByteSequence  //  byte sequence
{
	/**
	 * 构造一个默认为null对象
	 */
    public ByteSequence()
    {}

    /**
     * 设置数据，允许对象存储一个空值。
     * @param data	需要存入的数组值
     */
    public void setData(byte[] data)
    {
    	this.data = data;
    }
    
    /**
     * 获取数据值。
     * @return	返回一个数组的值，如果当前数据为空就返回一个null。
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * 把当前包含的字节序列转换成一个十六进制字符串
     * @return	返回转换后的字符串
     */
    public String toHex()
    {
        // Null data yields null here instead of being passed to ByteUtils.toHex, which iterates
        // its argument.
        if(data == null)
            return null;
        return ByteUtils.toHex(data);
    }
    
    /**
     * 取某个区域的值，有效位限制在0~原数据长值。如果超限，有效数据只取到末尾。
     * @param start 开始位置
     * @param count 数据长度 
     * @return 返回一个新的ByteSequence，其中包含新的数据。
     */
    public ByteSequence slice(int start, int count)
    {
    	ByteSequence result = new ByteSequence();
    	// copyOfRange returns null when start is outside the data, so the slice then holds null; a
    	// negative or too large count is cut at the end, e.g. 5 bytes with slice(3, 10) gives 2
    	// bytes.
    	result.setData(ByteUtils.copyOfRange(data, start, count));
    	return result;
    }
    
    /**
     * 判断当前数据是否包含指定数组数据。
     * @param subarray 期望包含的数据
     * @return 如果包含则返回true，否则返回false
     */
    public boolean contains(byte[] subarray)
    {
    	return indexOf(subarray) > -1;
    }
    
    /**
     * 判断当前数据是否以指定数组开始
     * @param beginarray 开始数组
     * @return 如果以指定开头则返回true，否则为false
     */
    public boolean startsWith(byte[] beginarray)
    {
    	// indexOf reports the first match, so a match at offset 0 is found even when later matches
    	// exist.
    	return indexOf(beginarray) == 0;
    }
    
    /**
     * 判断当前数据是否以指定数组结尾
     * @param endarray 结尾数组
     * @return 如果以指定结尾则返回true，否则为false
     */
    public boolean endsWith(byte[] endarray)
    {
    	int index = lastIndexOf(endarray);
    	// The last match must end exactly at the data's end; e.g. data length 6 and pattern length
    	// 2 need a match at index 4, since 4 + 2 == 6.
    	return index > -1 && index + endarray.length == data.length;
    }
    
    /**
     * 找出最后一个指定的数组包含的起始索引
     * @param param 要找相同的数组
     * @return	如果包含则返回起始位置，否则返回-1
     */
    public int lastIndexOf(byte[] param)
    {
    	if (param == null)
		{ 
    		throw new IllegalArgumentException("param is null!");
		}
    	else if(data == null || data.length < param.length)
    	{
    		return -1;
    	}
    	
    	// Scanning backward, cur is the candidate position of the pattern's final byte; only when
    	// that byte matches are the preceding plen bytes compared.
    	byte temp = param[param.length - 1];
    	int plen = param.length - 1;
    	for(int cur = data.length - 1; cur >= (param.length - 1); cur--)
    	{
    		if(data[cur] == temp)
    		{
    			int pos = 0;
    			for(; pos < plen; pos++)
    			{
    				// Pattern index pos maps to data index cur - (param.length - 1) + pos, so pos
    				// 0 lands on the match start that is returned below.
    				if(data[cur - param.length + pos + 1] != param[pos])
    					break;
    			}
    			if(pos == plen)
    				return cur - param.length + 1;
    		}
    	}
    	return -1;
    }

    /**
     * 找出第一个指定的数组包含的起始索引
     * @param param 要找相同的数组
     * @return	如果包含则返回起始位置，否则返回-1
     */
    public int indexOf(byte[] param) // like String.indexOf
    {
    	if (param == null)
		{ 
    		throw new IllegalArgumentException("param is null!");
		}
    	else if(data == null || data.length < param.length)
    	{
    		return -1;
    	}
    	
    	// last is the highest start at which the pattern still fits; e.g. data length 5 and
    	// pattern length 2 give starts 0 to 3.
    	int last = data.length - param.length;
		for (int i = 0; i < last + 1; i++)
		{
			if (data[i] == param[0])
			{
				int j = 1;				
				for (; j < param.length; j++)
				{
					if (data[i + j] != param[j])
						break;
				}
				
				if (j == param.length)
					return i;
			}
		}
		return -1;
    }
    
    private byte[] data;
}
