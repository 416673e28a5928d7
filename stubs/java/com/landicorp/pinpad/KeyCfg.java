// Stands in for the terminal pinpad library's key attributes (com.landicorp.pinpad.KeyCfg).
package com.landicorp.pinpad;

public class KeyCfg {
    public byte mKeyUsage;
    public char mModeOfUse;
    public char mKeyAlgorithm;
    public byte mVersionNumber;
    public byte mExportability;

    public KeyCfg() {
    }

    public KeyCfg(byte keyUsage, char keyAlgorithm, char modeOfUse, byte versionNumber, byte exportability) {
        mKeyUsage = keyUsage;
        mKeyAlgorithm = keyAlgorithm;
        mModeOfUse = modeOfUse;
        mVersionNumber = versionNumber;
        mExportability = exportability;
    }
}
