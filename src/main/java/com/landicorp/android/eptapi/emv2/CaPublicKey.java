package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * CA public key record: RID, index, modulus and exponent with explicit lengths, expiry date, hash
 * flag and hash.
 */
public class CaPublicKey extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte[] auRid[5]
     */
    byte[] rid = new byte[5];

    /**
     * byte ucIndex
     */
    byte index;

    /**
     * byte ucModLen
     */
    byte modulusLength;

    /**
     * byte[] auMod[256]
     */
    byte[] modulus = new byte[256];

    /**
     * byte  ucExpLen
     */
    byte exponentLength;

    /**
     * byte[] auExp[3]
     */
    byte[] exponent = new byte[3];

    /**
     * byte[] auExpDate[4]
     */
    byte[] expiryDate = new byte[4];

    /**
     * byte ucHashFlg
     */
    byte hashFlag;

    /**
     * byte[] auHash[20]
     */
    byte[] hash = new byte[20];

    /**
     * 获取RID
     *
     * @return 长度为5的字节数组
     */
    public byte[] getRid() {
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
     * 获取CA公钥模
     *
     * @return 字节数组
     */
    public byte[] getModulus() {
        // Returns modulusLength bytes from the 256-byte buffer; the byte is read unsigned.
        return ByteUtils.copyOfRange(modulus, 0, modulusLength & 0xFF);
    }

    /**
     * 设置CA公钥模
     *
     * @param modulus 字节数组
     */
    public void setModulus(byte[] modulus) {
        copyBytes(this.modulus, modulus);
        // The length is the argument's length kept to its low 8 bits. Null stores 0.
        this.modulusLength = (byte)((modulus == null ? 0 : modulus.length)&0xff);
    }

    /**
     * 获取CA公钥指数
     *
     * @return 字节数组
     */
    public byte[] getExponent() {
        return ByteUtils.copyOfRange(exponent, 0, exponentLength);
    }

    /**
     * 设置CA公钥指数
     *
     * @param exponent 字节数组
     */
    public void setExponent(byte[] exponent) {
        copyBytes(this.exponent, exponent);
        // Same length rule for the exponent, which has a 3-byte buffer.
        this.exponentLength = (byte)((exponent == null ? 0 : exponent.length)&0xff);
    }

    /**
     * 获取CA公钥有效期
     *
     * @return 长度4的字节数组
     */
    public byte[] getExpiryDate() {
        return expiryDate;
    }

    /**
     * 设置CA公钥有效期
     *
     * @param expiryDate 长度4的字节数组
     */
    public void setExpiryDate(byte[] expiryDate) {
        copyBytes(this.expiryDate, expiryDate);
    }

    /**
     * 获取校验和算法标识
     *
     * @return 标识
     */
    public byte getHashFlag() {
        return hashFlag;
    }

    /**
     * 设置校验和算法标识
     *
     * @param hashFlag 标识
     */
    public void setHashFlag(byte hashFlag) {
        this.hashFlag = hashFlag;
    }

    /**
     * 获取公钥校验和
     *
     * @return 长度为20的字节数组
     */
    public byte[] getHash() {
        return hash;
    }

    /**
     * 设置公钥校验和
     *
     * @param hash 长度为20的字节数组
     */
    public void setHash(byte[] hash) {
        copyBytes(this.hash, hash);
    }

    @Override
    protected String[] fieldNames() {
        // Each length comes right before its data here, ucModLen before auMod and ucExpLen before
        // auExp, matching declaration order.
        return new String[]{
                "rid",
                "index",
                "modulusLength",
                "modulus",
                "exponentLength",
                "exponent",
                "expiryDate",
                "hashFlag",
                "hash"
        };
    }
}
