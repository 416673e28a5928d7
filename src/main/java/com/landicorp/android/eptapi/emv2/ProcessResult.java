/*
 * Carries a result code and a status word and writes both into a Parcel, result first.
 */
package com.landicorp.android.eptapi.emv2;

import android.os.Parcel;

public class ProcessResult {
    Integer result;
    int statusWord;

    public void setStatusWordBytes(int sw1, int sw2) {
        // The masks drop sign extension: sw1 0x90 and sw2 0x00 give 0x9000.
        this.statusWord = (sw1 & 0xff) << 8 | sw2 & 0xff;
    }

    public void setStatusWord(int statusWord) {
        this.statusWord = statusWord;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void writeToParcel(Parcel p) {
        // result must be set before writing, while statusWord defaults to 0.
        if (result == null) {
            throw new IllegalStateException("result show be seted!");
        }
        p.writeInt(this.result);
        p.writeInt(this.statusWord);
    }
}
