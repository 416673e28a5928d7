// Stands in for the terminal pinpad library's key handle (com.landicorp.pinpad.KeyHandle): area, key system, index.
package com.landicorp.pinpad;

public class KeyHandle {
    public final KapId mKapId;
    public final int mKeySystem;
    public final int mKeyIndex;

    public KeyHandle(KapId kapId, int keySystem, int keyIndex) {
        mKapId = kapId;
        mKeySystem = keySystem;
        mKeyIndex = keyIndex;
    }
}
