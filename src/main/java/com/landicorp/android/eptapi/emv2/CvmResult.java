package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * CVM decision: the method, PIN tries, certificate type, and the card certificate with its length.
 */
public class CvmResult extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte ucCVM
     */
    byte cvm;

    /**
     * byte ucPINTimes
     */
    byte pinTries;

    /**
     * byte ucCertType
     */
    byte certType;

    /**
     * byte ucCertLen
     */
    byte certLength;

    /**
     * byte[] auCert[40]
     */
    byte[] cert = new byte[40];

    /**
     * 获取期望的CVM
     *
     * @return CVM
     */
    public byte getCvm() {
        return cvm;
    }

    /**
     * 设置期望的CVM
     *
     * @param cvm CVM
     */
    public void setCvm(byte cvm) {
        this.cvm = cvm;
    }

    /**
     * 获取PIN尝试次数
     *
     * @return 0-不允许输入PIN,其他-允许输入PIN
     */
    public byte getPinTries() {
        return pinTries;
    }

    /**
     * 设置PIN尝试次数
     *
     * @param pinTries 0-不允许输入PIN,其他-允许输入PIN
     */
    public void setPinTries(byte pinTries) {
        this.pinTries = pinTries;
    }

    /**
     * 获取证书类型
     *
     * @return 证书类型
     */
    public byte getCertType() {
        return certType;
    }

    /**
     * 设置证书类型
     *
     * @param certType 证书类型
     */
    public void setCertType(byte certType) {
        this.certType = certType;
    }

    /**
     * 获取IC卡公钥证书
     *
     * @return 字节数组
     */
    public byte[] getCert() {
        // Bounded by certLength, which only setCert sets. A fresh instance gives an empty range.
        return ByteUtils.copyOfRange(cert, 0, certLength);
    }

    /**
     * 设置IC卡公钥证书
     *
     * @param cert 字节数组
     */
    public void setCert(byte[] cert) {
        copyBytes(this.cert, cert);
        // There is no &0xff here, but the byte cast alone keeps the same low 8 bits as the masked
        // form used elsewhere. Null records 0. The buffer holds 40 bytes.
        this.certLength = (byte) (cert == null ? 0 : cert.length);
    }

    @Override
    protected String[] fieldNames() {
        return new String[]{
                "cvm",
                "pinTries",
                "certType",
                "certLength",
                "cert"
        };
    }
}
