package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * Maps an AID to a single-byte kernel ID, with a PID.
 */
public class KernelAid extends ReflectivePacket {
    private static final long serialVersionUID = 1L;
    /**
     * byte ucAIDLen
     */
    byte aidLength;

    /**
     * byte[] auAID[16]
     */
    byte[] aid = new byte[16];

    /**
     * byte ucKernelID
     */
    byte kernelId;

    /**
     * byte ucPIDLen
     */
    byte pidLength;

    /**
     * byte[] auPID[16]
     */
    byte[] pid = new byte[16];

    /**
     * 获取AID
     *
     * @return 字节数组
     */
    public byte[] getAid() {
        // Bounded by aidLength from setAid, which is 0 on a fresh instance.
        return ByteUtils.copyOfRange(aid, 0, aidLength);
    }

    /**
     * 设置AID
     *
     * @param aid 字节数组
     */
    public void setAid(byte[] aid) {
        copyBytes(this.aid, aid);
        // Null records 0. Otherwise the argument's length is kept in 8 bits.
        this.aidLength = (byte)((aid == null ? 0 : aid.length)&0xff) ;
    }

    /**
     * 获取 Kernel ID
     *
     * @return 字节
     */
    public byte getKernelId() {
        return kernelId;
    }

    /**
     * 设置 Kernel ID
     *
     * @param kernelId 字节
     */
    public void setKernelId(byte kernelId) {
        this.kernelId = kernelId;
    }

    /**
     * 获取Payment System Identifier
     *
     * @return 字节数组
     */
    public byte[] getPid() {
        return ByteUtils.copyOfRange(pid, 0, pidLength);
    }

    /**
     * 设置Payment System Identifier
     *
     * @param pid 字节数组
     */
    public void setPid(byte[] pid) {
        copyBytes(this.pid, pid);
        // Same rule for the 16-byte PID buffer.
        this.pidLength = (byte)((pid == null ? 0 : pid.length)&0xff) ;
    }

    @Override
    protected String[] fieldNames() {
        return new String[]{
                "aidLength",
                "aid",
                "kernelId",
                "pidLength",
                "pid"
        };
    }
}
