// Stands in for the terminal pinpad library's PIN entry event (com.landicorp.pinpad.PinEntryEvent). mState: 0 key,
// 1 PIN block, 3 timeout, 4 cancelled, 5 empty PIN; the block comes as ASCII, one char '0'+nibble per nibble.
package com.landicorp.pinpad;

public class PinEntryEvent {
    public int mState;
    public int mPinNumInputed;
    public byte[] mPinBlock;
    public int mKeyCode;
}
