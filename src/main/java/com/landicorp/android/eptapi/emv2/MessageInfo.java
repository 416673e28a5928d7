/*
 * Carries a message identifier, a currency byte and up to 30 data bytes as a ReflectivePacket.
 * setData copies the bytes into a fixed 30-byte buffer and records their count in dataLength, and
 * getData trims the buffer back to that count, so both fields must change together.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class MessageInfo extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte ucMsgID
     */
    byte messageId;

    /**
     * byte ucCurrency
     */
    byte currency;

    /**
     * byte[] auData[30]
     */
    byte[] data = new byte[30];

    /**
     * byte ucDataLen
     */
    byte dataLength;

    /**
     * 获取读卡器需要显示的消息标识符
     *
     * @return 消息标识符
     */
    public byte getMessageId() {
        return messageId;
    }

    /**
     * 设置读卡器需要显示的消息标识符
     *
     * @param messageId 消息标识符
     */
    public void setMessageId(byte messageId) {
        this.messageId = messageId;
    }

    /**
     * 获取BALANCE或者AMOUNT 消息的货币代码
     *
     * @return 注释(仅对AIDDoTransProcess()有效)
     */
    public byte getCurrency() {
        return currency;
    }

    /**
     * 设置BALANCE或者AMOUNT 消息的货币代码
     *
     * @param currency 注释(仅对AIDDoTransProcess()有效)
     */
    public void setCurrency(byte currency) {
        this.currency = currency;
    }

    /**
     * 获取惯例数据对象列表
     *
     * @return 字节数组
     */
    public byte[] getData() {
        // Returns only the first dataLength bytes: after setData with 5 bytes this yields those 5,
        // not the rest of the 30-byte buffer.
        return ByteUtils.copyOfRange(data, 0, dataLength);
    }

    /**
     * 设置惯例数据对象列表
     *
     * @param data 字节数组
     */
    public void setData(byte[] data) {
        copyBytes(this.data, data);
        this.dataLength =(byte) ((data == null ? 0 : data.length)&0xff);
    }

    @Override
    protected String[] fieldNames() {
        // dataLength is listed before data although it is declared after it; this list, not
        // declaration order, is what the base class receives.
        return new String[]{
                "messageId",
                "currency",
                "dataLength",
                "data"
        };
    }
}
