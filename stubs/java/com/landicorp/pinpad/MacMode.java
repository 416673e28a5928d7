// Stands in for the terminal pinpad library's MAC mode (com.landicorp.pinpad.MacMode): algorithm 0 (XOR of the
// blocks, then 3DES) or 16 (X9.9-style 3DES CBC-MAC); padding 0 (zeros) or 1 (0x80 then zeros).
package com.landicorp.pinpad;

public class MacMode {
    public final byte mAlgorithm;
    public final byte mPadding;
    public final byte mOption;
    public final boolean mExtra;

    public MacMode(byte algorithm, byte padding, byte option, boolean extra) {
        mAlgorithm = algorithm;
        mPadding = padding;
        mOption = option;
        mExtra = extra;
    }
}
