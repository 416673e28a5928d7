// Stands in for the terminal pinpad library's int out-parameter (com.landicorp.pinpad.IntWraper).
package com.landicorp.pinpad;

public class IntWraper {
    private int value;

    public int getIntValue() {
        return value;
    }

    public void setIntValue(int value) {
        this.value = value;
    }
}
