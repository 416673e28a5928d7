/*
 * Holds terminal limit settings as a fixed-layout packet: three 6-byte amount arrays, a 2-byte and
 * a 4-byte array, and three flag bytes. Every array setter fills its existing buffer in place, and
 * every getter returns that buffer itself, so a caller's writes to a returned array change this
 * record.
 */
package com.landicorp.android.eptapi.emv2;

import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class TerminalLimits extends ReflectivePacket {
    private static final long SERIAL_VERSION = 1L;

    byte[] rcp = new byte[2];
    byte[] ttq = new byte[4];
    byte[] transLmt = new byte[6];
    byte[] cvmLmt = new byte[6];
    byte[] floorLmt = new byte[6];
    byte cvn17Flag;
    byte track1Flag;
    byte track2Flag;

    @Override
    protected String[] fieldNames() {
        // This order, with rcp first, is what ReflectivePacket receives, and it differs from the
        // order of the accessors below; treat this list, not the accessor order, as the reference
        // when adding fields.
        return new String[]{
                "rcp",
                "ttq",
                "transLmt",
                "cvmLmt",
                "floorLmt",
                "cvn17Flag",
                "track1Flag",
                "track2Flag"
        };
    }

    public byte[] getTtq() {
        return this.ttq;
    }

    public void setTtq(byte[] ttq) {
        copyBytes(this.ttq, ttq);
    }

    public byte[] getTransLmt() {
        return this.transLmt;
    }

    public void setTransLmt(byte[] transLmt) {
        copyBytes(this.transLmt, transLmt);
    }

    public byte[] getCvmLmt() {
        return this.cvmLmt;
    }

    public void setCvmLmt(byte[] cvmLmt) {
        copyBytes(this.cvmLmt, cvmLmt);
    }

    public byte[] getFloorLmt() {
        return this.floorLmt;
    }

    public void setFloorLmt(byte[] floorLmt) {
        copyBytes(this.floorLmt, floorLmt);
    }

    public byte[] getRcp() {
        return this.rcp;
    }

    public void setRcp(byte[] rcp) {
        copyBytes(this.rcp, rcp);
    }

    /**
     * The flags are raw bytes passed through unchanged.
     */
    public byte getCvn17Flag() {
        return this.cvn17Flag;
    }

    public void setCvn17Flag(byte cvn17Flag) {
        this.cvn17Flag = cvn17Flag;
    }

    public byte getTrack1Flag() {
        return this.track1Flag;
    }

    public void setTrack1Flag(byte track1Flag) {
        this.track1Flag = track1Flag;
    }

    public byte getTrack2Flag() {
        return this.track2Flag;
    }

    public void setTrack2Flag(byte track2Flag) {
        this.track2Flag = track2Flag;
    }
}
