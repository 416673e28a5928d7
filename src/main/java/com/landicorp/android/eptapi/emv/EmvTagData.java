/*
 * Holds a fixed set of EMV tag values as a packet of single-byte flags and fixed-size byte arrays,
 * and fieldNames() supplies the order in which the inherited ReflectivePacket code handles those
 * fields. Setters for array fields write into buffers allocated once with the object, so an array
 * never changes size after construction. Two variable-length fields, data and appData, keep a
 * companion length byte that their getters use to return only the filled prefix. clone() and
 * copy() both produce a duplicate through super.clone().
 */
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

public class EmvTagData
        extends ReflectivePacket
{
    /**
     * Length bytes for data and appData. They change only through setData and setAppData, which
     * keeps each length in step with the bytes last written.
     */
    byte   dataLength;
    byte   issuerDataFlag;
    byte   appDataLength;
    
    /**
     * Flag bytes stored as given, with no range check. Where they sit relative to the arrays is
     * decided by fieldNames(), not by declaration order here.
     */
    byte    cidFlag;
    byte acFlag;
    byte tvrFlag;
    byte tsiFlag;
    byte track2Flag;
    byte atcFlag;
    byte aipFlag;
    byte aucFlag;
    byte cvmrFlag;
    byte iacDenialFlag;
    byte iacOnlineFlag;
    byte iacDefaultFlag;
    byte signFlag;
    /**
     * Buffer sizes are fixed here and setters never reallocate them, so these sizes are part of
     * the packet layout.
     */
    byte[] expDate = new byte[4];
    byte[] cid = new byte[8];
    byte[] ac = new byte[5];
    byte[] tvr = new byte[2];
    byte[] tsi = new byte[19];
    byte[] track2 = new byte[2];
    byte[] atc = new byte[2];
    byte[] aip = new byte[2];
    byte[] auc = new byte[3];
    byte[] cvmr = new byte[5];
    byte[] iacDenial = new byte[5];
    byte[] iacOnline = new byte[5];
    byte[] data = new byte[60];
    byte[] issuerScriptResult = new byte[4];
    byte[] issuerScriptCount = new byte[2];
    byte[] appData = new byte[32];
    
    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        // Delegates to copy(), so this returns null rather than throwing when super.clone() fails.
        return copy();
    }

    public byte[] getExpDate()
    {
        // Returns the internal array itself, not a copy, so a caller that writes into it changes
        // this packet. The other fixed-array getters behave the same way.
        return this.expDate;
    }

    public void setExpDate(byte[] value)
    {
        // Writes into the existing 4-byte buffer rather than replacing the reference, so the
        // buffer size stays fixed for the packet layout.
        copyBytes(this.expDate, value);
    }

    public byte getCidFlag()
    {
        return this.cidFlag;
    }

    public void setCidFlag(byte value)
    {
        this.cidFlag = value;
    }

    public byte getAcFlag()
    {
        return this.acFlag;
    }

    public void setAcFlag(byte value)
    {
        this.acFlag = value;
    }

    public byte getTvrFlag()
    {
        return this.tvrFlag;
    }

    public void setTvrFlag(byte value)
    {
        this.tvrFlag = value;
    }

    public byte[] getCid()
    {
        return this.cid;
    }

    public void setCid(byte[] value)
    {
        copyBytes(this.cid, value);
    }

    public byte getTsiFlag()
    {
        return this.tsiFlag;
    }

    public void setTsiFlag(byte value)
    {
        this.tsiFlag = value;
    }

    public byte[] getAc()
    {
        return this.ac;
    }

    public void setAc(byte[] value)
    {
        copyBytes(this.ac, value);
    }

    public byte getTrack2Flag()
    {
        return this.track2Flag;
    }

    public void setTrack2Flag(byte value)
    {
        this.track2Flag = value;
    }

    public byte[] getTvr()
    {
        return this.tvr;
    }

    public void setTvr(byte[] value)
    {
        copyBytes(this.tvr, value);
    }

    public byte getAtcFlag()
    {
        return this.atcFlag;
    }

    public void setAtcFlag(byte value)
    {
        this.atcFlag = value;
    }

    public byte[] getTsi()
    {
        return this.tsi;
    }

    public void setTsi(byte[] value)
    {
        copyBytes(this.tsi, value);
    }

    public byte getAipFlag()
    {
        return this.aipFlag;
    }

    public void setAipFlag(byte value)
    {
        this.aipFlag = value;
    }

    public byte[] getTrack2()
    {
        return this.track2;
    }

    public void setTrack2(byte[] value)
    {
        copyBytes(this.track2, value);
    }

    public byte getAucFlag()
    {
        return this.aucFlag;
    }

    public void setAucFlag(byte value)
    {
        this.aucFlag = value;
    }

    public byte[] getAtc()
    {
        return this.atc;
    }

    public void setAtc(byte[] value)
    {
        copyBytes(this.atc, value);
    }

    public byte getCvmrFlag()
    {
        return this.cvmrFlag;
    }

    public void setCvmrFlag(byte value)
    {
        this.cvmrFlag = value;
    }

    public byte[] getAip()
    {
        return this.aip;
    }

    public void setAip(byte[] value)
    {
        copyBytes(this.aip, value);
    }

    public byte getIacDenialFlag()
    {
        return this.iacDenialFlag;
    }

    public void setIacDenialFlag(byte value)
    {
        this.iacDenialFlag = value;
    }

    public byte[] getAuc()
    {
        return this.auc;
    }

    public void setAuc(byte[] value)
    {
        copyBytes(this.auc, value);
    }

    public byte getIacOnlineFlag()
    {
        return this.iacOnlineFlag;
    }

    public void setIacOnlineFlag(byte value)
    {
        this.iacOnlineFlag = value;
    }

    public byte[] getCvmr()
    {
        return this.cvmr;
    }

    public void setCvmr(byte[] value)
    {
        copyBytes(this.cvmr, value);
    }

    public byte getIacDefaultFlag()
    {
        return this.iacDefaultFlag;
    }

    public void setIacDefaultFlag(byte value)
    {
        this.iacDefaultFlag = value;
    }

    public byte[] getIacDenial()
    {
        return this.iacDenial;
    }

    public void setIacDenial(byte[] value)
    {
        copyBytes(this.iacDenial, value);
    }

    public byte getSignFlag()
    {
        return this.signFlag;
    }

    public void setSignFlag(byte value)
    {
        this.signFlag = value;
    }

    public byte[] getIacOnline()
    {
        return this.iacOnline;
    }

    public void setIacOnline(byte[] value)
    {
        copyBytes(this.iacOnline, value);
    }

    public byte[] getData()
    {
        // Returns only the first dataLength bytes of the 60-byte buffer. For example, after
        // setData with 10 bytes, this returns those 10 bytes, not all 60.
        return ByteUtils.copyOfRange(this.data, 0, this.dataLength);
    }

    // Stores the length alongside the bytes so the getter returns only the used part.
    public void setData(byte[] value)
    {
        // The length is taken from value itself, so a null value throws NullPointerException here
        // before any bytes are copied. Lengths from 0 to 60 fit the buffer and are stored
        // unchanged, for example 60 stays 60.
        this.dataLength = ((byte)(value.length & 0xFF));
        copyBytes(this.data, value);
    }

    /**
     * Reports the stored length byte, which setData sets and which getData uses as the end of its
     * range.
     */
    public byte getDataLength()
    {
        return this.dataLength;
    }

    public byte[] getIssuerScriptResult()
    {
        return this.issuerScriptResult;
    }

    public void setIssuerScriptResult(byte[] value)
    {
        copyBytes(this.issuerScriptResult, value);
    }

    public byte[] getIssuerScriptCount()
    {
        return this.issuerScriptCount;
    }

    public void setIssuerScriptCount(byte[] value)
    {
        copyBytes(this.issuerScriptCount, value);
    }

    public byte getIssuerDataFlag()
    {
        return this.issuerDataFlag;
    }

    public void setIssuerDataFlag(byte value)
    {
        this.issuerDataFlag = value;
    }

    public byte[] getAppData()
    {
        // Same scheme as getData, bounded by appDataLength within the 32-byte buffer.
        return ByteUtils.copyOfRange(this.appData, 0, this.appDataLength);
    }

    public void setAppData(byte[] value)
    {
        // The length is set before the bytes are copied, as in setData. A 20-byte value gives
        // appDataLength 20, so getAppData returns 20 bytes.
        this.appDataLength = ((byte)(value.length & 0xFF));
        copyBytes(this.appData, value);
    }

    // Fields in the member order of the native structure behind this packet; each field is
    // placed by its size, as the names run one slot off the tags they hold.
    @Override
    protected String[] fieldNames()
    {
        // The two length fields sit on different sides of their buffers: dataLength follows data,
        // while appDataLength precedes appData.
        return new String[] { "expDate", "cidFlag", "acFlag", "tvrFlag", "cid", "tsiFlag", "ac", "track2Flag", "tvr", "atcFlag", "tsi", "aipFlag", "track2", "aucFlag", "atc", "cvmrFlag", "aip", "iacDenialFlag", "auc", "iacOnlineFlag", "cvmr", "iacDefaultFlag", "iacDenial", "signFlag", "iacOnline", "data", "dataLength", "issuerScriptResult", "issuerScriptCount", "issuerDataFlag", "appDataLength", "appData" };
    }

    public EmvTagData copy()
    {
        EmvTagData result = null;
        try
        {
            // The cast is only reached when super.clone() succeeds, so result stays null on
            // failure.
            result = (EmvTagData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The exception is printed and not rethrown, so callers of copy() or clone() must
            // handle a null result.
            e.printStackTrace();
        }
        return result;
    }

}
