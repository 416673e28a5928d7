// Stands in for the terminal pinpad library's DES mode (com.landicorp.pinpad.DesMode): 0 encrypt / 1 decrypt, 0 ECB / 1 CBC.
package com.landicorp.pinpad;

public class DesMode {
    public final byte mOperation;
    public final byte mChaining;

    public DesMode(byte operation, byte chaining) {
        mOperation = operation;
        mChaining = chaining;
    }
}
