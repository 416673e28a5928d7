// Stands in for the terminal pinpad library's boolean out-parameter (com.landicorp.pinpad.BooleanWraper).
package com.landicorp.pinpad;

public class BooleanWraper {
    private boolean value;

    public boolean getBooleanValue() {
        return value;
    }

    public void setBooleanValue(boolean value) {
        this.value = value;
    }
}
