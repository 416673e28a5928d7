package com.landicorp.android.eptapi.core.emv.common;

/**
 * Marks the records kept in the EMV kernel's lists (AID records, accumulated amounts).
 */
public interface EmvRecord {
}
