/*
 * Holds the result of offline PIN entry as a ReflectivePacket that also serves as CvmData: a
 * status byte, a 30-byte PIN buffer and 3 reserved bytes. No length field is kept, so whatever is
 * set fills fixed-size buffers.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.service.emv2.EmvTypes.CvmData;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class OfflinePinState extends ReflectivePacket implements CvmData {
    private static final long serialVersionUID = 1L;

    /**
     * byte ucState
     */
    byte state;

    /**
     * byte[] szOffPIN[30]
     */
    byte[] offlinePin = new byte[30];

    /**
     * byte[] ucRFU[3]
     */
    byte[] rfu = new byte[3];

    /**
     * 获取持卡人输入的脱机密码状态
     *
     * @return 0-成功，非0-失败
     */
    public byte getState() {
        return state;
    }

    /**
     * 设置持卡人输入的脱机密码状态
     *
     * @param state 0-成功，非0-失败
     */
    public void setState(byte state) {
        this.state = state;
    }

    /**
     * 获取脱机PIN的明文
     *
     * @return 字节数组
     */
    public byte[] getOfflinePin() {
        // Returns the internal 30-byte array itself, so changes made by the caller alter this
        // packet, and the whole buffer is returned regardless of how many bytes were set.
        return offlinePin;
    }

    /**
     * 设置脱机PIN的明文
     *
     * @param offlinePin 字节数组
     */
    public void setOfflinePin(byte[] offlinePin) {
        // Copies into the existing buffer rather than replacing it, so the array size stays 30.
        copyBytes(this.offlinePin, offlinePin);
    }

    /**
     * 获取保留字段
     *
     * @return 长度3的字节数组
     */
    public byte[] getRfu() {
        return rfu;
    }

    /**
     * 设置保留字段
     *
     * @param rfu 长度3的字节数组
     */
    public void setRfu(byte[] rfu) {
        copyBytes(this.rfu, rfu);
    }

    @Override
    protected String[] fieldNames() {
        return new String[]{
                "state",
                "offlinePin",
                "rfu"
        };
    }
}
