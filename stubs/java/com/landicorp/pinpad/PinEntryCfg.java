// Stands in for the terminal pinpad library's PIN entry settings (com.landicorp.pinpad.PinEntryCfg): mode 0 gives an
// ISO-0 block under the key, any other mode the plain digits; mPinLens lists the allowed PIN lengths; times in seconds.
package com.landicorp.pinpad;

public class PinEntryCfg {
    public byte mMode;
    public KeyHandle mKeyHandle;
    public byte[] mCardData;
    public byte[] mPinLens;
    public byte mOption1;
    public byte mOption2;
    public int mTimeoutBetweenPinKeys;
    public int mTimeout;
    public int mReactionMode;

    public PinEntryCfg(byte mode, KeyHandle keyHandle, byte[] cardData, byte[] pinLens) {
        mMode = mode;
        mKeyHandle = keyHandle;
        mCardData = cardData;
        mPinLens = pinLens;
    }

    public PinEntryCfg(byte mode, KeyHandle keyHandle, byte[] cardData, byte[] pinLens, byte option1, byte option2,
            int timeoutBetweenPinKeys, int timeout, int reactionMode) {
        this(mode, keyHandle, cardData, pinLens);
        mOption1 = option1;
        mOption2 = option2;
        mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;
        mTimeout = timeout;
        mReactionMode = reactionMode;
    }
}
