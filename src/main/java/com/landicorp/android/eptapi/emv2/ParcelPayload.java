/*
 * Groups six byte arrays and a count and writes them into an Android Parcel. Setters store the
 * given array references without copying, and writeToParcel emits the fields in one fixed sequence
 * that any reader must follow.
 */
package com.landicorp.android.eptapi.emv2;

import android.os.Parcel;

public class ParcelPayload {
    byte[] headerBytes;
    byte[] bodyBytes;
    byte[] footerBytes;
    byte[] checksumBytes;
    byte[] tagBytes;
    byte[] trailerBytes;
    int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    /**
     * The same array is shared with the caller, so later edits to it show up when writeToParcel
     * runs.
     */
    public void setHeaderBytes(byte[] headerBytes) {
        this.headerBytes = headerBytes;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    public void setBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    public byte[] getFooterBytes() {
        return footerBytes;
    }

    public void setFooterBytes(byte[] footerBytes) {
        this.footerBytes = footerBytes;
    }

    public byte[] getChecksumBytes() {
        return checksumBytes;
    }

    public void setChecksumBytes(byte[] checksumBytes) {
        this.checksumBytes = checksumBytes;
    }

    public byte[] getTagBytes() {
        return tagBytes;
    }

    public void setTagBytes(byte[] tagBytes) {
        this.tagBytes = tagBytes;
    }

    public byte[] getTrailerBytes() {
        return trailerBytes;
    }

    public void setTrailerBytes(byte[] trailerBytes) {
        this.trailerBytes = trailerBytes;
    }

    /**
     * Writes the fields in this order: header, body, footer, checksum, tag and trailer arrays,
     * then the count as an int. Reading must follow the same order.
     */
    public void writeToParcel(Parcel dest){
        dest.writeByteArray(headerBytes);
        dest.writeByteArray(bodyBytes);
        dest.writeByteArray(footerBytes);
        dest.writeByteArray(checksumBytes);
        dest.writeByteArray(tagBytes);
        dest.writeByteArray(trailerBytes);
        dest.writeInt(count);
    }
}
