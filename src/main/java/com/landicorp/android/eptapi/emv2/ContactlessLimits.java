package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Contactless settings: e-cash and simple-mode support flags, TTQ, and four amount limits.
 */
public class ContactlessLimits extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte ucECashSup
     */
    byte ecashSupport;

    /**
     * byte ucSMSup
     */
    byte smSupport;

    /**
     * byte auTTQ[4]
     */
    byte[] ttq = new byte[4];

    /**
     * byte auECashLmt[6]
     */
    byte[] ecashLimit = new byte[6];

    /**
     * byte[] auTransLmt[6]
     */
    byte[] transLimit = new byte[6];

    /**
     * byte[] auCVMLmt[6]
     */
    byte[] cvmLimit = new byte[6];

    /**
     * byte[] auFloorLmt[6]
     */
    byte[] floorLimit = new byte[6];

    /**
     * 获取电子现金支持标记
     *
     * @return 电子现金支持标记
     */
    public byte getEcashSupport() {
        return ecashSupport;
    }

    /**
     * 设置电子现金支持标记
     * @param ecashSupport 电子现金支持标记
     */
    public void setEcashSupport(byte ecashSupport) {
        this.ecashSupport = ecashSupport;
    }

    /**
     * 获取简单模式支持标记
     * @return 简单模式支持标记
     */
    public byte getSmSupport() {
        return smSupport;
    }

    /**
     * 设置简单模式支持标记
     *
     * @param smSupport 简单模式支持标记
     */
    public void setSmSupport(byte smSupport) {
        this.smSupport = smSupport;
    }

    /**
     * 获取TTQ
     *
     * @return 长度为4的字节数组
     */
    public byte[] getTtq() {
        // Returns the 4-byte field itself, so writing into it changes the stored TTQ.
        return ttq;
    }

    /**
     * 设置TTQ
     *
     * @param ttq 长度为4的字节数组
     */
    public void setTtq(byte[] ttq) {
        copyBytes(this.ttq, ttq);
    }

    /**
     * 获取电子现金金额限制(0 表示不支持电子现金)
     *
     * @return 长度为6的字节数组
     */
    public byte[] getEcashLimit() {
        return ecashLimit;
    }

    /**
     * 设置 电子现金金额限制
     *
     * @param ecashLimit 长度为6的字节数组
     */
    public void setEcashLimit(byte[] ecashLimit) {
        // All four limits share one fixed 6-byte size and have no length fields. Each setter
        // writes into its own preallocated buffer.
        copyBytes(this.ecashLimit, ecashLimit);
    }

    /**
     * 获取交易金额限制(0 表示不支持)
     *
     * @return 长度为6的字节数组
     */
    public byte[] getTransLimit() {
        return transLimit;
    }

    /**
     * 设置交易金额限制
     *
     * @param transLimit 长度为6的字节数组
     */
    public void setTransLimit(byte[] transLimit) {
        copyBytes(this.transLimit, transLimit);
    }

    /**
     * 获取CVM 限制(等于或者大于该金额要进行CVM 验证)
     *
     * @return 长度为6的字节数组
     */
    public byte[] getCvmLimit() {
        return cvmLimit;
    }

    /**
     * 设置CVM 限制(等于或者大于该金额要进行CVM 验证)
     *
     * @param cvmLimit 长度为6的字节数组
     */
    public void setCvmLimit(byte[] cvmLimit) {
        copyBytes(this.cvmLimit, cvmLimit);
    }

    /**
     * 获取TTQ指定脱机交易金额限制(0 表示不支持脱机数据认证)
     *
     * @return 长度为6的字节数组
     */
    public byte[] getFloorLimit() {
        // Returns the field itself. It is separate from the floor limit in TerminalParams, which
        // has its own 6-byte buffer.
        return floorLimit;
    }

    /**
     * 设置TTQ指定脱机交易金额限制
     *
     * @param floorLimit 长度为6的字节数组
     */
    public void setFloorLimit(byte[] floorLimit) {
        copyBytes(this.floorLimit, floorLimit);
    }

    @Override
    protected String[] fieldNames() {
        // Order matches declaration order.
        return new String[]{
                "ecashSupport",
                "smSupport",
                "ttq",
                "ecashLimit",
                "transLimit",
                "cvmLimit",
                "floorLimit"
        };
    }
}
