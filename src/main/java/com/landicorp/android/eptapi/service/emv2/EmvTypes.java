package com.landicorp.android.eptapi.service.emv2;

import com.landicorp.android.eptapi.command.emv.EmvProcessor;
import com.landicorp.android.eptapi.utils.BytePackable;

public class EmvTypes {

    /**
     * What the app hands back to the kernel through EmvProcessor.resume (offline PIN state,
     * online response, transaction data).
     */
    public interface CvmData extends EmvProcessor.PackedBytes, BytePackable {
        @Override
        default byte[] toBytes() {
            return pack();
        }
    }
}
