// Stands in for the terminal pinpad library's device settings (com.landicorp.pinpad.PinpadCfg).
package com.landicorp.pinpad;

public class PinpadCfg {
    public boolean mEnableKeyTone;
}
