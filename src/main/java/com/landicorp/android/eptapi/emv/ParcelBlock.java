/*
 * Carries six byte arrays and a count, and flattens them into a Parcel in one fixed order.
 */
package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

public class ParcelBlock {
	byte[] dataA;
	byte[] dataB;
	byte[] dataC;
	byte[] dataD;
	byte[] dataE;
	byte[] dataF;
	int count;
	
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public byte[] getDataA() {
		return dataA;
	}
	/**
	 * The setters keep the caller's array reference, so later changes to that array show up in
	 * what writeToParcel writes.
	 */
	public void setDataA(byte[] dataA) {
		this.dataA = dataA;
	}
	public byte[] getDataB() {
		return dataB;
	}
	public void setDataB(byte[] dataB) {
		this.dataB = dataB;
	}
	public byte[] getDataC() {
		return dataC;
	}
	public void setDataC(byte[] dataC) {
		this.dataC = dataC;
	}
	public byte[] getDataD() {
		return dataD;
	}
	public void setDataD(byte[] dataD) {
		this.dataD = dataD;
	}
	public byte[] getDataE() {
		return dataE;
	}
	public void setDataE(byte[] dataE) {
		this.dataE = dataE;
	}
	public byte[] getDataF() {
		return dataF;
	}
	public void setDataF(byte[] dataF) {
		this.dataF = dataF;
	}
	public void writeToParcel(Parcel dest) {
		
		// The arrays go A to F and then the count, so a reader must take them in that order;
		// Parcel writes a null array as length -1.
		dest.writeByteArray(dataA);
		dest.writeByteArray(dataB);
		dest.writeByteArray(dataC);
		dest.writeByteArray(dataD);
		dest.writeByteArray(dataE);
		dest.writeByteArray(dataF);
		dest.writeInt(count);
	}

}
