package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Identifies a CA key by RID, index and a 3-byte serial number.
 */
public class CaKeyIndex extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte[] auRID[5]
     */
    byte[] rid = new byte[5];

    /**
     * byte ucIndex
     */
    byte index;

    /**
     * byte[] auSN[3]
     */
    byte[] serialNumber = new byte[3];

    /**
     * 获取RID
     *
     * @return 长度为5的字节数组
     */
    public byte[] getRid() {
        // Returns the 5-byte field itself, so writes change this record.
        return rid;
    }

    /**
     * 设置RID
     *
     * @param rid 长度为5的字节数组
     */
    public void setRid(byte[] rid) {
        copyBytes(this.rid, rid);
    }

    /**
     * 获取CA公钥索引
     *
     * @return 索引值
     */
    public byte getIndex() {
        return index;
    }

    /**
     * 设置CA公钥索引
     *
     * @param index 索引值
     */
    public void setIndex(byte index) {
        this.index = index;
    }

    /**
     * 获取公钥序列号
     *
     * @return 长度为3的字节数组
     */
    public byte[] getSerialNumber() {
        return serialNumber;
    }

    /**
     * 设置公钥序列号
     *
     * @param serialNumber 长度为3的字节数组
     */
    public void setSerialNumber(byte[] serialNumber) {
        copyBytes(this.serialNumber, serialNumber);
    }

    @Override
    protected String[] fieldNames() {
        // ucIndex comes before auRID here, the reverse of declaration order.
        return new String[]{
                "index",
                "rid",
                "serialNumber"
        };
    }
}
