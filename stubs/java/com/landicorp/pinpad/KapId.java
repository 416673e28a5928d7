// Stands in for the terminal pinpad library's key-area id (com.landicorp.pinpad.KapId): region and area number.
package com.landicorp.pinpad;

public class KapId {
    public final int mRegionId;
    public final int mKapNum;

    public KapId(int regionId, int kapNum) {
        mRegionId = regionId;
        mKapNum = kapNum;
    }
}
